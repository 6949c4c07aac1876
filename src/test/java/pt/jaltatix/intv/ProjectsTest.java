/*
 * Tests of the Projects screen: the drawer list and its marked project, playing a public or
 * private project in the UC browser, autoplay, the info dialog, refresh, logout and the back key.
 * Most tests enter through signIn with ana's device registered, read the drawer through its
 * adapter models and show a row's marked state as a trailing " *".
 */
package pt.jaltatix.intv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import pt.jaltatix.intv.MenuAdapter.NsMenuItemModel;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 11: the Projects screen. */
public class ProjectsTest extends AppHarness {

	/**
	 * longTimer is static, so a timer left running by one test would fire into the next.
	 */
	@After
	public void stopAutoplay() {
		if (Projects.longTimer != null)
			Projects.longTimer.cancel();
	}

	static ListView drawer(Projects projects) {
		return (ListView) projects.findViewById(R.id.drawer);
	}

	static String row(Projects projects, int position) {
		NsMenuItemModel item = (NsMenuItemModel) drawer(projects).getItemAtPosition(position);
		// A row counts as marked when its icon is ic_template; row 0 is the header.
		return item.title + (item.iconRes == R.drawable.ic_template ? " *" : "");
	}

	static int thumbnail(Projects projects) {
		// getCreatedFromResId gives the resource a drawable was loaded from, so a downloaded
		// thumbnail can be told apart from R.drawable.intv_logo.
		return shadowOf(((ImageView) projects.findViewById(R.id.tpl_view)).getDrawable()).getCreatedFromResId();
	}

	static void back(Projects projects) {
		// A full press, down then up, as the device sends it.
		projects.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		projects.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Draws the frames that take the drawer's animation to its end, as the screen would. */
	static void frames(Projects projects) {
		for (int frame = 0; frame < 3; frame++) {
			// Each of the three rounds lets a second of looper time pass and draws the whole
			// window into an off-screen 480 by 800 bitmap, which steps the drawer's animation on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			projects.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
		idle();
	}

	static void choose(Projects projects, int position) {
		// No row view is passed, and the position doubles as the row id.
		drawer(projects).performItemClick(null, position, position);
		idle();
	}

	@Test
	public void drawerListsTheProjectsWithTheSavedOneMarked() throws Exception {
		Generic.setPreference(Variables.uTpl_pref, "8", RuntimeEnvironment.getApplication());
		Projects projects = signIn();
		// Three rows: the header and ana's two projects; the saved "8" marks Cofre instead of the
		// first project.
		assertEquals(3, drawer(projects).getCount());
		assertEquals("Projetos", row(projects, 0));
		assertEquals("Montra", row(projects, 1));
		assertEquals("Cofre *", row(projects, 2));
	}

	@Test
	public void choosingAProjectMarksSavesItAndShowsItsThumbnailOrTheLogo() throws Exception {
		Projects projects = signIn();
		// With nothing saved the first project is chosen and saved, and Montra's image from the
		// player replaces the logo.
		assertEquals("Montra *", row(projects, 1));
		assertEquals("7", pref(Variables.uTpl_pref));
		assertNotEquals(R.drawable.intv_logo, thumbnail(projects));

		choose(projects, 2);
		assertEquals("Montra", row(projects, 1));
		assertEquals("Cofre *", row(projects, 2));
		assertEquals("8", pref(Variables.uTpl_pref));
		// Cofre's image is not on the player, so the logo shows.
		assertEquals(R.drawable.intv_logo, thumbnail(projects));
		assertEquals(View.VISIBLE, projects.findViewById(R.id.tpl_playview).getVisibility());
	}

	@Test
	public void playOpensTheProjectInTheUcBrowserWhenTheServiceAllows() throws Exception {
		Projects projects = signIn();
		click(projects, R.id.tpl_playview);
		Intent play = started();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("com.UCMobile.intl", play.getPackage());
		assertEquals("http://player.test/ana/7", play.getDataString());

		// A second, active ana device now fills her one active place, so the service refuses play.
		serve(ANA_DEVICE + ", {\"equipment\": \"aa:bb\", \"user\": \"ana\", \"description\": \"Bar\", \"active\": true}");
		click(projects, R.id.tpl_playview);
		assertEquals(Variables.msg_max, ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void aPrivateProjectAsksItsPasswordFirst() throws Exception {
		Projects projects = signIn();
		choose(projects, 2);
		click(projects, R.id.tpl_playview);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog, R.id.dialogEdit, "errada");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		// A wrong password keeps the dialog open with msg_pw and starts nothing.
		assertEquals(projects.getString(R.string.msg_pw), ((TextView) dialog.findViewById(R.id.dialogMsg)).getText().toString());
		assertNull(started());

		type(dialog, R.id.dialogEdit, "segredo");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		// The right one opens the URL with "/" and the password's MD5 appended, and closes the
		// dialog.
		assertEquals("http://player.test/ana/8/" + Generic.md5("segredo"), started().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void autoplayPlaysTheChosenProjectAfterTheSetSeconds() throws Exception {
		Generic.setPreference(Variables.uAuto_pref, "true", RuntimeEnvironment.getApplication());
		Generic.setPreference(Variables.uTimer_pref, "10", RuntimeEnvironment.getApplication());
		signIn();
		// Real seconds pass: at 9 the 10-second autoplay has not fired, at 11 it has.
		Thread.sleep(9000);
		assertNull(started());
		Thread.sleep(2000);
		assertEquals("http://player.test/ana/7", started().getDataString());
	}

	@Test
	public void infoSavesTheDescriptionAndAutoplayThroughTheService() throws Exception {
		Projects projects = signIn();
		shadowOf(projects).clickMenuItem(R.id.btnInfo);
		AlertDialog info = Projects.infoDialog;
		assertEquals("Sala", ((TextView) info.findViewById(R.id.uDesc_txt)).getText().toString());

		type(info, R.id.uDesc_txt, " ");
		// A blank description is refused: the dialog stays open and nothing is saved.
		info.findViewById(R.id.btn_infoequipment).performClick();
		assertTrue(info.isShowing());
		assertEquals("", pref(Variables.uAuto_pref));

		type(info, R.id.uDesc_txt, "Vitrine");
		((CheckBox) info.findViewById(R.id.autoplay)).setChecked(true);
		((SeekBar) info.findViewById(R.id.timerBar)).setProgress(5);
		info.findViewById(R.id.btn_infoequipment).performClick();
		idle();
		assertEquals("Vitrine", stub.description(DEVICE_ID));
		assertEquals("true", pref(Variables.uAuto_pref));
		// Progress 5 on the seek bar is saved as timer "15", and the description reaches the
		// server.
		assertEquals("15", pref(Variables.uTimer_pref));
		assertFalse(info.isShowing());

		shadowOf(projects).clickMenuItem(R.id.btnInfo);
		Projects.infoDialog.findViewById(R.id.btn_cancelequipment).performClick();
		assertFalse(Projects.infoDialog.isShowing());
	}

	@Test
	public void refreshReloadsTheListAndOfflineLeavesItEmpty() throws Exception {
		Projects projects = signIn();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, refresh fails with msg_internet and leaves only the header and a
		// marked "Sem projetos" row.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(projects).clickMenuItem(R.id.btnRefresh);
		idle();
		assertEquals(Variables.msg_internet, ShadowToast.getTextOfLatestToast());
		assertEquals(2, drawer(projects).getCount());
		assertEquals("Sem projetos *", row(projects, 1));

		// Restoring the earlier network info lets refresh bring the full list back.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		shadowOf(projects).clickMenuItem(R.id.btnRefresh);
		idle();
		assertEquals("Cofre", row(projects, 2));

		// With Home's static progress bar cleared, a Projects built with no intent loads the list
		// itself, and Montra is marked again because "7" is still saved.
		Home.pBar_auth = null; // the screen opens alone, as after the app was closed, and loads its list
		projects = Robolectric.buildActivity(Projects.class).setup().get();
		assertEquals("Montra *", row(projects, 1));
	}

	@Test
	public void logoutAsksThenClearsWhatWasNotSaved() throws Exception {
		Projects projects = signIn();
		shadowOf(projects).clickMenuItem(R.id.btnlogout);
		// The negative answer keeps the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(started());

		shadowOf(projects).clickMenuItem(R.id.btnlogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(Home.class);
		assertEquals("", pref(Variables.uUser_pref));
		assertEquals("", pref(Variables.uTpl_pref));
		// Without uSave, logout forgets the user and the chosen project and turns auto-login off.
		assertEquals("false", pref(Variables.uLogin_pref));

		// With uSave set, logout keeps the user and the password.
		Generic.setPreference(Variables.uSave_pref, "true", RuntimeEnvironment.getApplication());
		projects = signIn();
		shadowOf(projects).clickMenuItem(R.id.btnlogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(Home.class);
		assertEquals("ana", pref(Variables.uUser_pref));
		assertEquals("pw-ana", pref(Variables.uPw_pref));
	}

	@Test
	public void demoLogoutAndTheBackKeyGoBackHome() throws Exception {
		serve("");
		click(launch(), R.id.demoBtn);
		Projects projects = follow(Projects.class);
		// Keys other than back are ignored.
		projects.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(projects.isFinishing());
		assertNull(started());
		shadowOf(projects).clickMenuItem(R.id.btnlogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(Home.class);
		// Logout from the demo goes Home and closes Projects.
		assertTrue(projects.isFinishing());

		projects = signIn();
		// The title is cleared so the assert below shows that the drawer toggle set it again.
		projects.getActionBar().setTitle("");
		// The drawer is open after sign-in, so the first back closes it instead of the screen.
		back(projects);
		frames(projects);
		assertFalse(((DrawerLayout) projects.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer(projects)));
		assertEquals("Projetos", projects.getActionBar().getTitle()); // the drawer toggle heard the drawer close
		assertFalse(projects.isFinishing());
		// With the drawer closed, back closes the screen and opens nothing.
		back(projects);
		assertTrue(projects.isFinishing());
		assertNull(started());
	}
}
