/*
 * Robolectric tests of GameActivity's sound settings, of its pause and resume, and of the back-key
 * dialogs that save the game and submit the score. back() sends the back key; click() presses a
 * button of the newest AlertDialog and then idles the main looper, so whatever the click posts has
 * run before the next check. prefs() opens the preferences file that GMenu writes, and GMenuTest
 * uses it too.
 */
package com.belsatro.matching.bubble;

import static com.belsatro.matching.bubble.GameViewTest.game;
import static com.belsatro.matching.bubble.GameViewTest.music;
import static com.belsatro.matching.bubble.GameViewTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.scoreloop.android.coreui.ScoreloopManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(ConstInfo.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void back(GameActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Clicks a button of the newest dialog. */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void musicFollowsSettingPauseAndResume() {
		ActivityController<GameActivity> c = game(false);
		c.pause();
		assertFalse(music.isPlaying());
		c.resume();
		assertTrue(music.isPlaying());
		prefs().edit().putBoolean("isMusic", false).commit();
		// With music turned off, no MediaPlayer is created, so the create listener set up by
		// game() never assigns music and it stays null.
		game(false);
		assertNull(music);
	}

	@Test
	public void soundAndVibrationFollowSettings() {
		prefs().edit().putBoolean("isSound", false).putBoolean("isVibrate", false).commit();
		GameActivity a = game(false).get();
		a.playSP(a.mGameSound.ST_CLICK);
		a.playVibrate();
		// With isSound false, playing ST_CLICK must leave R.raw.click unplayed; with isVibrate
		// false, no vibration pattern may reach the vibrator.
		assertFalse(shadowOf(GameViewTest.soundPool(a)).wasResourcePlayed(R.raw.click));
		assertNull(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void saveThenSubmit() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		v.gameScore = 150;
		v.curScore = 40;
		v.mBonus = 2;
		// Back opens a dialog whose positive button saves the game; the next dialog's message
		// shows the score in parentheses, and its positive button submits.
		back(a);
		click(DialogInterface.BUTTON_POSITIVE);
		SharedPreferences p = prefs();
		assertEquals(150, p.getInt("score", 0));
		assertEquals(40, p.getInt("curScore", 0));
		assertEquals(2, p.getInt("bonus", 0));
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				assertEquals(v.body[i][j], p.getInt("body_" + i + "_" + j, 0));
		assertTrue(message().toString().contains("(150)"));
		// scores is static and kept across tests, so it is emptied right before the submit checked
		// below.
		ScoreloopManager.scores.clear();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(150), ScoreloopManager.scores);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelPlaysOnDiscardAndFailedSubmit() {
		GameActivity a = game(false).get();
		back(a);
		// Negative on the first dialog leaves the game running; the newest dialog is still the one
		// titled Exit Game.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Exit Game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(a.isFinishing());
		back(a);
		// Neutral goes on without saving, so no curScore key is written.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(prefs().contains("curScore"));
		// setFailure makes the next submit report this exception; the finally block clears it even
		// if the click throws, so later tests submit normally.
		ScoreloopManager.setFailure(new IOException("no network"));
		try {
			click(DialogInterface.BUTTON_POSITIVE);
		} finally {
			ScoreloopManager.setFailure(null);
		}
		assertEquals("Network error, submit failed, Try again?", message());
		assertFalse(a.isFinishing());
		// Neutral on the retry dialog gives up and finishes the activity.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}
}
