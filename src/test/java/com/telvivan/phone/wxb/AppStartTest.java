/*
 * Checks that the launcher intent the package manager reports for the app starts LoginActivity. It
 * then walks the screen's view tree, collecting visible texts, or bracketed hints where a text is
 * empty, and prints them.
 */
package com.telvivan.phone.wxb;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvivan.phone.wxb.ui.account.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the manifest's launcher intent opens the login screen; its texts are printed. */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherIntentShowsLoginScreen() throws Exception {
		// The class to build comes from the manifest's launcher entry, not from a fixed class, so
		// the instanceof check tests what the manifest declares.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity a = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(a instanceof LoginActivity);
		List<String> texts = new ArrayList<>();
		collect(a.getWindow().getDecorView(), texts);
		System.out.println("First screen (" + a.getClass().getSimpleName() + "): " + texts);
		assertTrue(texts.size() > 0);
	}

	private static void collect(View v, List<String> out) {
		// Only shown TextViews and their subclasses count; a hint is used only when the text is
		// empty.
		if (v instanceof TextView && v.isShown()) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) out.add(t.toString());
			else if (h != null && h.length() > 0) out.add("[" + h + "]");
		}
		// Recurses depth-first in child order, so texts appear in layout order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
