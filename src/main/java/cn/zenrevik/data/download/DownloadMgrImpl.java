/*
 * Tracks which ringtone audio files are held locally in the download directory, using two static
 * name sets with matching lists: one for files cached while listening and one for ringtones the
 * user downloaded. init scans the directory and reads a JSON store into both groups, and release
 * writes both lists back to that store. Both groups share one file per name, built by
 * getRingtonePath, so the delete methods remove a file only when the other group no longer holds
 * that name. downloadRing fetches a ringtone into that path and then records it as downloaded.
 */
package cn.zenrevik.data.download;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.ui.RingtoneListFragment;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.FileUtils;
import cn.zenrevik.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;

public class DownloadMgrImpl implements IDownloadMgr{

    /**
     * Path of the JSON store read by LoadFinishedTask and written by saveFinishedTask; it sits in
     * the same directory as the audio files.
     */
    private static final String mDBPath = DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD) + "download.db";
    /**
     * Names of ringtones cached by listening. All fields are static, so every instance shares this
     * state, and lookups go by Name, not by object.
     */
    private static HashSet<String> mFinishedSet = new HashSet<String>();
    /**
     * Not always in step with the set: the directory scan adds names only to the set, while the
     * stored JSON fills only this list.
     */
    private static List<Ringtone> mFinishedList = new ArrayList<Ringtone>();


    /**
     * Names the user downloaded; a name may also be in mFinishedSet, since both groups use one
     * file path.
     */
    private static HashSet<String> mDownloadedSet = new HashSet<String>();
    private static List<Ringtone> mDownloadedList = new ArrayList<Ringtone>();

    public DownloadMgrImpl() {

    }

    @Override
    public void init() {
        // The sets start empty, so lookups made before this runs report nothing as cached.
        LoadFinishedTask();
    }

    @Override
    public void release() {
        // Nothing is written between init and release, so changes since init are kept only if this
        // runs.
        saveFinishedTask();
    }



    /* (non-Javadoc)
     * @see cn.zenrevik.data.download.IDownloadMgr#hasCached(cn.zenrevik.data.bean.Ringtone)
     */
    @Override
    public boolean hasCached(Ringtone ring) {
        return mFinishedSet.contains(ring.Name) || mDownloadedSet.contains(ring.Name);
    }
    
    @Override
    public boolean hasDownloadCache(Ringtone ring) {
        return mDownloadedSet.contains(ring.Name);
    }

    /* (non-Javadoc)
     * @see cn.zenrevik.data.download.IDownloadMgr#updateCache(cn.zenrevik.data.bean.Ringtone)
     */
    @Override
    public void updateCache(Ringtone ring) {
        //系统自带的或已存在的就不存于DB了
        if (ring.Type != Ringtone.RingType.System && !mFinishedSet.contains(ring.Name)) {
            // System ringtones are skipped because getRingtonePath returns their own Url rather
            // than a file here. A name already present is not added again, so repeated updates
            // leave one list entry.
            mFinishedSet.add(ring.Name);
            mFinishedList.add(ring);
        }

    }

    /* (non-Javadoc)
     * @see cn.zenrevik.data.download.IDownloadMgr#getDownloadedRingtones()
     */
    @Override
    public List<Ringtone> getDownloadedRingtones() {
        return mDownloadedList;
    }


    @Override
    public void updateDownloadedCache(Ringtone ring) {
        //系统自带的或已存在的就不存于DB了
        if (ring.Type != Ringtone.RingType.System && !mDownloadedSet.contains(ring.Name)) {
            mDownloadedSet.add(ring.Name);
            mDownloadedList.add(ring);
        }
    }

    /* (non-Javadoc)
     * @see cn.zenrevik.data.download.IDownloadMgr#clearCache()
     */
    @Override
    public void clearCache() {
        // Each listening-cache file is deleted unless the downloaded group still holds its name,
        // since both share that file.
        for(String name : mFinishedSet){
            if(mDownloadedSet.contains(name)){                
                continue;
            } else {
                // Only the name is known here, so a temporary Ringtone carries it into
                // getRingtonePath.
                Ringtone ring = new Ringtone();
                ring.Name = name;
                String path = getRingtonePath(ring);
                FileUtils.deleteFile(path);                
            }
        }

        // UI上不删除已下载的铃声
        mFinishedSet.clear();
        // Afterwards hasCached is true only for names in the downloaded group.
        mFinishedList.clear();
    }

    /* (non-Javadoc)
     * @see cn.zenrevik.data.download.IDownloadMgr#deleteCache(cn.zenrevik.data.bean.Ringtone)
     */
    @Override
    public void deleteCache(Ringtone ring) {
        // Does nothing for a name the listening group does not hold.
        if (mFinishedSet.contains(ring.Name)) {
            String path = getRingtonePath(ring);
            FileUtils.deleteFile(path);
            mFinishedList.remove(ring);
            mFinishedSet.remove(ring.Name);
        }

    }
    
    // 删除下载的文件，需要判断试听缓存中是否已存在
    @Override
    public void deleteDownloadCache(Ringtone ring) {
        if (mDownloadedSet.contains(ring.Name)) {
            // The entry leaves the downloaded group first; its file is kept while the listening
            // group still has the name.
            mDownloadedList.remove(ring);
            mDownloadedSet.remove(ring.Name);
            if(!mFinishedSet.contains(ring.Name)) {
                String path = getRingtonePath(ring);
                FileUtils.deleteFile(path);
            }
            
        }
    }

    @Override
    public String getRingtonePath(Ringtone ring) {
        //网络的先保存在本地
        if (ring.Type != Ringtone.RingType.Net) {
            // Non-network ringtones, such as system or custom ones, play from their own Url, so no
            // download path is built.
            return ring.Url;
        }
        String dir = DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD);
        // Example: dir "/d/" and Name "song" give "/d/song.mp3".
        String path = dir + ring.Name + ".mp3";
        // A Name with parent steps, such as "../x", would resolve outside the directory; then only
        // its last part is kept, giving "/d/x.mp3".
        if (!isInsideDir(new File(dir), new File(path))) {
            path = dir + new File(String.valueOf(ring.Name)).getName() + ".mp3";
        }
        return path;
    }

    /**
     * Compares canonical paths, which resolve ".." steps and links, and adds a separator to the
     * prefix so that "/d/music2" is not taken as inside "/d/music". Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void LoadFinishedTask() {
        // Every file in the download directory first counts as listening cache; the stored
        // downloaded list below then claims its own names.
        File[] files = FileUtils.getFiles(DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD));
        if (files != null) {
            for (File song : files) {
                mFinishedSet.add(FileUtils.getFileNameByPath(song.getAbsolutePath()));
            }
        }

        try {
            // Any failure reading or parsing the store is printed and skipped, keeping whatever
            // was loaded before it.
            String jsonStr =FileUtils.readFile(mDBPath);
            List<Ringtone> rings = Ringtone.parse(jsonStr,"list");
            if (rings != null && rings.size() > 0) {
                mFinishedList.addAll(rings);
            }
            rings = Ringtone.parse(jsonStr,"downloadlist");
            if (rings != null && rings.size() > 0) {
                for (Ringtone ring : rings) {
                    // A stored download counts only if it has a Url and its file still exists, so
                    // entries whose file is gone are dropped on load.
                    if(ring.Url != null && new File(getRingtonePath(ring)).exists()){
                        
                        mDownloadedSet.add(ring.Name);
                        mDownloadedList.add(ring);
                        // The scan above listed its file too; it stays cached for listening only if
                        // the listening list has it.
                        if (!mFinishedList.contains(ring)) {
                            mFinishedSet.remove(ring.Name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFinishedTask(){
        // LoadFinishedTask reads this string back by parsing the keys list and downloadlist.
        String jsonStr = Ringtone.toJsonString(mFinishedList, mDownloadedList);
        try {
            FileUtils.writeFile(mDBPath, jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Ringtone> getAllRingtones() {
        return mFinishedList;
    }

    @Override
    public void downloadRing(final Ringtone ring,final RingtoneListFragment.DownloadSuccess listener) {
        // Writes to the same path that RingtonePlayer uses when fetching a ringtone for listening.
        String path = ModMgr.getDownloadMgr().getRingtonePath(ring);
        AsyncHttpClient _curTask = new AsyncHttpClient();
        _curTask.get(ring.Url, new FileAsyncHttpResponseHandler(new File(path)) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // On failure the ringtone is only reset to None; the listener is not called and
                // nothing is recorded.
                ring.State = Ringtone.PlayState.None;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Recorded as downloaded before the listener is told, so its refresh sees the new
                // entry.
                updateDownloadedCache(ring);
                ToastUtil.show(ring.Name + "下载完成"); 
                listener.onUpdateDownloadState();
            }

        });

    }

    @Override
    public long countCacheSize() {
        long sumSize = 0;
        // Only the listening list is summed: names found by the directory scan without a stored
        // entry add nothing, and downloaded ringtones are not counted.
        for (Ringtone ring : mFinishedList) {
            sumSize += ring.FileSize;
        }
        return sumSize;
    }

 
}
