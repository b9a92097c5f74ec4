/*
 * Maps sound types to raw resource ids and holds the music, sound and vibration toggles. Valid
 * types are ST_MUSIC (1) through ST_CLICK (6), and ST_MAX (7) is the exclusive end used by loops.
 * Music is drawn at random from musicId, and any unknown type returns 0.
 */
package com.belsatro.matching.bubble;

import java.util.Random;

public class GameSound{
	public final int ST_MUSIC=1;
	public final int ST_MOVE=2;
	public final int ST_MOVE_OK=3;
	public final int ST_LEVEL=4;
	public final int ST_DROP=5;
	public final int ST_CLICK=6;
	public final int ST_MAX=7;
	private int[] musicId = { R.raw.bg_01 };
	private Random mRand;
	public boolean mMusicOn;
	public boolean mSoundOn;
	public boolean mVibrateOn;
	
	public GameSound( boolean bMusicOn, boolean bSoundOn, boolean bVibrateOn){
		mRand = new Random();
		mMusicOn = bMusicOn;
		mSoundOn = bSoundOn;
		mVibrateOn = bVibrateOn;
	}
	public int getSoundResIdByType(int st){
		int sId=0;
		if ( st == ST_MUSIC ){
			sId = musicId[mRand.nextInt(musicId.length)];
		} else if ( st == ST_MOVE ){
			sId = R.raw.move;
		}else if ( st == ST_MOVE_OK ) {
			sId = R.raw.move_ok;
		} else if ( st == ST_LEVEL ) {
			sId = R.raw.nextlevel;
		} else if ( st == ST_DROP ){
			sId = R.raw.drop1;
		} else if ( st == ST_CLICK ){
			sId = R.raw.click;
		} 
		
		return sId;
	}	
}
