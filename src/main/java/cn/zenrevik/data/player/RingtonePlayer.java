/*
 * Plays ringtones and songs through one shared MediaPlayer held by a single instance. Ringtone
 * taps go through setRingtoneStatus, which plays, pauses or resumes according to the ringtone's
 * State. A ringtone not held locally is first fetched into its download path, then played on
 * success if it is still Buffering. Each state change goes through changePlayState, which also
 * sets the expand flag and notifies every listener. Songs play from a URL, and DownloadObservable
 * is told when streaming starts, fails, ends or is replaced. mCurRingtone and mSong mark what owns
 * the player, and starting one clears the other.
 */
package cn.zenrevik.data.player;

import android.media.MediaPlayer;
import android.text.TextUtils;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.bean.Song;
import cn.zenrevik.loader.DownloadObservable;
import cn.zenrevik.ui.RingtoneListFragment;
import cn.zenrevik.util.FileUtils;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class RingtonePlayer {

    public interface PlayStateChangedListener {
       void onStateChanged();
    }
    
    /**
     * Created once and reused; each new source goes through reset before setDataSource.
     */
    private MediaPlayer mPlayer ;
    /**
     * The ringtone that owns the player; set to null when a song starts.
     */
    private Ringtone mCurRingtone;
    private ArrayList<PlayStateChangedListener> mListeners = new ArrayList<PlayStateChangedListener>();
    private AsyncHttpClient mCurTask;
    /**
     * Lets the first completion that arrives while the current ringtone is still Buffering pass
     * without setting Pause. It is then cleared and never set back.
     */
    private boolean mIsFirstPlay = true;
    private Song mSong;
    /**
     * Set when buffering first reports progress and cleared for each new source, so
     * DownloadObservable gets one start per source and a fail only after a start.
     */
    private boolean mStartPlay = false;
    /**
     * Fetch start time per ringtone ID, passed to KwRingtonHelper.buffingTimeCount when that fetch
     * ends. It is static, so all instances share it.
     */
    private static HashMap<Integer,Long> mBufferStartTimes = new HashMap<Integer, Long>();
    /**
     * Built eagerly, so getInstance normally returns this one.
     */
    private static RingtonePlayer mInstance = new RingtonePlayer();
    private RingtonePlayer(){
        mPlayer = new MediaPlayer();
        init(mPlayer);
    }
    
    public static RingtonePlayer getInstance(){
        if(mInstance == null){
            mInstance = new RingtonePlayer();
        }
        return mInstance;
    }
    
    private void init(MediaPlayer player){
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished song reports its end and moves to Pause.
                if(mSong != null){
                    DownloadObservable.getInstance().end(mSong);
                    mSong.mState = Song.PlayState.Pause;
                }
                if(mCurRingtone != null){                    
                    // The first completion seen while the ringtone is still Buffering only clears
                    // mIsFirstPlay and leaves the state alone; any other completion sets Pause.
                    if(mCurRingtone!=null
                            && mIsFirstPlay
                            && mCurRingtone.State == Ringtone.PlayState.Buffering){
                        mIsFirstPlay = false;
                    } else {                        
                        changePlayState(mCurRingtone, Ringtone.PlayState.Pause);
                    }
                }
            }
        });
        
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(mStartPlay){
                    mStartPlay = false;
                    DownloadObservable.getInstance().fail(mSong);
                }
                // Returning false makes MediaPlayer also call the completion listener, as the
                // Android API does for an unhandled error.
                return false;
            }
        });
        
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // percent > 0 means the stream has started delivering data.
                if(!mStartPlay && percent > 0){
                    mStartPlay = true;
                    DownloadObservable.getInstance().start(mSong);
                }
            }
        });
    }
    
    public void setListener(PlayStateChangedListener listener){
        // A listener is not added twice, so it gets one callback per change.
        if(!mListeners.contains(listener)){
            mListeners.add(listener);
        }
    }
    
    public void removeListener(PlayStateChangedListener listener){
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
    }
    
    public Ringtone getCurRing(){
        return mCurRingtone;
    }
    public Song getCurSong() {
        return mSong;
    }
    
    public void stop(){
        if(mPlayer != null){            
            // Exceptions from a player in the wrong state are printed, not thrown.
            try {
                mPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } 
    
    public void start(){
        if(mPlayer != null){
            try {                
                mPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void pause(Ringtone ring) {
        mPlayer.pause();
        //正在播放和缓冲中暂停操作都应该是暂停状态。
        mCurRingtone.State = Ringtone.PlayState.None;
        mCurRingtone.mExpand = false;
        changePlayState(ring, Ringtone.PlayState.Pause);
        mCurRingtone = ring;
    }
    
    public void pauseSong(){
        if (mCurRingtone != null) {
            // Any current ringtone is set to None rather than Pause; the player is then paused
            // whatever it has loaded.
            changePlayState(mCurRingtone, Ringtone.PlayState.None);
        }
        mPlayer.pause();
    }
    
    public void playLocalSong(Song song,String url){
        
        // Only a non-local song is told to stop before the switch.
        if(mSong != null && !mSong.mIsLocalSong){
            DownloadObservable.getInstance().stop(mSong);
        }
        
        if(mCurRingtone != null){
            changePlayState(mCurRingtone, Ringtone.PlayState.None);
            mCurRingtone = null;
        }
        mPlayer.stop();
        mPlayer.reset();
        try {
            mStartPlay = false;
            // mSong stays null until start succeeds, so a source that fails to open leaves no
            // current song.
            mSong = null;
            mPlayer.setDataSource(url);
            mPlayer.prepare();
            mPlayer.start();
            mSong = song;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void setRingtoneStatus(Ringtone ring){
        // Buffering has no case, so a tap while a fetch runs does nothing.
        switch (ring.State) {
            case None:
                play(ring);
                break;
            case Playing:
                pause(ring);
                break;
            case Pause:
                resume(ring);
                break;
            case Failed:
                play(ring);
                break;
            default:
                break;
        }
    }
    
    //恢复播放
    private void resume(Ringtone ring){
        // A position above zero means the loaded source was paused mid-play and can go on.
        // Otherwise the ringtone is played again from its file, and nothing starts if checkAndPlay
        // finds no local copy.
        if(mPlayer.getCurrentPosition() > 0){
            mPlayer.start();
            // Resetting the old ringtone first means that, when ring is the same object, it ends
            // as Playing.
            mCurRingtone.State = Ringtone.PlayState.None;
            mCurRingtone.mExpand = true;
            changePlayState(ring, Ringtone.PlayState.Playing);
        } else {            
            checkAndPlay(ring);
        }
        mCurRingtone = ring;
    }
    
    public void setDownloadListener(RingtoneListFragment.DownloadSuccess listener){
        
    }
    
    //播放铃声。
    private void play(final Ringtone ring){
        mPlayer.stop();
        // checkAndPlay returns false both when no local copy exists and when a held file fails to
        // play; either way the ringtone is fetched.
        if (!checkAndPlay(ring)) {
            String path = ModMgr.getDownloadMgr().getRingtonePath(ring);
            // Start time for this fetch, read back by buffingTimeCount in both callbacks.
            mBufferStartTimes.put(ring.ID, System.currentTimeMillis());
            mCurTask = new AsyncHttpClient();
            mCurTask.get(ring.Url, new FileAsyncHttpResponseHandler(new File(path)) {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    String name = getRingNameByPath(file);
                    UMengUtil.onAudition("失败");
                    KwRingtonHelper.buffingTimeCount(mBufferStartTimes,ring);
                    //播放的铃声，不是当前点击的铃声，则不播放。避免重复播放导致的bug
                    if (!(ring == null || !name.equals(ring.Name)) && ring.State == Ringtone.PlayState.Buffering) {
                        changePlayState(ring, Ringtone.PlayState.Failed);
                        ToastUtil.show("没有可用网络，请检查您的网络设置");
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    String name = getRingNameByPath(file);
                    UMengUtil.onAudition("成功");
                    KwRingtonHelper.buffingTimeCount(mBufferStartTimes,ring);
                    //下载完缓存
                    ModMgr.getDownloadMgr().updateCache(ring);
                    //播放的铃声，不是当前点击的铃声，则不播放。避免重复播放导致的bug
                    if(!(ring == null || !name.equals(ring.Name)) && ring.State == Ringtone.PlayState.Buffering){
                        // playRingtone reloads the player from the fetched file.
                        playRingtone(ring);                        
                    }
                }

            });
            // The callbacks above check for this Buffering state.
            changePlayState(ring, Ringtone.PlayState.Buffering);
        }

        //正在播放其他的先停止。
        if (mCurRingtone != null && !mCurRingtone.equals(ring)) {
            // 停止当前播放
            changePlayState(mCurRingtone, Ringtone.PlayState.None);
        }
        // ring becomes current in every case, including while its fetch is still running.
        mCurRingtone = ring;
    }

    /**
     * Returns "-1" for a null file or an empty name, and callers compare the result with the
     * ringtone's Name.
     */
    private String getRingNameByPath(File file) {
        if (file != null && file.getAbsoluteFile() != null) {
            String fileNameByPath = FileUtils.getFileNameByPath(file.getAbsolutePath());
            if (!TextUtils.isEmpty(fileNameByPath)) {
                return fileNameByPath;
            }
        }
        return "-1";
    }

    private boolean checkAndPlay(Ringtone ring){
        //如果已经下载完成了直接播放。
        if (ModMgr.getDownloadMgr().hasCached(ring) || ring.Type == Ringtone.RingType.System || ring.Type == Ringtone.RingType.Custom) {
            return playRingtone(ring);
        }
        return false;
    }

    
    public boolean isSameSong(String musicId){
        // True only while no ringtone owns the player and the current song has this musicId;
        // TextUtils.equals treats two nulls as equal.
        return mCurRingtone == null && mSong != null && TextUtils.equals(mSong.mMusicId, musicId);
    }
    
    public boolean  isSongPlaying(){
        return mPlayer.isPlaying();
    }
    
    public void resumeSong(){
        mPlayer.start();
    }
    
    public void playOnlineSong(Song song,String url){
        if (mCurRingtone != null) {
            // 停止当前播放
            changePlayState(mCurRingtone, Ringtone.PlayState.None);
            mCurRingtone = null;
        }
        mPlayer.stop();
        if (mSong != null && !mSong.mIsLocalSong) {
            DownloadObservable.getInstance().stop(mSong);
        }
        // Set before loading so that the error and buffering listeners report this song.
        mSong = song;
        try {
            mStartPlay = false;
            mPlayer.reset();
            mPlayer.setDataSource(url);
            mPlayer.prepare();
            mPlayer.start();
            
        } catch (Exception e) {
            e.printStackTrace();
            // A song that did not load is not the current one, so a second tap loads it again.
            mSong = null;
        }
    
    }
    
    //播放此铃声。
    private boolean playRingtone(Ringtone ring) {
        boolean isSuccess = false;
        if(mSong != null && !mSong.mIsLocalSong){
            DownloadObservable.getInstance().stop(mSong);
        }
        mStartPlay = false;
        mSong = null;
        // Playing is set before the source loads, so only the return value reports whether the
        // start succeeded.
        changePlayState(ring, Ringtone.PlayState.Playing);
        String url = ModMgr.getDownloadMgr().getRingtonePath(ring);
        try {
            // reset returns the player to the idle state from any state, which setDataSource
            // requires.
            mPlayer.reset();
            mPlayer.setDataSource(url);
            mPlayer.prepare();
            mPlayer.start();
            isSuccess = true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    private void changePlayState(Ringtone ring,Ringtone.PlayState state){
        // Every state except None sets mExpand; listeners receive no argument and must read the
        // states themselves.
        ring.State = state;
        if (state == Ringtone.PlayState.None) {
            ring.mExpand = false;
        } else {
            ring.mExpand = true;
        }
        for(PlayStateChangedListener listener : mListeners){
            listener.onStateChanged();
        }
    }
    
    public void destroyPlayer(){
        if(mPlayer != null){
            // A released MediaPlayer can no longer be used, and this instance keeps the same one.
            mPlayer.release();
        }
    }
    
    public void phoneComeAndPause(){
        // Only a Playing ringtone is paused, and its State stays Playing so that
        // phoneHoodOffAndPlay can pick it up again.
        if (mCurRingtone != null && mCurRingtone.State == Ringtone.PlayState.Playing) {
            mPlayer.pause();
        }
    }
    
    public void phoneHoodOffAndPlay(){
        //将播放的再播放。
        if (mCurRingtone != null && mCurRingtone.State == Ringtone.PlayState.Playing && mPlayer.getCurrentPosition() > 0) {
            // The position check ensures a source had actually started before play resumes.
            mPlayer.start();
        }
    }

    
    public void stopRingtonePlaying(){
        if (mCurRingtone != null) {
            if (mCurRingtone.State == Ringtone.PlayState.Playing) {
                pause(mCurRingtone);
            } else if (mCurRingtone.State == Ringtone.PlayState.Buffering) {
                // A Buffering ringtone is only set to None, without notifying listeners. Its fetch
                // keeps running, but it will not play because the ringtone is no longer Buffering.
                mCurRingtone.State = Ringtone.PlayState.None;
            }
        }else {
            // With no current ringtone, a song is paused instead.
            pauseSong();
        }
    }
}
