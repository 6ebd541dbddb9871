/*
 * Gathers device and install facts on the first init call: a device id, version and install-source
 * strings, the system-install flag, and screen size and density. Each of the three lookups has its
 * own try block, so a failure leaves only that group's fields unset while the others still fill
 * in. When telephony gives no id, a random numeric id is generated once and stored through the
 * settings helper so later runs reuse it.
 */
package cn.zenrevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.zenrevik.util.log.AppLog;

import java.util.Random;

public class DeviceUtils {

	public static String VERSION_CODE;
	public static String INSTALL_SOURCE;
	public static String VERSION_NAME;
	public static String DEVICE_ID;
	private static String INST_SRC_SUFFIX = "_kw.apk";
	public static int WIDTH;
	public static int HEIGHT;
	public static int DENSITY_DPI;
	public static float DENSITY;
	public static final byte[] SECRET_KEY = "PLACEHDR".getBytes();
	public static final int SECRET_KEY_LENGTH = SECRET_KEY.length;
	/**
	 * Set at the end of init; later calls skip all work and still return true.
	 */
	private static boolean inited = false;
	public static String CLIENT_NET_IP;
	private static final String TAG = "DeviceUtils";
	public static boolean BUILD_IN = false;

	public static boolean init(Activity mainActivity) {
		if (!inited) {
			Context context = mainActivity.getApplicationContext();
			try {
				String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				if (deviceId == null) {
					deviceId = readDeviceId();
				}
				DEVICE_ID = deviceId;
			} catch (Exception e) {
				System.out.println(e);
			}
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				VERSION_CODE = pi.versionName;
				VERSION_NAME = "kwringtone_ar_" + VERSION_CODE;
				
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
	            String chanelName = ai.metaData.getString("UMENG_CHANNEL");
	            // The channel may also be stored as a number
	            if (chanelName == null || chanelName.equals("")) {
	            	chanelName = "" + ai.metaData.getInt("UMENG_CHANNEL");
	            }
				// With versionName 2.0, a string channel store1 gives suffix _store1.apk and
				// INSTALL_SOURCE kwringtone_ar_2.0_store1.apk; a numeric channel 12 gives _12.apk.
				if (chanelName != null && (!"".equals(chanelName))) {
					INST_SRC_SUFFIX = "_" + chanelName + ".apk";
				}
				INSTALL_SOURCE = VERSION_NAME + INST_SRC_SUFFIX;
				AppLog.v(TAG, "install source:"+INSTALL_SOURCE);
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 
						|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
					BUILD_IN = true;
			} catch (Exception e) {
				System.out.println(e);
			}
			try {
	            DisplayMetrics dm = new DisplayMetrics();
	            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	            // Width is always the longer side and height the shorter, so a 1080×1920 screen
	            // reports 1920 and 1080 in either orientation.
	            WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
	            HEIGHT = Math.min(dm.widthPixels, dm.heightPixels);
	            DENSITY = dm.density;
	            DENSITY_DPI = dm.densityDpi;
			} catch (Exception e) {
				System.out.println(e);
			}
			AppLog.d(TAG, "screen width:"+WIDTH+" height:"+HEIGHT+" density:"+DENSITY+" densitydpi:"+DENSITY_DPI);
			inited = true;
		}
		return true;
	}

	private static String randDeviceId() {
		// Seeded from the clock, so two calls in the same millisecond produce the same id.
		Random rand = new Random(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		// The first part is 1..4 times 10000 plus a value below that, e.g. 3 gives 30000..59999;
		// the second is 5..9 times 100000 plus a value below that, e.g. 5 gives 500000..999999;
		// both are appended as decimal text.
		int num = rand.nextInt(5);
		if (num == 0)
			num = 1;
		num *= 10000;
		num += rand.nextInt(num);
		sb.append(num);
		num = rand.nextInt(5) + 5;
		num *= 100000;
		num += rand.nextInt(num);
		sb.append(num);
		return sb.toString();
	}

	private final static String DEVICE_ID_FILENAME = "ThisDeviceID";

	private static String readDeviceId() {
		// Empty means no id was stored yet. Once written, the same id comes back on later runs.
		String id = KwRingtonHelper.getStringSettings(DEVICE_ID_FILENAME);
		if (id == null || id.equals("")) {
			id = randDeviceId();
			writeDeviceId(id);
		}
		return id;
	}

	private static void writeDeviceId(String id) {
		KwRingtonHelper.setStringSettings(DEVICE_ID_FILENAME, id);
	}

}
