/*
 * The start: runs in|TV as its user would, under Robolectric (the Android host here), against the
 * stand-in for the in|TV web service and player in stubs/ (MediaPortalStub, data stubs/sample-data.json).
 * Not part of the test suite. From the project's root:
 *   mvn -q -B test-compile exec:java [-Dexec.args="Obter uUser=loja uPw=loja2026 uBtn"]
 * It launches the manifest's launcher activity and prints the screen, then takes one action at a time from
 * its arguments, then from standard input, and prints the screen after each:
 *   ID=TEXT   types TEXT into the view ID (a seek bar takes the number)
 *   ID        clicks the view, menu item or list row ID (a list row as ID:N)
 *   TEXT      clicks the dialog button with that text (Obter, Não, Sim)
 *   back, up  the back key, the action bar's Up      wait=N   waits N seconds (autoplay)
 */
package pt.jaltatix.intv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaportal.MediaPortalStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A JUnit test class, so Robolectric's runner supplies the Android environment. main runs it
 * through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Activity current;
	private int toasts;

	public static void main(String[] args) {
		// Set before the runner starts, which is when it is read.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// JUnitCore builds Start itself, so the arguments travel in a property. They are joined
		// with newlines and split again in run(), so an argument holding a newline becomes two
		// actions.
		System.setProperty("intv.actions", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Exits 0 only when run() ended without failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MediaPortalStub stub = new MediaPortalStub(new File("stubs/sample-data.json"));
		Variables.url_ws = stub.url() + "webservice/";
		Variables.url_intvplayer = stub.url();
		System.out.println("in|TV web service and player stand-in at " + stub.url());
		// the app's background tasks run as soon as they are started, so that each screen is printed whole
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a device has its own ID (Settings.Secure.ANDROID_ID), which the app sends as it can't read the Wi-Fi MAC
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e0a2c9d41b7f386");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launch);
		// With no arguments the property is "", which splits into one empty action that the loop
		// skips.
		List<String> actions = new ArrayList<>(Arrays.asList(System.getProperty("intv.actions", "").split("\n")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			// Arguments come first, then standard input. End of input, or the last screen closing,
			// ends the run.
			String action = actions.isEmpty() ? in.readLine() : actions.remove(0);
			if (action == null || current == null)
				break;
			if (action.trim().isEmpty())
				continue;
			System.out.println("> " + action);
			act(action.trim());
			settle();
		}
		stub.stop();
	}

	private void open(Intent intent) throws Exception {
		// Only intents naming a component can be opened here.
		current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		settle();
	}

	private void act(String action) throws Exception {
		// Limit 2, so the text after the first "=" may itself contain "=".
		String[] typed = action.split("=", 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean dialogShown = dialog != null && dialog.isShowing();
		// A dialog button whose text matches exactly wins over a view ID, but "back", "up" and
		// "wait" come first.
		Button button = dialogShown && dialog instanceof AlertDialog ? button((AlertDialog) dialog, action) : null;
		if (action.equals("back")) {
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.equals("up")) {
			shadowOf(current).clickMenuItem(android.R.id.home);
		} else if (typed[0].equals("wait")) {
			// Blocks the real thread, so timers that run on real time can fire.
			Thread.sleep(Long.parseLong(typed[1].trim()) * 1000);
		} else if (button != null) {
			button.performClick();
		} else {
			// "ID:N" names row N of a list.
			String[] row = typed[0].split(":");
			int id = id(row[0]);
			View view = null;
			// The shown dialog is searched before the screen, so an ID present in both acts on the
			// dialog.
			if (id != 0 && dialogShown)
				view = dialog.findViewById(id);
			if (id != 0 && view == null)
				view = current.findViewById(id);
			Menu menu = menu();
			// A menu item is used only when no view has that ID.
			if (view == null && menu != null && menu.findItem(id) != null)
				menu.performIdentifierAction(id, 0);
			else if (view instanceof AbsListView)
				((AbsListView) view).performItemClick(null, Integer.parseInt(row[1]), 0);
			else if (typed.length == 2 && view instanceof ProgressBar)
				((ProgressBar) view).setProgress(Integer.parseInt(typed[1]));
			else if (typed.length == 2 && view instanceof TextView)
				((TextView) view).setText(typed[1]);
			else if (view != null)
				view.performClick();
			else
				System.out.println("  (nothing called " + action + " on this screen)");
		}
	}

	/** The options menu that the screen built for its action bar. */
	private Menu menu() {
		// Projects keeps its menu in a static field. Other screens' menus come from the shadow.
		return current instanceof Projects ? Projects.mnuTopMenuActionBar_ : shadowOf(current).getOptionsMenu();
	}

	private Button button(AlertDialog dialog, String text) {
		// Only the positive and negative buttons are matched.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && text.contentEquals(button.getText()))
				return button;
		}
		return null;
	}

	private static int id(String name) throws IllegalAccessException {
		try {
			// An unknown name gives 0, which act treats as "no view".
			return R.id.class.getField(name).getInt(null);
		} catch (NoSuchFieldException e) {
			return 0;
		}
	}

	/** Runs what the app posted, follows the screens it opens and prints what shows. */
	private void settle() throws Exception {
		// Posted work runs first, so the screens it starts are queued before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Screens of this package are opened. Other intents are only printed. open() settles
			// the new screen itself, hence the return.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
				System.out.println("  -> opens " + next.getComponent().getShortClassName());
				open(next);
				return;
			}
			System.out.println("  -> asks the system to open " + next.getData()
					+ (next.getPackage() != null ? " in " + next.getPackage() : ""));
		}
		// A null current ends the loop in run().
		if (current.isFinishing()) {
			System.out.println("  -> " + current.getLocalClassName() + " closes");
			current = null;
			return;
		}
		// The counter keeps each shown toast from being printed again at a later step.
		for (; toasts < ShadowToast.shownToastCount(); toasts++)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== " + current.getLocalClassName() + " | " + current.getTitle());
		Menu menu = menu();
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				System.out.println("  menu [" + name(menu.getItem(i).getItemId()) + "] " + menu.getItem(i).getTitle());
		print(current.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  == dialog");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private void print(View view, String indent) {
		// Hidden views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only positive IDs are named. View.NO_ID is -1.
		String id = view.getId() > 0 ? "[" + name(view.getId()) + "] " : "";
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			// Rows come from the adapter's getView with no view to reuse, so fresh views are
			// printed, not the rows on screen.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + id + "row " + i + (list.isItemChecked(i) ? " (chosen)" : "") + ":");
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text shows the hint in parentheses. A view with neither text nor hint is not
			// printed.
			String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\"" : "(" + text.getHint() + ")";
			String checked = view instanceof android.widget.CheckBox
					? (((android.widget.CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
			if (text.length() > 0 || text.getHint() != null)
				System.out.println(indent + id + view.getClass().getSimpleName() + checked + " " + shown
						+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			Drawable drawable = ((ImageView) view).getDrawable();
			// Resource drawables print their name. Downloaded ones print their size, for example
			// "120x90".
			int res = shadowOf(drawable).getCreatedFromResId();
			System.out.println(indent + id + "image " + (res > 0 ? name(res)
					: drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()));
		} else if (view instanceof ProgressBar) {
			System.out.println(indent + id + (((ProgressBar) view).isIndeterminate() ? "(busy)"
					: "bar " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax()));
		}
	}

	private String name(int res) {
		try {
			return current.getResources().getResourceEntryName(res);
		} catch (RuntimeException e) {
			// An ID with no resource name prints in hex.
			return Integer.toHexString(res);
		}
	}
}
