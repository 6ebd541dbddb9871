/*
 * Wraps the MobclickAgent analytics SDK and the feedback service behind static calls that app
 * screens make when the user plays, sets, downloads or searches ringtones. init stores the Context
 * in a static field, and every event method passes that field on, so init has to run before any
 * event is sent. Several methods send a UserAction event through sendUMengEvent, which also logs
 * it, and then a second event carrying a map of labels. Buffering is timed as a begin/end pair
 * keyed by ring ID, and getUMengSetting reads the online parameters that init fetches.
 */
package cn.zenrevik.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import cn.zenrevik.kwringtone.R;
import cn.zenrevik.util.log.AppLog;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟统计帮助类
 * 
 * 
 */
public class UMengUtil {
	/**
	 * Log tag that sendUMengEvent uses for each event it logs.
	 */
	private static final String TAG = "UMENG";

	/**
	 * Shared by every event method and passed as the context of each SDK call; only init sets it.
	 */
	private static Context mContext = null;

	/**
	 * Source labels passed as the src argument of onPlay, onSet and onDownload and sent as
	 * parameter values.
	 */
	public static final String SRC_CUSTOM = "自制铃声";
	public static final String SRC_SEARCH = "搜索";
	public static final String SRC_TOPLIST = "榜单";
	public static final String SRC_SPECIAL = "专题";
	public static final String SRC_CURRENT = "当前铃声";
	public static final String SRC_DOWNLOADTOP = "榜单";
	public static final String SRC_NEW = "最新";
	public static final String SRC_HOT = "最热";
	public static final String SRC_SYSTEM = "系统";
	public static final String SRC_DOWNLOAD = "下载";
	public static final String SRC_AUDITIONTOP = "试听榜单";
	public static final String SRC_HOTSEARCH = "搜索热词";

	/**
	 * Values of the UserAction event, one for each kind of user action.
	 */
	public static final String ACTION_PLAY = "播放";
	public static final String ACTION_DEL = "删除";
	public static final String ACTION_DOWN = "下载";
	public static final String ACTION_SET = "使用";
	public static final String ACTION_SEARCH = "搜索";
	public static final String ACTION_HOTKEY_SEARCH = "搜索热词";

	/**
	 * Event IDs; each one names a separate event in the analytics reports.
	 */
	public static final String EVENT_ACTION = "UserAction";
	public static final String EVENT_PLAYSRC = "PlaySrc";
	public static final String EVENT_FAVSRC = "DownloadSrc";
	public static final String EVENT_SETSRC = "SetSrc";
	public static final String EVENT_HOTKEYSEARCHSCR = "HotSearchSrc";
	public static final String EVENT_MUSIC_SEARCH = "musicSearch";
	public static final String EVENT_MUSIC_DOWNLOAD = "musicDownload";
	public static final String EVENT_PAGEVIEW_SEARCH = "PageViewSearchSrc";
	public static final String EVENT_PAGEVIEW_DOWNLOAD = "PageViewDownloadSrc";
	public static final String EVENT_PAGEVIEW_SYSTEM = "PageViewSystemSrc";
	public static final String EVENT_PAGEVIEW_CURRENT = "PageViewCurrentSrc";
	public static final String EVENT_PAGEVIEW_LOAD = "PageViewLoadEvent";
	public static final String EVENT_MUSIC_EDIT = "musicEdit";
	public static final String EVENT_MUSIC_SAVE = "ringtoneSave";
	public static final String EVENT_CUSTOM_RINGTONE = "customRingtoneOpen";
	public static final String EVENT_AUDITION = "AuditionSrc";
	public static final String EVENT_DURATION = "DurationSrc";


	/**
	 * Sends two events: a UserAction count of the play, and a PlaySrc event whose map holds both
	 * source and type, so the two can be broken down together.
	 */
	public static void onPlay(String src, String type) {
		sendUMengEvent(EVENT_ACTION, ACTION_PLAY);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("来源", src);
		params.put("类型", type);
		MobclickAgent.onEvent(mContext, EVENT_PLAYSRC, params);

	}

	public static void onDelete() {
		sendUMengEvent(EVENT_ACTION, ACTION_DEL);
	}

	public static void onSet(String src, String type) {
		sendUMengEvent(EVENT_ACTION, ACTION_SET);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("来源", src);
		params.put("类型", type);
		MobclickAgent.onEvent(mContext, EVENT_SETSRC, params);
	}

	/**
	 * Unlike onPlay and onSet, the source goes out as the single value of a DownloadSrc event,
	 * with no type.
	 */
	public static void onDownload(String src) {
		sendUMengEvent(EVENT_ACTION, ACTION_DOWN);
		sendUMengEvent(EVENT_FAVSRC, src);
	}

	/**
	 * Searches are counted through the same path as hot-keyword searches, so both show up under
	 * that action.
	 */
	public static void onSearch(int keyNum){
		onHotKeySearch(keyNum);
	}
		
	public static void onMusicSearchEvent(boolean isSuccess) {
		MobclickAgent.onEvent(mContext, EVENT_MUSIC_SEARCH, String.valueOf(isSuccess));
	}
	
	/**
	 * The result and the ring name go in one map, so a failed download can be matched to its file.
	 */
	public static void onMusicDownloadEvent(boolean isSuccess, String fileRingName) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (isSuccess)
		{
			params.put("下载结果", "铃声下载成功");
		}
		else
		{
			params.put("下载结果", "铃声下载失败");
		}
		params.put("下载信息", fileRingName);
		MobclickAgent.onEvent(mContext, EVENT_MUSIC_DOWNLOAD, params);
	}
	
	/**
	 * actionName is the map key, not a value, so each page reports under its own parameter with a
	 * success or failure label.
	 */
	public static void onPageViewLoadEvent(boolean isSuccess, String actionName) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (isSuccess)
		{
			params.put(actionName, "界面加载成功");
		}
		else
		{
			params.put(actionName, "界面加载失败");
		}
		
		MobclickAgent.onEvent(mContext, EVENT_PAGEVIEW_LOAD, params);
	}
	
	public static void onMusicEditEvent(boolean isLocal) {
		
		if (isLocal)
		{
			MobclickAgent.onEvent(mContext, EVENT_MUSIC_EDIT, "剪辑本地歌曲");
		}
		else
		{
			MobclickAgent.onEvent(mContext, EVENT_MUSIC_EDIT, "剪辑在线歌曲");
		}
	}
	
	public static void onRingtoneSave(boolean isSuccess) {
		if (isSuccess)
		{
			MobclickAgent.onEvent(mContext, EVENT_MUSIC_SAVE, "铃声保存成功");
		}
		else
		{
			MobclickAgent.onEvent(mContext, EVENT_MUSIC_SAVE, "铃声保存失败");
		}
	}
	
	public static void onCustomRingtoneOpen() {
		
		// Sends the count 1 with the open event.
		MobclickAgent.onEvent(mContext, EVENT_CUSTOM_RINGTONE, 1);
	}
	
	public static void onHotKeySearch(int keyNum){
		sendUMengEvent(EVENT_ACTION, ACTION_HOTKEY_SEARCH);
		HashMap<String, String> params = new HashMap<String, String>();
		// The keyword is recorded by its number, converted to text, not by its words.
		params.put("关键词", String.valueOf(keyNum));
		MobclickAgent.onEvent(mContext, EVENT_HOTKEYSEARCHSCR, params);
	}
	
	public static void onAudition(String paraValue){
		MobclickAgent.onEvent(mContext, EVENT_AUDITION, paraValue);
	}
	
	/**
	 * Starts a timed event that onBuffingEnd with the same ringID ends, and the time between them
	 * is recorded. Because each pair is keyed by ring, overlapping buffers of different rings are
	 * timed apart.
	 */
	public static void onBuffingStart(String ringID){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("试听", "buff");
		MobclickAgent.onKVEventBegin(mContext, EVENT_DURATION, params, ringID);
	}
	
	public static void onBuffingEnd(String ringID){
		MobclickAgent.onKVEventEnd(mContext, EVENT_DURATION, ringID);
	}
	
	public static void onPageView(String pageView, String pageSrc){
		sendUMengEvent(pageView, pageSrc);
	}
	/**
	 * Sends a buffering time that was already measured, as a plain parameter value under the same
	 * DurationSrc event.
	 */
	public static void onBuffingTime(String buffingTime){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("缓冲时间", buffingTime);
		MobclickAgent.onEvent(mContext, EVENT_DURATION, params);
	}
	/**
	 * 初始化友盟统计的online参数，并开启反馈新回复的提醒。
	 */
	public static void init(Context context) {
		mContext = context;
		// Fetches the online parameters that getUMengSetting later reads.
		MobclickAgent.updateOnlineConfig(context);

		// Replies to earlier feedback are shown as an alert dialog.
		UMFeedbackService.enableNewReplyNotification(mContext, NotificationType.AlertDialog);
	}

	/**
	 * Returns def when the online parameter is missing or empty. For example, a key that is not
	 * set online gives back def unchanged.
	 */
	public static String getUMengSetting(String key, String def) {
		String value = MobclickAgent.getConfigParams(mContext, key);
		if (TextUtils.isEmpty(value)) {
			value = def;
		}
		return value;
	}

	/**
	 * Passes the Activity itself to the SDK rather than the stored Context.
	 */
	public static void onResume(Activity topActivity) {
		MobclickAgent.onResume(topActivity);
	}

	public static void onPause(Activity topActivity) {
		MobclickAgent.onPause(topActivity);
	}

	/**
	 * 发送友盟统计事件
	 */
	public static void sendUMengEvent(String eventID, String eventParam) {
		// Logs at verbose level before sending, so each event can be traced in the log.
		AppLog.v(TAG, "UMeng Event: " + eventID + " - " + eventParam);
		MobclickAgent.onEvent(mContext, eventID, eventParam);
	}

	/**
	 * Sends the event with no parameter, so it only counts occurrences.
	 */
	public static void sendUMengEvent(String eventID) {
		AppLog.v(TAG, "UMeng Event: " + eventID);
		MobclickAgent.onEvent(mContext, eventID);
	}

	/**
	 * 跳转到友盟反馈界面
	 */
	public static void gotoFeedback() {
		// The back button is made visible, and then the feedback screen is opened with the stored
		// Context.
		UMFeedbackService.setGoBackButtonVisible();
		UMFeedbackService.openUmengFeedbackSDK(mContext);
		UMFeedbackService.setFeedBackListener(new FeedBackListener() {

			/**
			 * 提交按钮的回调函数，把用户填写的电话和QQ设为联系方式。
			 */
			@Override
			public void onSubmitFB(Activity act) {
				// On submit, reads the phone and QQ fields from the feedback layout and stores
				// them as the contact map sent with the feedback.
				EditText etPhone = (EditText) act.findViewById(R.id.feedback_phone);
				EditText etQQ = (EditText) act.findViewById(R.id.feedback_qq);
				Map<String, String> contactMap = new HashMap<String, String>();
				contactMap.put("电话", etPhone.getText().toString());
				contactMap.put("QQ", etQQ.getText().toString());
				UMFeedbackService.setContactMap(contactMap);
			}

			/**
			 * 回显用户之前填写的电话和QQ。
			 */
			@Override
			public void onResetFB(Activity act, Map<String, String> contactMap, Map<String, String> otherMap) {
				// Refills the same two fields from the stored contact map; nothing is filled when
				// the map is null.
				EditText etPhone = (EditText) act.findViewById(R.id.feedback_phone);
				EditText etQQ = (EditText) act.findViewById(R.id.feedback_qq);
				if (contactMap != null) {
					etPhone.setText(contactMap.get("电话"));
					etQQ.setText(contactMap.get("QQ"));
				}
			}
		});
	}
}
