/*
 * Runs the game full-screen: it hosts the game view, drives the score bar, and plays sound
 * effects, looping music and vibration according to three toggles read from shared preferences.
 * The game view runs as a Runnable: onResume calls its run() and onPause or exitMain removes it
 * from the view's queue. Back leads through a save dialog to a score-submission dialog, and the
 * Scoreloop observer either exits or shows that dialog again as a retry. The resume state (score,
 * curScore, bonus and an 8x8 board stored as keys body_i_j) shares one preferences file with the
 * settings.
 */
package com.belsatro.matching.bubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.scoreloop.android.coreui.ScoreloopManager;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.util.HashMap;

public class GameActivity extends Activity {

	private GameView gameView;
	private Window window;
	private ProgressBar mBar;
	private ProgressDialog waitDlg = null;

	public GameSound mGameSound;

	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundMap;
	private MediaPlayer mMusicMP;
	private int retCode;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		Log.v("GameActivity", "onCreate().....now");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		gameView = findViewById(R.id.game_view);

		WindowManager win = getWindowManager();
		Display display = win.getDefaultDisplay();
		// set gameViews activity reference (this), so gameView can edit this Activity's UI
		gameView.setParent(this);
		// Set the width and height globally
		gameView.setScreen(display.getWidth(), display.getHeight());
		// The game resumes only when the intent extras carry gamePause=true. Missing extras or
		// false start a new game.
		boolean isNewGame = true;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			boolean gamePause = b.getBoolean("gamePause", false);
			if (gamePause)
				isNewGame = false;
		}
		gameView.init(isNewGame);

		// setup progress bar
		mBar = findViewById(R.id.scorebar);
		mBar.setMax(100);
		// This must follow init, because updateBar reads curScore and getCurLevelScore from the
		// view.
		updateBar();

		// The constructor flags are replaced right away by the stored settings, and each setting
		// defaults to true when it is unset.
		mGameSound = new GameSound(false, true, true);
		// Load Settings
		SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME,
				MODE_PRIVATE);
		mGameSound.mMusicOn = settings.getBoolean("isMusic", true);
		mGameSound.mSoundOn = settings.getBoolean("isSound", true);
		mGameSound.mVibrateOn = settings.getBoolean("isVibrate", true);
		// Set sound resource.
		initSP();
		playMusic();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// ++ Stop the game loop
		gameView.removeCallbacks(gameView);
		pauseMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.run();
		resumeMusic();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed and replaced by the save dialog, Menu by the pause menu. All other
		// keys get the default handling.
		boolean isSuper = true;
		switch (keyCode) {
		// Back does not finish the activity here. It exits only through the dialog chain that ends
		// in exitMain.
		case KeyEvent.KEYCODE_BACK:
			isSuper = false;
			// we need a way to exit out of the game once the user taps the back button
			showSaveDlg();
			break;
		case KeyEvent.KEYCODE_MENU:
			isSuper = false;
			// mBonus is passed as the menu's gameLevel value.
			doShowMenu(true, gameView.gameScore, gameView.mBonus);
			break;
		}
		if (isSuper) {
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	private void showSaveDlg() {
		// Save writes the resume data and then asks about submitting. Discard goes straight to the
		// submit prompt. Cancel only closes the dialog and the game carries on.
		new AlertDialog.Builder(this)
				.setMessage("Do you want to save game before exit?").setIcon(
						R.drawable.icon).setTitle("Exit Game").setPositiveButton(
						"Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// save the game and submit score
								saveResumeData();
								// update score
								showSubmitScoreDlg(true);
							}
						}).setNeutralButton(
						"Discard",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// discard the game and submit score
								showSubmitScoreDlg(true);
							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// cancel
							}
						}).create().show();
	}

	// ++ Save user data
	protected void savePreferences() {
		SharedPreferences gamePreferences = getSharedPreferences(
				ConstInfo.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		// Only the total score is written here, unlike saveResumeData.
		editor.putInt("score", gameView.gameScore);
		editor.commit();
	}

	// ++ Load user data
	public void loadPreferences() {
		SharedPreferences gamePreferences = getSharedPreferences(
				ConstInfo.PREFS_NAME, MODE_PRIVATE);
	}

	// ++ Load Old Game
	public void loadResumeData() {
		SharedPreferences gamePreferences = getSharedPreferences(
				ConstInfo.PREFS_NAME, MODE_PRIVATE);
		// The defaults are score 0, curScore 0 and bonus 1 when nothing was saved.
		gameView.gameScore = gamePreferences.getInt("score", 0);
		gameView.curScore = gamePreferences.getInt("curScore", 0);
		gameView.mBonus = gamePreferences.getInt("bonus", 1);
		int blockId = 0;
		String key = "";
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				key = "body_" + i + "_" + j;
				blockId = gamePreferences.getInt(key,
						gameView.getRandomBlockId());
				// Valid block ids are 1 to 9. A missing key or a value such as 0 or 10 becomes a
				// random block.
				if (blockId <= 0 || blockId > 9) {
					// invalid id falls back to a random block
					blockId = gameView.getRandomBlockId();
				}
				gameView.body[i][j] = blockId;
			}
		}
	}

	public void saveResumeData() {
		SharedPreferences gamePreferences = getSharedPreferences(
				ConstInfo.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		// When the board is null, nothing is written, not even the scores.
		if (gameView.body != null) {
			editor.putInt("score", gameView.gameScore);
			editor.putInt("curScore", gameView.curScore);
			editor.putInt("bonus", gameView.mBonus);
			String key = "";
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					key = "body_" + i + "_" + j;
					editor.putInt(key, gameView.body[i][j]);
				}
			}
			editor.commit();
		}
	}

	/**
	 * Teardown order is: close the wait dialog, stop and release the music, release the sound
	 * pool, stop the game loop, then finish.
	 */
	public void exitMain() {
		Log.v("Main", "exitMain(): GamePause: show Menu");
		waitDlgClose();
		stopMusic();
		freeSP();
		mMusicMP = null;
		// quit game
		gameView.isRunning = false;
		gameView.removeCallbacks(gameView);
		finish();
	}

	public void finish(){
		super.finish();
		Log.v("GameActivity", "finish()....ok");
	}
	
	private void waitDlgShow(){
		// Any dialog that is already open is dismissed first, so only one wait dialog exists at a
		// time.
		waitDlgClose();
		waitDlg = ProgressDialog.show(this,"","Please wait,Submit Score to Server", true);
		waitDlg.setCancelable(true);
	}
	private void waitDlgClose(){
		if(waitDlg != null && waitDlg.isShowing())
			waitDlg.dismiss();
	}
	private void showSubmitScoreDlg(boolean isFirst){
		final String sTitle = "Leader boards";
	    final int iconId = R.drawable.ic_cup;
	    // isFirst true asks with the current score. false is the retry prompt shown after a failed
	    // submission.
	    final String sMsg = (isFirst?
	    		"Do you want to submit your score (" + gameView.gameScore + ") to the global high scores list?":
	    		"Network error, submit failed, Try again?");
		new AlertDialog.Builder(this)
		.setMessage(sMsg)
		.setTitle(sTitle)
		.setIcon(iconId)
		.setPositiveButton(
				"Submit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						//++Do submit score here
				        waitDlgShow();
				        int gameMode = 0;
				        // Submission uses mode 0. The observer decides what happens next, and the
				        // wait dialog stays up until then.
				        ScoreloopManager.submitScore(
				        		gameView.gameScore,
				        		gameMode,
								new ScoreSubmitObserver());
					}
				}).setNeutralButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// cancel
						GameActivity.this.exitMain();
					}
				}).create().show();
	}
    
	/**
	 * On success the activity exits. On failure the prompt is shown again with isFirst false,
	 * which repeats until a submit succeeds or the user cancels.
	 */
	private class ScoreSubmitObserver implements  RequestControllerObserver {	
	    /** Called when a request succeeded */
	    public void requestControllerDidReceiveResponse(RequestController aRequestController) {
	    	GameActivity.this.exitMain();
	    }
	    
	
	    /** Called when a request failed */
	    public void requestControllerDidFail(RequestController aRequestController, java.lang.Exception anException) {
	    	GameActivity.this.showSubmitScoreDlg(false);
	    }
	}
	
	public void doShowMenu(boolean gamePause,int gameScore,int gameLevel) {
		Log.v("Main",
				"doShowMenu(),gamePause=" + (gamePause ? "TRUE" : "FALSE"));
		// The menu activity receives gamePause, gameScore and gameLevel as extras.
		Intent itMenu = new Intent();
		itMenu.setClass(this, GMenu.class);
		itMenu.putExtra("gamePause", gamePause);
		itMenu.putExtra("gameScore", gameScore);
		itMenu.putExtra("gameLevel", gameLevel);
		Log.v("Main", "doShowMenu(), level=" + Integer.toString(gameLevel)
				+ ", mScore=" + Integer.toString(gameScore));
		startActivity(itMenu);
	}
	
	/**************************************************************************
	 * 
	 * Sounds 1.Music 2.Sound Effect (Play/Pause/Resume/Stop)
	 */
	private void initSP() {
		// The pool allows up to 30 streams at once, on the music stream.
		mSoundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 100);
		mSoundMap = new HashMap<Integer, Integer>();
		// This loads types ST_MOVE through ST_MAX-1 (2 to 6, five effects) and maps each type to
		// its pool sample id. ST_MUSIC is left out because it plays through MediaPlayer.
		for (int i = mGameSound.ST_MOVE; i < mGameSound.ST_MAX; i++) {
			int sId = mSoundPool.load(getBaseContext(),
					mGameSound.getSoundResIdByType(i), 0);
			mSoundMap.put(i, sId);
		}
	}

	public void playSP(int st) {
		// The accepted range matches the loaded range, and effects are muted when mSoundOn is
		// false.
		if (st < mGameSound.ST_MOVE || st >= mGameSound.ST_MAX || !mGameSound.mSoundOn)
			return;
		int sId = mSoundMap.get(st);
		float leftVolume = 1;
		float rightVolume = 1;
		int priority = 0;
		int loop = 0;
		float rate = 1.0f;
		// Each effect plays at full volume on both channels, once, at normal rate.
		mSoundPool.play(sId, leftVolume, rightVolume, priority, loop, rate);
	}

	private void freeSP() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mSoundMap != null) {
			mSoundMap.clear();
			mSoundMap = null;
		}
	}

	public void playMusic() {
		if (!mGameSound.mMusicOn)
			return;
		// The previous player is released first, so at most one music player exists.
		stopMusic();
		mMusicMP = MediaPlayer.create(this, mGameSound.getSoundResIdByType(mGameSound.ST_MUSIC));
		if (mMusicMP != null) {
			mMusicMP.setLooping(true);
			mMusicMP.start();
		}
	}

	private void pauseMusic() {
		// Only a player that is currently playing is paused, and onResume restarts it through
		// resumeMusic.
		if (mMusicMP != null && mMusicMP.isPlaying())
			mMusicMP.pause();
	}

	private void resumeMusic() {
		if (mMusicMP != null && !mMusicMP.isPlaying())
			mMusicMP.start();
	}

	private void stopMusic() {
		if (mMusicMP != null) {
			if (mMusicMP.isPlaying())
				mMusicMP.stop();
			// Setting the player to null after release makes pauseMusic and resumeMusic skip it.
			mMusicMP.release();
			mMusicMP = null;
		}
	}

	// ++ Vibrate
	public void playVibrate() {
		if (!mGameSound.mVibrateOn)
			return;
		// Get instance of Vibrator from current Context
		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern alternates off and on in milliseconds: wait 10, vibrate 30, wait 20,
			// vibrate 10.
			long[] pattern = { 10, 30, 20, 10 };
			// The '-1' in the end says to vibrate only once, '0' says repeat
			// forever
			v.vibrate(pattern, -1);
		} catch (Exception ex) {
			//
		}
	}

	private void mySleep(long dt) {
		try {
			Thread.sleep(dt);
		} catch (Exception ex) {
		}
	}

	public void updateBar() {
		// This shows level progress as a percentage. For example, curScore 150 with a level target
		// of 300 gives 100*150/300 = 50.
		mBar.setProgress((int) (100.0f * gameView.curScore / gameView.getCurLevelScore()));
	}
	
}
