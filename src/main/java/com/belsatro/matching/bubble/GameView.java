package com.belsatro.matching.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * The 8x8 board, body[row][column], of block ids 1 to KINDS (0 is an empty cell). Each run() is
 * one frame: empty cells are filled by letting the blocks above fall one row, then lines of three
 * or more are cleared, then a swap that cleared nothing is undone. A tap is taken only when the
 * board has settled.
 */
public class GameView extends View implements Runnable {
	private static final int KINDS = 7;
	private static final int FRAME_MS = 100;
	// one colour for each id 1 to 9, the ids loadResumeData accepts
	private static final int[] COLORS = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
			Color.YELLOW, Color.CYAN, Color.MAGENTA, 0xFFFF8000, Color.WHITE, Color.GRAY };

	public boolean isRunning = false;
	public int gameScore;
	public int curScore;
	public int mBonus = 1;
	public int[][] body = new int[8][8];

	private GameActivity parent;
	private Random mRand = new Random();
	private Paint mPaint = new Paint();
	private int mCell = 40;
	private int selRow = -1;
	private int selCol = -1;
	// the last swap, kept until its line clears or it is undone
	private int[] mSwap = null;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(20);
	}

	public void setParent(GameActivity parent) {
		this.parent = parent;
	}

	public void setScreen(int width, int height) {
		mCell = Math.min(width, height) / 8;
	}

	public void init(boolean isNewGame) {
		gameScore = 0;
		curScore = 0;
		mBonus = 1;
		if (isNewGame) {
			// a board with no line to clear and at least one move
			do {
				for (int i = 0; i < 8; i++)
					for (int j = 0; j < 8; j++)
						body[i][j] = getRandomBlockId();
			} while (findLines() != null || !hasMove());
		} else {
			parent.loadResumeData();
		}
		isRunning = true;
		Log.v("GameView", "init(): isNewGame=" + isNewGame + ", score=" + gameScore);
	}

	public int getRandomBlockId() {
		return mRand.nextInt(KINDS) + 1;
	}

	public int getCurLevelScore() {
		return 300 * mBonus;
	}

	public void run() {
		update();
		invalidate();
		if (isRunning)
			postDelayed(this, FRAME_MS);
	}

	private void update() {
		if (fall()) {
			if (!hasHole())
				parent.playSP(parent.mGameSound.ST_DROP);
			return;
		}
		boolean[][] lines = findLines();
		if (lines != null) {
			mSwap = null;
			clearLines(lines);
			return;
		}
		if (mSwap != null) {
			swap(mSwap[0], mSwap[1], mSwap[2], mSwap[3]);
			mSwap = null;
			return;
		}
		if (!hasMove()) {
			Log.v("GameView", "update(): game over, score=" + gameScore);
			parent.doShowMenu(false, gameScore, mBonus);
			parent.exitMain();
		}
	}

	/** Moves every block above an empty cell down one row; the top row gets new blocks. */
	private boolean fall() {
		boolean moved = false;
		for (int j = 0; j < 8; j++) {
			for (int i = 7; i >= 0; i--) {
				if (body[i][j] != 0)
					continue;
				moved = true;
				if (i > 0) {
					body[i][j] = body[i - 1][j];
					body[i - 1][j] = 0;
				} else {
					body[i][j] = getRandomBlockId();
				}
			}
		}
		return moved;
	}

	private boolean hasHole() {
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				if (body[i][j] == 0)
					return true;
		return false;
	}

	/** Marks each block in a row or column run of three or more; null when there is none. */
	private boolean[][] findLines() {
		boolean[][] mark = new boolean[8][8];
		boolean found = false;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				int id = body[i][j];
				if (j < 6 && id == body[i][j + 1] && id == body[i][j + 2])
					found = mark[i][j] = mark[i][j + 1] = mark[i][j + 2] = true;
				if (i < 6 && id == body[i + 1][j] && id == body[i + 2][j])
					found = mark[i][j] = mark[i + 1][j] = mark[i + 2][j] = true;
			}
		}
		return found ? mark : null;
	}

	private void clearLines(boolean[][] lines) {
		int count = 0;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				if (lines[i][j]) {
					body[i][j] = 0;
					count++;
				}
		gameScore += 10 * count * mBonus;
		curScore += 10 * count * mBonus;
		parent.playSP(parent.mGameSound.ST_MOVE_OK);
		parent.playVibrate();
		if (curScore >= getCurLevelScore()) {
			curScore = 0;
			mBonus++;
			parent.playSP(parent.mGameSound.ST_LEVEL);
			Log.v("GameView", "clearLines(): level up, mBonus=" + mBonus);
		}
		parent.updateBar();
	}

	private void swap(int r1, int c1, int r2, int c2) {
		int id = body[r1][c1];
		body[r1][c1] = body[r2][c2];
		body[r2][c2] = id;
	}

	/** True when some swap of two neighbours lines up three. */
	private boolean hasMove() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				for (int d = 0; d < 2; d++) {
					int r = i + d, c = j + 1 - d;
					if (r > 7 || c > 7)
						continue;
					swap(i, j, r, c);
					boolean ok = findLines() != null;
					swap(i, j, r, c);
					if (ok)
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		int row = (int) event.getY() / mCell;
		int col = (int) event.getX() / mCell;
		if (!isRunning || row > 7 || col > 7 || mSwap != null || hasHole() || findLines() != null)
			return true;
		if (Math.abs(row - selRow) + Math.abs(col - selCol) == 1) {
			swap(row, col, selRow, selCol);
			mSwap = new int[] { row, col, selRow, selCol };
			selRow = selCol = -1;
			parent.playSP(parent.mGameSound.ST_MOVE);
		} else {
			selRow = row;
			selCol = col;
			parent.playSP(parent.mGameSound.ST_CLICK);
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		int r = mCell / 2;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				mPaint.setColor(COLORS[body[i][j]]);
				canvas.drawCircle(j * mCell + r, i * mCell + r, r - 2, mPaint);
			}
		}
		mPaint.setColor(Color.WHITE);
		if (selRow >= 0) {
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(selCol * mCell, selRow * mCell, (selCol + 1) * mCell, (selRow + 1) * mCell, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
		}
		canvas.drawText("Score: " + gameScore + "   Level: " + mBonus, 4, 8 * mCell + 24, mPaint);
	}
}
