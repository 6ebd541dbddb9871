/*
 * Base fragment that holds shared command codes, a name and a ringtone-change listener, and passes
 * pager visibility changes to the onFragmentVisiable hook that subclasses can override.
 */
package cn.zenrevik.ui.util;

import android.support.v4.app.Fragment;

import cn.zenrevik.ui.CurRingtoneDetailFragment;

/**
 * @ClassName: BaseFragment
 * @Description: fragment拥有一些公共属性值
 */
public class BaseFragment extends Fragment {

    protected static final int CMD_DOWNLOAD = 1;// 下载

    protected static final int CMD_SETRING = 2;// 设置手机铃声
    protected static final int CMD_SETALARM = 3;// 设置闹钟
    protected static final int CMD_SETNOTIFY = 4;// 设置通知音

    protected static final int CMD_DELETE = 5;// 删除
    protected static final int CMD_DOWNLOADED = 6;// 已下载
    protected static final int CMD_DOWNLOADING = 7;// 下载中
    public String Name = "";
    /**
     * Stored by setRingtonListener and not called from this class.
     */
    public CurRingtoneDetailFragment.NotifyRingtonChange mChange;

    public void setRingtonListener(CurRingtoneDetailFragment.NotifyRingtonChange change) {
        mChange = change;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The framework state is updated before the hook runs, so subclasses see the new
        // visibility when they react.
        super.setUserVisibleHint(isVisibleToUser);
        onFragmentVisiable(isVisibleToUser);
    }

    protected void onFragmentVisiable(boolean isVisible) {

    }
}
