package cn.zenrevik.data.download;

import cn.zenrevik.core.modulemgr.IModuleBase;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.ui.RingtoneListFragment;

import java.util.List;

public interface IDownloadMgr extends IModuleBase {

    /** 是否已经下载
     * @param ring 铃声。
     * @return
     */
    boolean hasCached(Ringtone ring);
    //是否已经下载，只判断下载文件夹
    boolean hasDownloadCache(Ringtone ring);

    /** 更新下载缓存。
     * @param ring
     */
    void updateCache(Ringtone ring);
    
    /**
     * Adds a user download. System ringtones and names already present are ignored.
     */
    void updateDownloadedCache(Ringtone ring);

    /**
     * Returns the live list, not a copy.
     */
    List<Ringtone> getDownloadedRingtones();
    
    /**
     * 清空下载铃声。
     */
    void clearCache();

    /** 删除待定音频
     * @param ring
     */
    void deleteCache(Ringtone ring);
    /**
     * Removes the download entry, and deletes the file only when the listening cache no longer
     * holds it.
     */
    void deleteDownloadCache(Ringtone ring);
    


    /** 获取音调路径。
     * @param ring
     * @return
     */
    String getRingtonePath(Ringtone ring);

    /** 获取当前已下载的所有音频。
     * @return
     */
    List<Ringtone> getAllRingtones();

    /**下载音频。
     * @param ring
     */
    void downloadRing(Ringtone ring, RingtoneListFragment.DownloadSuccess listener);

    /**
     * Total FileSize of the listening-cache list.
     */
    long countCacheSize();
}
