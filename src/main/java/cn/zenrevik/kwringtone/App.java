/*
 * Keeps the application object reachable through a static getter and installs a default handler
 * that turns an uncaught exception into a crash report file before killing the process. onCreate
 * stores the instance, sets logging from BuildConfig.DEBUG and registers the handler, so
 * getInstance returns null until onCreate has run. exitApp is the deliberate shutdown path: it
 * releases modules and the ringtone player, then kills the process.
 */
package cn.zenrevik.kwringtone;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.util.DeviceUtils;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.KwDate;
import cn.zenrevik.util.log.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class App extends Application {

    private static final String TAG = "App";

    private static App         instance          = null;
    /**
     * Both static values are made when the class is first initialized, so they belong to the
     * thread that loads App; new Handler() binds to that thread's Looper.
     */
    private static Handler     mainThreadHandler = new Handler();
    private static long        mainThreadID      = Thread.currentThread().getId();
    private static volatile boolean       isExiting         = false; //是否为退出动作
    private FragmentManager mFragmentManager;

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public static App getInstance() {
        return instance;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public static long getMainThreadID() {
        return mainThreadID;
    }

    public static boolean isExiting() {
        return isExiting;
    }
    public void init(){

    }
    /**
     * Modules and the player are released first because killProcess ends the process without
     * further cleanup; System.exit only runs if the kill returns.
     */
    public void exitApp() {
        ModMgr.releaseAll();
        RingtonePlayer.getInstance().destroyPlayer();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);// 终止虚拟机
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Installing the handler here covers every thread, started before or after, that has no
        // handler of its own.
        setDebug();
		AppLog.d(TAG, "onTerminate");
    }

    private void setDebug() {
        AppLog.setDebug(BuildConfig.DEBUG);
        AppLog.trace(true);
        Thread.setDefaultUncaughtExceptionHandler(new KuwoExceptionHandler());
    }

    /**
     * Order: print the trace, write the report file, wait 1000 ms, then kill the process; the
     * previous default handler is replaced and not called.
     */
    private class KuwoExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            logCrash(sw.toString());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        private void logCrash(String expceptionBuffer) {
            // The same timestamp names the file, so two crashes within one second use one name and
            // the later one replaces the earlier, since FileOutputStream truncates.
            String crashtime = new KwDate().toFormatString("yyyy-MM-dd-HH-mm-ss");
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
            String apps = "";
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (!TextUtils.isEmpty(apps))
                    apps += ",";
                apps += info.processName;
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append("CRASH time:" + crashtime);
            buffer.append("\nU:" + DeviceUtils.DEVICE_ID);
            buffer.append("\nV:" + DeviceUtils.VERSION_CODE);
            buffer.append("\nSRC:" + DeviceUtils.INSTALL_SOURCE);
            buffer.append("\nDEV:" + Build.MODEL);
            buffer.append("\nSYSVER:" + Build.VERSION.RELEASE);
            buffer.append("\nEXCEPTION:\n" + expceptionBuffer);
            // crash log directory
            File rootFile = new File(DirUtils.getDirectory(DirUtils.KWDIR_CRASH));
            // The mkdirs result is unchecked; if the directory can't be made, opening the stream
            // throws FileNotFoundException, which is printed and swallowed, so no report is kept.
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            File crashFile = new File(rootFile, crashtime + ".txt");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(crashFile);
                fos.write(buffer.toString().getBytes());
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
