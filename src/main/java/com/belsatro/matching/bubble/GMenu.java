/*
 * Shows the game menu: the score and level passed in, three sound check boxes bound to shared
 * preferences, and buttons that start or resume a game or open a web link. onCreate reads the
 * intent extras, loads each check box from the preference named by its tag (default true), and
 * calls GameAd.init before asking whether an ad image should be shown. onClick routes each button
 * by view id; startGame hands control to GameActivity and finishes this activity.
 */
package com.belsatro.matching.bubble;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The launcher, and the menu that GameActivity.doShowMenu opens on a pause or at the end of a
 * game. Each check box writes the sound setting named by its tag.
 */
public class GMenu extends Activity implements View.OnClickListener {
	// this game's own id in the ad list
	private static final int MY_GAME_ID = 1;
	/**
	 * onCreate casts each of these views to CheckBox and uses its tag as a preference key, so each
	 * one needs a String tag in the layout.
	 */
	private static final int[] CHECK_IDS = { R.id.music, R.id.sound, R.id.vibrate };

	/**
	 * Stays false when the activity starts without extras, as it does from the launcher, so Resume
	 * then starts GameActivity to load the saved game.
	 */
	private boolean gamePause = false;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			gamePause = b.getBoolean("gamePause", false);
			((TextView) findViewById(R.id.score)).setText("Score: " + b.getInt("gameScore")
					+ "   Level: " + b.getInt("gameLevel"));
		}
		Log.v("GMenu", "onCreate(): gamePause=" + gamePause);
		settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
		for (int id : CHECK_IDS) {
			CheckBox cb = findViewById(id);
			// A setting that was never written reads as true, so on a first run all three boxes
			// are checked.
			cb.setChecked(settings.getBoolean((String) cb.getTag(), true));
			cb.setOnClickListener(this);
		}
		findViewById(R.id.new_game).setOnClickListener(this);
		findViewById(R.id.resume).setOnClickListener(this);
		findViewById(R.id.more_games).setOnClickListener(this);

		GameAd.init(this, MY_GAME_ID);
		if (GameAd.checkShowGameAd()) {
			ImageView ad = findViewById(R.id.game_ad);
			ad.setImageBitmap(BitmapFactory.decodeFile(GameAd.getGameAdImgFile()));
			ad.setVisibility(View.VISIBLE);
			ad.setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_game:
			startGame(false);
			break;
		case R.id.resume:
			// a paused game is still beneath the menu; otherwise the saved game is loaded
			if (gamePause)
				finish();
			else
				startGame(true);
			break;
		case R.id.game_ad:
			GameAd.updateClickGameId(GameAd.getShowGameId());
			openUrl(GameAd.getShowGameUrl());
			// Once tapped, the ad is hidden for the rest of this menu's life.
			v.setVisibility(View.GONE);
			break;
		case R.id.more_games:
			openUrl(GameAd.getMoreGameUrl());
			break;
		default:
			// Only the check boxes reach this branch, because every other view given this listener
			// has its own case; commit writes at once, so a game started next reads the new value.
			settings.edit().putBoolean((String) v.getTag(), ((CheckBox) v).isChecked()).commit();
		}
	}

	private void startGame(boolean resume) {
		Intent it = new Intent(this, GameActivity.class);
		it.putExtra("gamePause", resume);
		// If a GameActivity is already in the task, CLEAR_TOP closes the activities above it
		// instead of stacking a second game.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	private void openUrl(String url) {
		Log.v("GMenu", "openUrl(): " + url);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
