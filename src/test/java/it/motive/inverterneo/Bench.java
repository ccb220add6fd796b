package it.motive.inverterneo;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import it.motive.inverterneo.adapter.SectionsPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.Inverter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the app to the stand-in inverter as a user does: the main menu, the device list, the
 * pages and the value editor.
 */
class Bench {

	static MainActivity start(Inverter inverter) {
		// The pager's fragments of an earlier test's activity are not this one's.
		SectionsPagerAdapter.monfragment = SectionsPagerAdapter.cfragment = SectionsPagerAdapter.pfragment = null;
		SectionsPagerAdapter.tfragment = SectionsPagerAdapter.modfragment = null;
		// So are the croutons still queued.
		Crouton.cancelAllCroutons();
		inverter.pair();
		return Robolectric.setupActivity(MainActivity.class);
	}

	static MainActivity connect(Inverter inverter) {
		MainActivity activity = start(inverter);
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	// Lets the polling run for that many seconds.
	static void seconds(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	static void page(MainActivity activity, int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
		seconds(2);
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clicks a row, types text in the editor it opens and confirms; the editor's result goes back
	 * to the activity.
	 */
	static EditValueActivity edit(MainActivity activity, int listId, int position, String text) {
		((ListView) activity.findViewById(listId)).performItemClick(null, position, 0);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		EditValueActivity editor = Robolectric.buildActivity(EditValueActivity.class, started.intent).setup().get();
		((EditText) editor.findViewById(R.id.EV_Value_EditText)).setText(text);
		editor.findViewById(R.id.EV_Confirm_Button).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ShadowLooper.idleMainLooper();
		return editor;
	}

	// Whether a view under root shows the text, as a crouton does.
	static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
		return false;
	}
}
