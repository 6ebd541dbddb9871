/*
 * Handles push callbacks delivered through XGPushBaseReceiver: a text message becomes a toast, and
 * a tapped notification with JSON custom content becomes in-app navigation. The JSON key field
 * picks the screen and the other fields supply its arguments. Registration, tag and display
 * callbacks are accepted and ignored.
 */
package cn.zenrevik.util;

import android.content.Context;
import android.util.Log;

import cn.zenrevik.data.bean.Special;
import cn.zenrevik.ui.SpecialDetailListFragment;
import cn.zenrevik.ui.WeekTopListFragment;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPushReceiver extends XGPushBaseReceiver {

	public static final String LogTag = "TPushReceiver";
	
	private void show(Context context, String text)
	{
		// Only the text is passed on; the context is ignored.
		ToastUtil.show(text);
	}
    
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerMessage) 
    {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
    	String text = "收到消息:" + message.toString();
        String customContent = message.getCustomContent();
        // The custom JSON is parsed only to log its key value; a parse error is printed and the
        // toast still appears.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        show(context, text);
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        String customContent = message.getCustomContent();
        Log.d(LogTag, "onNotifactionClickedResult:" + customContent);
		// A tap without custom content leaves the app where it is.
		if (customContent == null || customContent.length() == 0) {
		    return;
		}
		navagateTo(customContent);
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
    }

	private void navagateTo( String customJson ) {
		try {
			JSONObject json = new JSONObject( customJson );
			// optInt yields 0 when key is missing or not numeric, which falls to the default case
			// and navigates nowhere.
			int key = json.optInt( "key" );
			switch ( key ) {
			case Constants.KEY_LAUNCH_SUBJECT:
				//解析专辑推送
				Special spe = new Special(null, json.optString( "name" ), json.optString( "info" ), json.optString( "id" ));
				// For {"key":10,"name":"A","info":"B","id":"7"} this builds Special(null, "A",
				// "B", "7") and shows its detail list; missing fields become empty strings.
				SpecialDetailListFragment ff = SpecialDetailListFragment.newInstance(spe);
				KwRingtonHelper.navigateTo( ff );
				break;
			case Constants.KEY_LAUNCH_TOP:
				// 解析周排行推送
				WeekTopListFragment frag = WeekTopListFragment.newInstance(json.optString( "title" ), json.optInt( "type" ));
				KwRingtonHelper.navigateTo( frag );
				break;
			default:
				break;
			}
		} catch ( JSONException e ) {
			// Only malformed JSON text reaches here, since every field read uses the opt methods.
			e.printStackTrace();
		}
	}
}
