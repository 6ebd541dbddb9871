/*
 * Shows the names of the current call, notification and alarm ringtones, with rows that open a
 * detail page for each type, the download and custom ringtone pages, cache clearing and feedback.
 * Each page it opens gets this fragment as its change listener, so onRingtoneChange refreshes the
 * three names when a ringtone is set elsewhere. Every navigation and feedback row also stops the
 * shared RingtonePlayer.
 */
package cn.zenrevik.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseFragment;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;

public class CurRingtoneFragment extends BaseFragment implements View.OnClickListener,
        CurRingtoneDetailFragment.NotifyRingtonChange {

    private TextView mCallName;

    private TextView mNotifyName;

    private TextView mAlarm;

    public CurRingtoneFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cur_ringtone, container, false);

        RelativeLayout call_layout = (RelativeLayout) v.findViewById(R.id.call_layout);
        mCallName = (TextView) v.findViewById(R.id.call_ringtone_info);
        call_layout.setOnClickListener(this);

        RelativeLayout notify_layout = (RelativeLayout) v.findViewById(R.id.notify_layout);
        mNotifyName = (TextView) v.findViewById(R.id.notify_ringtone_info);
        notify_layout.setOnClickListener(this);

        RelativeLayout alarm_layout = (RelativeLayout) v.findViewById(R.id.alarm_layout);
        mAlarm = (TextView) v.findViewById(R.id.alarm_ringtone_info);
        alarm_layout.setOnClickListener(this);

        RelativeLayout download_layout = (RelativeLayout) v.findViewById(R.id.download_layout);
        download_layout.setOnClickListener(this);

        RelativeLayout custom_layout = (RelativeLayout) v.findViewById(R.id.custom_layout);
        custom_layout.setOnClickListener(this);

        RelativeLayout clearCache = (RelativeLayout) v.findViewById(R.id.clear_cache);
        clearCache.setOnClickListener(this);
        
        RelativeLayout feedback_layout = (RelativeLayout) v.findViewById(R.id.feedback_layout);
        feedback_layout.setOnClickListener(this);

        // Fills the three names once when the view is built; later refreshes come from the pages
        // this fragment opens.
        onRingtoneChange();

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.call_layout:
            // The title and the RingtoneManager type decide which current ringtone and system list
            // the detail page shows and which type a tap sets.
            CurRingtoneDetailFragment call = CurRingtoneDetailFragment.newInstance(getString(R.string.str_call),
                    RingtoneManager.TYPE_RINGTONE);
            // The listener is set before navigating, so a ringtone set on that page refreshes the
            // names here.
            call.setRingtonListener(this);
			KwRingtonHelper.navigateTo(call);
			RingtonePlayer.getInstance().stopRingtonePlaying();
            break;

        case R.id.notify_layout:
            CurRingtoneDetailFragment notify = CurRingtoneDetailFragment.newInstance(getString(R.string.str_notify),
                    RingtoneManager.TYPE_NOTIFICATION);
            notify.setRingtonListener(this);
            KwRingtonHelper.navigateTo(notify);
            RingtonePlayer.getInstance().stopRingtonePlaying();
            break;

        case R.id.alarm_layout:
            CurRingtoneDetailFragment alarm = CurRingtoneDetailFragment.newInstance(getString(R.string.str_alarm),
                    RingtoneManager.TYPE_ALARM);
            alarm.setRingtonListener(this);
			KwRingtonHelper.navigateTo(alarm);
			RingtonePlayer.getInstance().stopRingtonePlaying();
            break;

        case R.id.custom_layout:
            String name = getString(R.string.str_custom);
            // The TabItem only wraps the RequestItem; its Parameter is what
            // RequestItem.newInstance turns into the custom-ringtone page.
            TabItem customTabItem = new TabItem(name, new RequestItem(RequestItem.FragmentType.Custom,
                    RequestItem.Type.Custom, RequestItem.Type.Custom, 0, name));
			BaseFragment customBF = RequestItem.newInstance(customTabItem.Parameter);
            customBF.setRingtonListener(this);
            KwRingtonHelper.navigateTo(customBF);
			UMengUtil.onCustomRingtoneOpen();
			RingtonePlayer.getInstance().stopRingtonePlaying();
            break;

        case R.id.download_layout:
            String download = getString(R.string.str_downloadring);
            TabItem tabItem = new TabItem(download,
                    new RequestItem(RequestItem.FragmentType.Download, RequestItem.Type.Download,
                            RequestItem.Type.Download, 0, download));
            // Built the same way as the custom page but with the Download fragment type and
            // request types.
            BaseFragment downloadFragment = RequestItem.newInstance(tabItem.Parameter);
            downloadFragment.setRingtonListener(this);
            KwRingtonHelper.navigateTo(downloadFragment);

			// Records a page view for the download page.
			UMengUtil.onPageView("PageViewDownloadSrc", "下载");
			RingtonePlayer.getInstance().stopRingtonePlaying();
            break;

        case R.id.clear_cache:
            // Clearing the cache does not stop the shared player, unlike the navigation rows.
            this.clearCache();
            break;
            
        case R.id.feedback_layout:
        	UMengUtil.gotoFeedback();
        	RingtonePlayer.getInstance().stopRingtonePlaying();
        	break;

        case R.id.iv_left_btn:
            KwRingtonHelper.goBack();
            break;

        default:
            break;
        }
    }

    private void clearCache() {
        // 判断有无缓存文件 有则清除
        if (ModMgr.getDownloadMgr().countCacheSize() > 0) {
            // Asks for confirmation first; OK clears the cache between a start toast and an end
            // toast, and Cancel has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.clear_cache_message)).setPositiveButton(
                    getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.show(getString(R.string.clear_cache_begin));
                            // Runs inside the dialog's click handler, so the end toast appears
                            // only after clearCache returns.
                            ModMgr.getDownloadMgr().clearCache();
                            ToastUtil.show(getString(R.string.clear_cache_end));
                        }
                    }).setNegativeButton(getString(android.R.string.cancel), null).show();
        } else {
            // With no cached size to clear, only a toast is shown.
            ToastUtil.show(getString(R.string.clear_cache_no));
        }

    }

    @Override
    public void onRingtoneChange() {
        // Listener calls can arrive while this fragment is not attached, so nothing is touched
        // then.
        if (!isAdded())
            return;
        // Each label shows the Name of the ringtone currently set for that type.
        Ringtone call = RingtoneUtil.getCurRing(RingtoneManager.TYPE_RINGTONE);
        mCallName.setText(call.Name);

        Ringtone notify = RingtoneUtil.getCurRing(RingtoneManager.TYPE_NOTIFICATION);
        mNotifyName.setText(notify.Name);

        Ringtone alarm = RingtoneUtil.getCurRing(RingtoneManager.TYPE_ALARM);
        mAlarm.setText(alarm.Name);
    }

}
