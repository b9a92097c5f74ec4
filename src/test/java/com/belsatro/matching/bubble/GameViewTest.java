/*
 * Robolectric tests of GameView's rules: a new board, a swap that clears a row and then a chain, a
 * swap that is undone, a level-up, and the end of a game. game() starts GameActivity with a
 * playable music source and records the MediaPlayer it creates. The tests then replace body with a
 * fixed board, tap two cells through move(), and let frames() run the frame loop until the board
 * settles before they check it. music is static and read by the other test classes as well.
 */
package com.belsatro.matching.bubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	static MediaPlayer music;

	/** Starts GameActivity as GMenu does, with its music playable; music is the player it made. */
	static ActivityController<GameActivity> game(boolean gamePause) {
		// Registers the bg_01 resource as 1000 ms long with no preparation delay, so the player
		// can prepare and start instead of failing on an unknown source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.belsatro.matching.bubble/" + R.raw.bg_01),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Reset first, so a game that creates no player leaves music null.
		music = null;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gamePause", gamePause);
		return Robolectric.buildActivity(GameActivity.class, it).setup();
	}

	static GameView view(GameActivity a) {
		return a.findViewById(R.id.game_view);
	}

	static SoundPool soundPool(GameActivity a) {
		// mSoundPool is private to GameActivity, so it is read by reflection.
		return ReflectionHelpers.getField(a, "mSoundPool");
	}

	/** 2x2 tiles of four ids: no line and no move. */
	static int[][] tile() {
		int[][] b = new int[8][8];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				b[i][j] = (i % 2) * 2 + j % 2 + 1;
		return b;
	}

	/**
	 * Swapping (2,2) and (3,2) lines up row 2, columns 0-2; the fall then lines up row 2, columns
	 * 1-3. Swapping (2,6) and (2,7) lines up column 7, rows 0-2.
	 */
	static int[][] board() {
		int[][] b = tile();
		b[1][1] = b[1][2] = b[2][3] = 6;
		b[2][0] = b[2][1] = b[3][2] = 5;
		b[0][7] = b[1][7] = b[2][6] = 5;
		return b;
	}

	/** Taps two blocks, then lets the board settle. */
	static void move(GameActivity a, int r1, int c1, int r2, int c2) {
		Display d = a.getWindowManager().getDefaultDisplay();
		// The cell size is worked out as in GameView.setScreen, min(width, height) / 8, taken from
		// the display; each tap lands at the centre of its cell.
		int cell = Math.min(d.getWidth(), d.getHeight()) / 8;
		for (int[] rc : new int[][] { { r1, c1 }, { r2, c2 } })
			view(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rc[1] * cell + cell / 2, rc[0] * cell + cell / 2, 0));
		frames();
	}

	static void frames() {
		// 2 s of main-looper time covers about 20 of GameView's 100 ms frames, enough for the
		// swap, the clears, the falls and any undo to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static void assertValidBoard(GameView v) {
		for (int[] row : v.body)
			for (int id : row)
				assertTrue(id >= 1 && id <= 9);
	}

	@Test
	public void newGame() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		assertValidBoard(v);
		assertEquals(0, v.gameScore);
		assertEquals(1, v.mBonus);
		// A new game has no score yet, so the score bar shows 0.
		assertEquals(0, ((ProgressBar) a.findViewById(R.id.scorebar)).getProgress());
		assertTrue(music.isPlaying());
	}

	@Test
	public void moveClearsRowAndChain() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		v.body = board();
		move(a, 2, 2, 3, 2);
		// three blocks by the swap, three more by the fall
		assertTrue(v.gameScore >= 60);
		assertTrue(((ProgressBar) a.findViewById(R.id.scorebar)).getProgress() > 0);
		assertValidBoard(v);
		for (int res : new int[] { R.raw.click, R.raw.move, R.raw.move_ok, R.raw.drop1 })
			assertTrue(shadowOf(soundPool(a)).wasResourcePlayed(res));
		// The vibration pattern that a clear produces.
		assertArrayEquals(new long[] { 10, 30, 20, 10 },
				shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void swapThatLinesNothingIsUndone() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		v.body = board();
		// Row 7 holds 3 and 4 from the tile; swapping them lines up nothing, so the next frame
		// swaps them back and the board equals board() again.
		move(a, 7, 0, 7, 1);
		assertArrayEquals(board(), v.body);
		assertEquals(0, v.gameScore);
	}

	@Test
	public void columnLineLevelsUp() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		v.body = board();
		// getCurLevelScore is 300 × 1 = 300, so curScore starts at 290; the three cleared blocks
		// add 30, which reaches 320 ≥ 300, so mBonus becomes 2 and curScore returns to 0.
		v.curScore = v.getCurLevelScore() - 10;
		move(a, 2, 6, 2, 7);
		assertEquals(2, v.mBonus);
		assertTrue(v.curScore < v.getCurLevelScore());
		assertTrue(shadowOf(soundPool(a)).wasResourcePlayed(R.raw.nextlevel));
	}

	@Test
	public void boardWithNoMoveEndsTheGame() {
		GameActivity a = game(false).get();
		GameView v = view(a);
		// The tile board has no hole, no line and no move, so the first frame's update opens the
		// menu with the score and level and then finishes the game.
		v.body = tile();
		v.gameScore = 70;
		frames();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(GMenu.class.getName(), it.getComponent().getClassName());
		assertFalse(it.getBooleanExtra("gamePause", true));
		assertEquals(70, it.getIntExtra("gameScore", 0));
		// mBonus is still 1 and is passed on as the level.
		assertEquals(1, it.getIntExtra("gameLevel", 0));
		assertTrue(a.isFinishing());
	}
}
