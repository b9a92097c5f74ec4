/*
 * Robolectric tests of GMenu. They check that the launcher resolves to it, that each button starts
 * or finishes the right activity with the right gamePause extra, that its check boxes write the
 * preferences GameActivity reads, and that the ad and the more-games link are fetched from the
 * local AdServer. They borrow helpers from GameViewTest (game, view, music) and GameActivityTest
 * (prefs), so a saved game can be written straight into the shared preferences before the menu is
 * built.
 */
package com.belsatro.matching.bubble;

import static com.belsatro.matching.bubble.GameActivityTest.prefs;
import static com.belsatro.matching.bubble.GameViewTest.game;
import static com.belsatro.matching.bubble.GameViewTest.music;
import static com.belsatro.matching.bubble.GameViewTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class GMenuTest {
	/**
	 * setup() runs create, start and resume, so onCreate has already filled the score text, the
	 * check boxes and the ad when this returns; a null intent carries no extras, as a launch from
	 * the launcher does.
	 */
	private static GMenu menu(Intent it) {
		return Robolectric.buildActivity(GMenu.class, it).setup().get();
	}

	private static String text(GMenu m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTheMenu() {
		// setPackage limits the lookup to this app, so the first assertion checks this app's own
		// launcher entry.
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.belsatro.matching.bubble");
		assertEquals(GMenu.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0).activityInfo.name);
		GMenu m = menu(it);
		assertEquals("New Game", text(m, R.id.new_game));
		assertEquals("Resume", text(m, R.id.resume));
		assertEquals("More Games", text(m, R.id.more_games));
		// The preferences start empty in each test, so all three boxes show the default of true.
		for (int id : new int[] { R.id.music, R.id.sound, R.id.vibrate })
			assertTrue(((CheckBox) m.findViewById(id)).isChecked());
	}

	@Test
	public void newGameStartsAFreshGame() {
		GMenu m = menu(null);
		m.findViewById(R.id.new_game).performClick();
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), it.getComponent().getClassName());
		// The default of true makes the check fail when the extra is missing, not only when it is
		// true.
		assertFalse(it.getBooleanExtra("gamePause", true));
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(m.isFinishing());
	}

	@Test
	public void resumeLoadsTheSavedGame() {
		// Writes the keys a resumed game is loaded from: score, curScore, bonus and one body_i_j
		// key for each of the 64 cells.
		SharedPreferences.Editor e = prefs().edit().putInt("score", 500).putInt("curScore", 20).putInt("bonus", 3);
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				e.putInt("body_" + i + "_" + j, (i + j) % 7 + 1);
		// Cell 0,0 is given 42, outside the ids 1 to 9, and the test then requires only that the
		// loaded cell lies in that range.
		e.putInt("body_0_0", 42).commit();
		GMenu m = menu(null);
		m.findViewById(R.id.resume).performClick();
		Intent it = shadowOf(m).getNextStartedActivity();
		assertTrue(it.getBooleanExtra("gamePause", false));
		// The intent from the menu is passed on unchanged, so GameActivity receives gamePause true
		// just as it would from GMenu.
		GameView v = view(Robolectric.buildActivity(GameActivity.class, it).setup().get());
		assertEquals(500, v.gameScore);
		assertEquals(20, v.curScore);
		assertEquals(3, v.mBonus);
		assertTrue(v.body[0][0] >= 1 && v.body[0][0] <= 9);
		assertEquals(1, v.body[7][7]);
	}

	@Test
	public void pauseMenuResumesTheRunningGame() {
		// A running game; the menu key below makes it start GMenu with the pause flag, its score
		// and its level.
		ActivityController<GameActivity> c = game(false);
		GameActivity a = c.get();
		view(a).gameScore = 120;
		view(a).mBonus = 3;
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertTrue(it.getBooleanExtra("gamePause", false));
		// Pausing here stands for the game going behind the menu; the music is checked again after
		// the resume.
		c.pause();
		GMenu m = menu(it);
		assertEquals("Score: 120   Level: 3", text(m, R.id.score));
		m.findViewById(R.id.resume).performClick();
		assertTrue(m.isFinishing());
		// On a pause menu, Resume only finishes the menu and starts nothing, so the paused game
		// carries on underneath.
		assertNull(shadowOf(m).getNextStartedActivity());
		c.resume();
		assertTrue(view(a).isRunning);
		assertTrue(music.isPlaying());
	}

	@Test
	public void checkBoxesWriteSettingsThatTheGameFollows() {
		GMenu m = menu(null);
		for (int id : new int[] { R.id.music, R.id.sound, R.id.vibrate })
			m.findViewById(id).performClick();
		assertFalse(prefs().getBoolean("isMusic", true));
		assertFalse(prefs().getBoolean("isSound", true));
		assertFalse(prefs().getBoolean("isVibrate", true));
		GameActivity a = game(false).get();
		assertFalse(a.mGameSound.mMusicOn || a.mGameSound.mSoundOn || a.mGameSound.mVibrateOn);
	}

	@Test
	public void adIsFetchedShownAndTapped() throws Exception {
		// Port 0 lets the system pick a free port; HttpURLConnection follows the http.proxyHost
		// and http.proxyPort properties, so the app's ad requests reach this server.
		HttpServer server = AdServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			String moreUrl = "market://search?q=pub:Example+Studio";
			// Building this menu runs GameAd.init; the loop below waits up to 100 tries of 100 ms,
			// 10 s in all, for both the ad and the more-games URL.
			GMenu first = menu(null);
			// GameAd's statics are shared, so a fetch of an earlier menu may finish either part first
			for (int i = 0; i < 100 && !(GameAd.checkShowGameAd() && GameAd.getMoreGameUrl().equals(moreUrl)); i++)
				Thread.sleep(100);
			first.findViewById(R.id.more_games).performClick();
			assertEquals(moreUrl, shadowOf(first).getNextStartedActivity().getDataString());
			// This second menu is built after the fetch, so its onCreate finds an ad and makes the
			// image visible.
			GMenu m = menu(null);
			View ad = m.findViewById(R.id.game_ad);
			assertEquals(View.VISIBLE, ad.getVisibility());
			ad.performClick();
			// id 1 is this game's own, so the next in the list is shown
			assertEquals("market://details?id=com.example.game2", shadowOf(m).getNextStartedActivity().getDataString());
			assertEquals(View.GONE, ad.getVisibility());
			assertFalse(GameAd.checkShowGameAd());
		} finally {
			// Runs even when an assertion fails, so later tests in the same JVM are not sent to a
			// stopped server through the proxy.
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
