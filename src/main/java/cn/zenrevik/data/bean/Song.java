/*
 * Describes an online or a local song and serializes with a fixed serialVersionUID. Its equality
 * rule depends on mIsLocalSong, and hashCode follows that same flag.
 */
package cn.zenrevik.data.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class Song implements Serializable {

    public enum PlayState { None, Buffer, Download, Finish, Pause, Playing,Failed };

    
	private static final long serialVersionUID = -7527661841970126102L;
	
	public int mDuration;
	public String mSinger;
	public String mMusicId;
	public String mName;
	public String mRec;
	public String mFormat;
	public String mPath;
	public PlayState mState = PlayState.None;
	public boolean mIsPause;
	public boolean mIsListen = false;
	
	public boolean mIsLocalSong;

    public Song(boolean isLocalSong) {
    	mIsLocalSong = isLocalSong;
    }
    

    /**
     * Only this song's mIsLocalSong picks the rule: online songs match on mMusicId, and local ones
     * match on mName, where a null mPath on this song accepts any path on the other.
     */
    @Override
    public boolean equals(Object o) {
    	if (o==null || !(o instanceof Song))
            return false;
        Song song = (Song) o;
        
        if(!mIsLocalSong){
        	return TextUtils.equals(this.mMusicId, song.mMusicId);
        }else{
        	return TextUtils.equals(this.mName, song.mName)
                    && (this.mPath == null
                    || TextUtils.equals(this.mPath, song.mPath));
        }
    }

    @Override
    public int hashCode() {
        // Hashes only what equals always compares: the music id online, the name locally.
        String str = mIsLocalSong ? this.mName : this.mMusicId;
        // String.valueOf turns a null id or name into "null", so hashing never throws.
        return String.valueOf(str).hashCode();
    }
}
