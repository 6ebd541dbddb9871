/*
 * onCreate parses the song named in the arguments into a CheapSoundFile, and onCreateView sets
 * both SeekBars to count its frames. Play writes the chosen frames to a cache file and plays it.
 * Save writes them under the custom ringtone folder and registers the file with MediaStore as a
 * ringtone. When parsing fails, mSoundFile stays null, the view shows an error and the markers get
 * no listeners, so the frame-to-time helpers are never reached.
 */
package cn.zenrevik.ui.util;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ringmake.file.CheapSoundFile;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;
import cn.zenrevik.util.log.AppLog;

import java.io.File;
import java.io.IOException;

/**
 * 编辑铃声：选取歌曲的开始和结束位置，试听后保存为自制铃声。
 * The two markers count mp3 frames, so the saved ringtone is the frames between them.
 */
public class EditRingtoneFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "EditRingtoneFragment";

	public interface EditRingtoneListener {
		void saveRingtoneFinish();
	}

	private EditRingtoneListener mListener;
	private String mName;
	private CheapSoundFile mSoundFile;
	private SeekBar mStartMarker;
	private SeekBar mEndMarker;
	private TextView mTimeInfo;
	private EditText mFileName;

	public void setEditRingtoneListener(EditRingtoneListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before the fragment is created, since getArguments is read without
		// a null check.
		mName = getArguments().getString(Constants.CUSTOM_RINGTONE_NAME);
		String path = getArguments().getString(Constants.CUSTOM_RINGTONE_PATH);
		try {
			mSoundFile = CheapSoundFile.create(path);
		} catch (IOException e) {
			AppLog.printStackTrace(e);
			ToastUtil.show("无法读取该歌曲！");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.editor, container, false);
		((TextView) view.findViewById(R.id.song_name)).setText(mName);
		mTimeInfo = (TextView) view.findViewById(R.id.time_info);
		mStartMarker = (SeekBar) view.findViewById(R.id.startmarker);
		mEndMarker = (SeekBar) view.findViewById(R.id.endmarker);
		mFileName = (EditText) view.findViewById(R.id.filename);
		view.findViewById(R.id.play).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		mFileName.setText(mName);
		if (mSoundFile == null) {
			mTimeInfo.setText("无法读取该歌曲！");
			return view;
		}
		// Both markers run over the whole song; the end starts at its last frame.
		mStartMarker.setMax(mSoundFile.getNumFrames());
		mEndMarker.setMax(mSoundFile.getNumFrames());
		mEndMarker.setProgress(mSoundFile.getNumFrames());
		mStartMarker.setOnSeekBarChangeListener(this);
		mEndMarker.setOnSeekBarChangeListener(this);
		// Called once by hand, because the listeners were not yet set when setProgress ran above.
		updateTimeInfo();
		return view;
	}

	@Override
	public void onClick(View v) {
		// A second tap on play while the preview plays stops it.
		if (v.getId() == R.id.play && RingtonePlayer.getInstance().isSongPlaying()) {
			RingtonePlayer.getInstance().pauseSong();
			return;
		}
		if (mSoundFile == null) {
			ToastUtil.show("无法读取该歌曲！");
			return;
		}
		// Progress values are frame indices: a start s and an end e select frames s to e-1.
		int start = mStartMarker.getProgress();
		int end = mEndMarker.getProgress();
		// Equal markers would select no frames, so the end must be strictly after the start.
		if (end <= start) {
			ToastUtil.show("结束位置必须在开始位置之后！");
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			preview(start, end);
			break;
		case R.id.save:
			save(start, end);
			break;
		default:
			break;
		}
	}

	/**
	 * 试听：把选取的部分写到播放缓存目录，用播放器播放
	 */
	private void preview(int start, int end) {
		// The same file is overwritten by every preview.
		File file = new File(DirUtils.getDirectory(DirUtils.KWDIR_PLAYCACHE) + "edit_preview.mp3");
		try {
			mSoundFile.writeFile(file, start, end - start);
		} catch (IOException e) {
			AppLog.printStackTrace(e);
			ToastUtil.show("试听失败！");
			return;
		}
		Song song = new Song(true);
		song.mName = mName;
		song.mPath = file.getAbsolutePath();
		RingtonePlayer.getInstance().playLocalSong(song, song.mPath);
	}

	/**
	 * 保存铃声到自制铃声目录，并加入媒体库
	 */
	private void save(int start, int end) {
		String name = mFileName.getText().toString().trim();
		// A name of only spaces is trimmed to empty and rejected.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show("请输入铃声名称！");
			return;
		}
		File file = new File(DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE) + File.separator
				+ name + ".mp3");
		// An existing file of that name is refused, never overwritten.
		if (file.exists()) {
			ToastUtil.show("该名称已存在，请修改铃声名称！");
			return;
		}
		// uri stays null when either the write or the MediaStore insert fails, so both paths share
		// the cleanup below.
		Uri uri = null;
		try {
			mSoundFile.writeFile(file, start, end - start);
			uri = insertRingtone(file, name, end - start);
		} catch (IOException e) {
			AppLog.printStackTrace(e);
		}
		if (uri == null) {
			AppLog.e(TAG, "save failed: " + file.getAbsolutePath());
			// Removes a half-written file so the name can be used again.
			file.delete();
			UMengUtil.onRingtoneSave(false);
			ToastUtil.show("铃声保存失败！");
			return;
		}
		UMengUtil.onRingtoneSave(true);
		ToastUtil.show("铃声保存成功！");
		if (mListener != null) {
			mListener.saveRingtoneFinish();
		}
		// The listener hears of the save before the page closes.
		KwRingtonHelper.goBack();
	}

	private Uri insertRingtone(File file, String title, int numFrames) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Duration comes from the frame count, not from decoding the written file.
		values.put(MediaStore.Audio.Media.DURATION, getMillis(numFrames));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// A null result is handled in save as a failed save.
		return getActivity().getContentResolver().insert(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void updateTimeInfo() {
		mTimeInfo.setText("时长 " + formatTime(mSoundFile.getNumFrames()) + "    截取 "
				+ formatTime(mStartMarker.getProgress()) + " - "
				+ formatTime(mEndMarker.getProgress()));
	}

	private int getMillis(int frames) {
		// The long cast keeps frames*samples*1000 from overflowing int. For example, 2300 frames
		// of 1152 samples at 44100 Hz make 2,649,600,000 before the division, which gives 60081
		// ms.
		return (int) ((long) frames * mSoundFile.getSamplesPerFrame() * 1000 / mSoundFile
				.getSampleRate());
	}

	/**
	 * 帧数换算成"分:秒"，例如 2300 帧（44100Hz）为 "1:00"
	 */
	private String formatTime(int frames) {
		// Seconds are truncated, e.g. 60081 ms becomes 60 s.
		int seconds = getMillis(frames) / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for drags and for setProgress alike, and refreshes the whole label from both
		// markers.
		updateTimeInfo();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
