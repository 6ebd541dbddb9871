/*
 * Calls KwCustomRingtoneLoader's private splitSearchParams through reflection on a sample reply.
 * The reply has a header block with HITNUM and TOTAL, then one key=value block per song, with
 * blocks split by blank lines. The test checks which keys become Song fields, what null and a
 * short header give, and that loading without a search word fetches the list URL into a file.
 */
package cn.zenrevik.loader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.SearchReturnData;
import cn.zenrevik.data.bean.Song;
import cn.zenrevik.kwringtone.Host;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** splitSearchParams: the music search server's blank-line block format; the list without a search word. */
@RunWith(RobolectricTestRunner.class)
public class KwCustomRingtoneLoaderTest {

	@Test
	public void splitSearchParamsReadsBlocks() throws Exception {
		KwCustomRingtoneLoader loader = new KwCustomRingtoneLoader(
				Robolectric.buildActivity(Activity.class).get(), new Bundle());
		Method split = KwCustomRingtoneLoader.class.getDeclaredMethod("splitSearchParams", String.class);
		split.setAccessible(true);
		// "SONGNAME=Rain=Night" gives "Rain", so a value ends at its next '='; an empty ARTIST
		// gives "", MUSIC_3001 loses its prefix while a bare 77 stays, and the last block needs no
		// trailing blank line.
		SearchReturnData data = (SearchReturnData) split.invoke(loader, "HITNUM=2\r\nTOTAL=120\r\n\r\n"
				+ "SONGNAME=Rain=Night\r\nARTIST=\r\nMUSICRID=MUSIC_3001\r\nDURATION=95\r\nTAG=pop\r\nFORMATS=MP3128\r\n\r\n"
				+ "SONGNAME=Wind\r\nARTIST=Lin\r\nMUSICRID=77\r\nDURATION=84");
		assertEquals(120, data.totalCount);
		assertFalse(data.isNetError);
		assertEquals(2, data.ringList.size());
		Song first = data.ringList.get(0), second = data.ringList.get(1);
		assertEquals("Rain", first.mName);
		assertEquals("", first.mSinger);
		assertEquals("3001", first.mMusicId);
		assertEquals(95, first.mDuration);
		assertEquals("pop", first.mRec);
		assertEquals("MP3128", first.mFormat);
		assertEquals("Wind", second.mName);
		assertEquals("Lin", second.mSinger);
		assertEquals("77", second.mMusicId);
		assertFalse(first.mIsLocalSong);
		// no answer: a network error; a header without its TOTAL line: nothing
		assertTrue(((SearchReturnData) split.invoke(loader, (String) null)).isNetError);
		assertNull(split.invoke(loader, "HITNUM=0"));
	}

	@Test
	public void theListWithoutSearchWordFetchesItsUrl() throws Exception {
		// Host.setUp starts StubServer, which answers the list URL.
		Host.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String url = UrlManagerUtils.getRingtoneList(1, RequestItem.Type.Hottest, 1);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		new KwCustomRingtoneLoader(activity, bundle).loadInBackground();
		// The reply is saved in the activity's files directory under the URL's last path segment;
		// a non-empty file shows that the fetch succeeded.
		assertTrue(new File(activity.getFilesDir(), url.substring(url.lastIndexOf('/') + 1)).length() > 0);
	}
}
