/*
 * Runs cross-promotion ads through static state only. init loads the last shown and clicked game
 * ids from its own preferences, then work() starts a thread that, after one second, fetches a text
 * list over HTTP, picks the next game id, downloads that game's image to external storage and
 * records the shown id and URL. The list's first line is comma-separated ids, and later lines have
 * the form id#url. checkShowGameAd tells callers whether a downloaded ad is ready and not yet
 * clicked. init must come first, because it sets the preferences that the getters and updaters
 * use.
 */
package com.belsatro.matching.bubble;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.droidlib.net.MyHttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class GameAd {
	private static final String PREF_KEY = "com.droidstudio.gamead.setting";
	private final static String KEY_SHOW_GAME_ID = "showGameId";
	private final static String KEY_SHOW_GAME_URL = "showGameUrl";
	private final static String KEY_CLICK_GAME_ID = "clickGameId";
	private final static String GAME_IMG_URL_HEAD = "http://ads.example/game_ad/";
	private static final String GAME_LIST_URL= GAME_IMG_URL_HEAD + "game_list.txt";
	private static final String GAME_AD_IMG_TEMP_FILE = "_ad.jpg";
	private static final String GAME_AD_IMG_FILENAME = "ad.jpg";
	private static final String GAME_AD_SD_PATH = "/sdcard/droidga/";
	private static final String MORE_GAME_URL = "market://search?q=pub:\"ExampleStudio\"";
	private static final int MORE_GAME_ID = 0;
	private static final int NONE_GAME_ID = -1;

	/**
	 * These mirror the persisted ids, and NONE_GAME_ID (-1) means none. mCurGameId is this game's
	 * own id, which is skipped when choosing an ad.
	 */
	private static int mLastShowGameId;
	private static int mLastClickGameId;
	private static int mCurGameId;

	/**
	 * This is the downloaded list text, and an empty string means it has not been fetched yet.
	 */
	private static String mGameAdList;
	private static String mMoreGameUrl;
	private static SharedPreferences mBaseSettings;

	public static void init(Context c, int curGameId) {
		setBaseContext(c);
		createPath();
		mLastShowGameId = getShowGameId();
		mLastClickGameId = getClickGameId();
		mMoreGameUrl = MORE_GAME_URL;
		mCurGameId = curGameId;
		// Clearing the list makes work() fetch it again.
		mGameAdList = "";
		work();
		Log.v("GameAd","init(): lastShowGameId=" + mLastShowGameId + ",clickId=" + mLastClickGameId);
	}

	public static void setBaseContext(Context c) {
		mBaseSettings = c.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}

	public static String getMoreGameUrl(){
		return mMoreGameUrl;
	}

	public static void work() {
		new Thread() {
			// Override the run(); function to implement our logic.
			@Override
			public void run() {
				try {
					// Wait 1 second then continuing doing the rest.
					sleep(1000);
					if (mGameAdList.equals("")) {
						if (!getGameAdList())
							return;
					}

					// A new ad is fetched only when none has been shown or the shown one was
					// clicked. Otherwise the current ad stays.
					if (mLastShowGameId == NONE_GAME_ID
							|| mLastShowGameId == mLastClickGameId) {
						getAndSetNextGameAd();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private static boolean getGameAdList() {
		MyHttp hc = new MyHttp();
		InputStream in  =  hc.doGet(GAME_LIST_URL, null);
		if(in ==null){
			//fail
			Log.v("GameAd", "work(): in = null");			
			return false;
		}

		int len ;
		try {
			byte[] buf = new byte[512];
			while ((len = in.read(buf)) != -1) {
				// Each read chunk is appended to the shared list text.
				mGameAdList += new String(buf).substring(0, len);
			}			
		} catch (Exception ex) {
			Log.v("GameAd", "work(): exception:" + ex.getMessage());
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The text is cut at the first \r\n, so lines separated by a bare \n are kept and
		// everything from the first CRLF on is dropped.
		mGameAdList = RemoveEnter(mGameAdList);

		Log.v("GameAd", "work():GameAdList=" + mGameAdList);
		// The entry with id 0 becomes the more-games URL, or "" if the list has no such entry.
		mMoreGameUrl = getGameUrlById(MORE_GAME_ID);
		return true;
	}

	private static void getAndSetNextGameAd() {
		int gameId = getNextGameId();
		Log.v("GameAd", "work():gameId=" + gameId);
		if (gameId == NONE_GAME_ID)
			return;
		String gameUrl = getGameUrlById(gameId);
		if (gameUrl.equals(""))
			return;

		String imgFile = getGameImgById(gameId);
		boolean isOk = downloadImage(imgFile);
		if (isOk) {
			updateShowGameId(gameId);
			updateShowGameUrl(gameUrl);
		}
	}

	/**
	 * Entries are lines after the id list: an id, then '#', then a URL that runs to the next newline
	 * or to the end. For example, id 3 in "1,3,\n3#abc\n" gives "abc"; a missing id gives "".
	 */
	private static String getGameUrlById(int gameId) {
		// The leading newline confines the match to entry lines and whole ids, so "\n3#" does not
		// match an entry for 13.
		String findKey = "\n" + Integer.toString(gameId) + "#";
		int start = mGameAdList.indexOf(findKey);
		if (start < 0)
			return "";
		start += findKey.length();
		int end = mGameAdList.indexOf("\n", start);
		// When no newline follows the entry, the URL runs to the end of the text.
		if (end <= 0)
			end = mGameAdList.length();
		String url = mGameAdList.substring(start, end);
		Log.v("GameAd", "getGameUrlById(),gameId=" + gameId + ",url=" + url);
		return url;
	}

	private static String getGameImgById(int gameId) {
		return Integer.toString(gameId) + ".jpg";
	}

	private static int getNextGameId() {
		// The first line is the id list. With no newline, or an empty first line, no id is
		// returned.
		int end = mGameAdList.indexOf("\n");
		if (end <= 0)
			return NONE_GAME_ID;
		String line = mGameAdList.substring(0, end);
		String findKey = "";
		String gameId = Integer.toString(mLastShowGameId);
		int start;
		if (gameId.equals(""))
			start = 0;
		else {
			findKey = gameId + ",";
			// Prefixing "," matches whole ids, and the index found in ","+line equals the id's
			// index in line. For example, with line "1,3,5," and last shown 3, the index is 2 and
			// start becomes 4, which points at "5". If the last id is not found, the search starts
			// at the first id.
			start = ("," + line).indexOf("," + findKey);
			if (start < 0)
				start = 0;
			else
				start += findKey.length();
		}

		// skip the current game's own id
		while (true) {
			end = line.indexOf(",",start );
			Log.v("GameAd","getNextGameId(): start=" + start+", end="+end);
			if (end <= 0){
				gameId="";
				break;
			}
			gameId = line.substring(start , end);
			Log.v("GameAd","getNextGameId(): gameId="+gameId);
			if (gameId.equals(""))
				break;

			// Example: if mCurGameId is 5 in the case above, start moves to 6. No comma follows,
			// so gameId becomes "" and the method returns NONE_GAME_ID. The list does not wrap
			// around.
			if (mCurGameId == Integer.parseInt(gameId)) {
				start=end+1;
				Log.v("GameAd","getNextGameId():mCurGameId="+mCurGameId+",gameId="+gameId);
				Log.v("GameAd","getNextGameId(): set start(end)="+start);
			}
			else
				break;
		}

		int id = NONE_GAME_ID;
		try {
			// An empty or non-numeric id gives NONE_GAME_ID.
			id = Integer.parseInt(gameId);
		} catch (Exception e) {
		}
		return id;
	}

	private static String RemoveEnter(String s) {
		int end = s.indexOf("\r\n");
		if (end < 0)
			end = s.length();
		return s.substring(0, end);
	}

	private static boolean downloadImage(String imgFile) {
		MyHttp hc = new MyHttp();
		String url = GAME_IMG_URL_HEAD + imgFile;
		InputStream in = hc.doGet(url, null);
		if (in == null)
			return false;
		boolean isOk = true;

		FileOutputStream save = null;
		try {
			// Writing to a temporary file first means a failed download leaves the previous ad
			// image in place. It is replaced only after a complete write.
			String fullName = GAME_AD_SD_PATH + GAME_AD_IMG_TEMP_FILE;
			save = new FileOutputStream(fullName); 
			int len;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf)) != -1) {
				Log.v("GameAd","save.write,len="+len);
				save.write(buf, 0, len);
			}
			save.flush();
		} catch (FileNotFoundException e) {
			isOk = false;
			e.printStackTrace();
		} catch (Exception e) {
			isOk = false;
			e.printStackTrace();
		} finally {
			if (save != null) {
				try {
					save.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				save = null;
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(isOk){
			//delete old first
			final String dest =	GAME_AD_SD_PATH + GAME_AD_IMG_FILENAME;
			File df = new File(dest);
			if(df.isFile()){
				df.delete();
			}
			File f = new File(GAME_AD_SD_PATH + GAME_AD_IMG_TEMP_FILE);
			if(f.isFile()){
				f.renameTo(new File(dest));
			}
		}
		return isOk;
	}

	private static void updateShowGameId(int gameId) {
		mLastShowGameId = gameId;
		// The id is persisted so that the next init starts from it.
		mBaseSettings.edit().putInt(KEY_SHOW_GAME_ID, mLastShowGameId).commit();
	}

	private static void updateShowGameUrl(String gameUrl) {
		mBaseSettings.edit().putString(KEY_SHOW_GAME_URL, gameUrl).commit();
	}

	public static String getShowGameUrl() {
		return mBaseSettings.getString(KEY_SHOW_GAME_URL, "");
	}

	public static int getShowGameId() {
		return mBaseSettings.getInt(KEY_SHOW_GAME_ID, NONE_GAME_ID);
	}

	public static String getGameAdImgFile() {
		return GAME_AD_SD_PATH + GAME_AD_IMG_FILENAME;
	}

	public static int getClickGameId() {
		return mBaseSettings.getInt(KEY_CLICK_GAME_ID, NONE_GAME_ID);
	}

	/**
	 * When the recorded click equals the shown id, checkShowGameAd returns false and the next
	 * work() fetches a new ad.
	 */
	public static void updateClickGameId(int gameId) {
		mLastClickGameId = gameId;
		mBaseSettings.edit().putInt(KEY_CLICK_GAME_ID, mLastClickGameId).commit();
	}
	
	private static void createPath(){ 
		File path = new File(GAME_AD_SD_PATH);
		if(! path.exists()){
			path.mkdirs();
	   }
	}

	/**
	 * Every check must pass: a stored id, a stored URL, the image file on disk, and a shown id
	 * that differs from the clicked one.
	 */
	public static boolean checkShowGameAd(){
		if (getShowGameId() == GameAd.NONE_GAME_ID)
		{
			Log.v("GameAd", "checkShowGameAd():getShowGameId() = false");							
			return false;
		}
		if (getShowGameUrl().equals("")){
			Log.v("GameAd", "checkShowGameAd():getShowGameUrl() = false");													
			return false;
		}
		File f = new File(GameAd.getGameAdImgFile());
		if(!f.isFile()){
			Log.v("GameAd", "checkShowGameAd():isFile() = false");															
			return false;					
		}
		
		if (mLastShowGameId == mLastClickGameId) {
			Log.v("GameAd","checkShowGameAd():mLastShowGameId ="+ mLastShowGameId);
			return false;
		}
		Log.v("GameAd","checkShowGameAd() OK!!, mLastShowGameId ="+ mLastShowGameId+ "clickId=" + mLastClickGameId);
		return true;
	}
	
}
