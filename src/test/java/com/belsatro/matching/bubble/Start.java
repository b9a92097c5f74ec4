package com.belsatro.matching.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the program under Robolectric, its host here (not part of the test run): resolves
 * the launcher activity from the manifest, starts it and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
		String name = c.getPackageManager().resolveActivity(it, 0).activityInfo.name;
		Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), it).setup().get();
		System.out.println(name);
		print(a.getWindow().getDecorView());
	}

	private void print(View v) {
		if (v instanceof CheckBox)
			System.out.println((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText());
		else if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
