/*
 * Tests of Home's start, login, registration and demo paths, the Error screen, and the behaviour
 * with no server or no network. Each test serves the device list it needs, drives Home through the
 * harness helpers and checks text, visibility, saved preferences, toasts and the next started
 * intent.
 */
package pt.jaltatix.intv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5, 12 and 13: Home, the Error screen and the offline paths. */
public class HomeTest extends AppHarness {

	@Test
	public void startKeepsTheDeviceAndAsksForTheUcBrowser() throws Exception {
		Home home = launch();
		assertEquals(DEVICE_ID, pref(Variables.uEquipment_pref));
		// Before any login the app has already saved the device ID and a default description.
		assertEquals("robolectric robolectric", pref(Variables.uEquipmentDesc_pref));

		// The UC browser is not installed here, so Home asks for it; the positive button opens its
		// market page and keeps Home open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.UCMobile.intl", started().getDataString());
		assertFalse(home.isFinishing());

		home = launch();
		// A new Home asks again; the negative button closes it once the main looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void startWithTheUcBrowserAsksNothing() {
		PackageInfo browser = new PackageInfo();
		browser.packageName = "com.UCMobile.intl";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
		launch();
		// With the package installed no dialog is shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loginChecksItsFieldsShowsARefusalAndOpensTheProjects() throws Exception {
		serve(ANA_DEVICE);
		Home home = logIn("ana", "");
		// An empty field shows msg_variables.
		assertEquals(Variables.msg_variables, text(home, R.id.uMsg));

		home = logIn("ana", "errada");
		assertEquals("Utilizador ou senha incorretos", text(home, R.id.uMsg));
		// After a refusal the login button is enabled again for another try.
		assertTrue(home.findViewById(R.id.uBtn).isEnabled());

		logIn("ana", "pw-ana");
		Intent projects = started();
		assertEquals(Projects.class.getName(), projects.getComponent().getClassName());
		// The projects reach Projects as a JSON array string in the uProjects extra, in the
		// account's order.
		assertEquals("Montra", new JSONArray(projects.getStringExtra("uProjects")).getJSONObject(0).getString("nome"));
		assertEquals("Sala", pref(Variables.uEquipmentDesc_pref));
	}

	@Test
	public void savedCredentialsSignInAloneAtTheNextStart() throws Exception {
		serve(ANA_DEVICE);
		Home home = launch();
		CheckBox save = (CheckBox) home.findViewById(R.id.uSave), login = (CheckBox) home.findViewById(R.id.uLogin);
		// Auto-login can only be ticked once saving is ticked, and each box saves its preference
		// as soon as it changes.
		assertFalse(login.isEnabled());
		save.setChecked(true);
		login.setChecked(true);
		assertEquals("true", pref(Variables.uSave_pref));
		assertEquals("true", pref(Variables.uLogin_pref));
		type(home, R.id.uUser, "ana");
		type(home, R.id.uPw, "pw-ana");
		click(home, R.id.uBtn);
		follow(Projects.class);

		home = launch();
		// The second start signs in alone, with the login fields hidden.
		assertEquals(View.GONE, home.findViewById(R.id.uUser).getVisibility());
		follow(Projects.class);

		// The earlier screen's box still writes the preference, so the third start fills in the
		// user but starts nothing.
		login.setChecked(false);
		home = launch();
		assertEquals("ana", text(home, R.id.uUser));
		assertNull(started());
	}

	@Test
	public void anUnreadableAnswerSaysSoAndLetsTheUserTryAgain() throws Exception {
		serve("");
		// Nothing answers at the URL, so the login shows msg_internet as a toast.
		stub.stop(); // the service doesn't answer
		Home home = logIn("ana", "pw-ana");
		assertEquals(Variables.msg_internet, ShadowToast.getTextOfLatestToast());
		assertTrue(home.findViewById(R.id.uBtn).isEnabled());

		serve("");
		home = logIn("ana", "pw-ana");
		stub.stop();
		click(home, R.id.uBtn_register);
		// Toasts add up over the test, so 2 means the failed register added one to the failed
		// login.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(home.findViewById(R.id.uBtn_register).isEnabled());
	}

	@Test
	public void anUnregisteredDeviceIsRegisteredOrRefusedOrCancelled() throws Exception {
		// An empty device list leaves this device unknown, so login opens the registration panel
		// filled with the device ID and default description.
		serve("");
		Home home = logIn("ana", "pw-ana");
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_register).getVisibility());
		assertEquals(DEVICE_ID, text(home, R.id.uMAC));
		assertEquals("robolectric robolectric", text(home, R.id.uDesc));

		click(home, R.id.uBtn_cancel);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_auth).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_register).getVisibility());

		home = logIn("rui", "pw-rui");
		// rui may register no device, so the service refuses.
		click(home, R.id.uBtn_register);
		assertEquals("Número máximo de equipamentos registados alcançado", text(home, R.id.uMsg));

		home = logIn("ana", "pw-ana");
		type(home, R.id.uDesc, "Receção");
		click(home, R.id.uBtn_register);
		follow(Projects.class);
		// The typed description reaches both the server and the preference.
		assertEquals("Receção", stub.description(DEVICE_ID));
		assertEquals("Receção", pref(Variables.uEquipmentDesc_pref));
	}

	@Test
	public void demoListsTheDemoProjectsWithoutInfo() throws Exception {
		serve("");
		click(launch(), R.id.demoBtn);
		follow(Projects.class);
		assertEquals("Demo 1", Projects.uProjects.getJSONObject(0).getString("nome"));
		// Projects keeps the list and its menu in static fields, read here directly; the demo has
		// no info item.
		assertFalse(Projects.mnuTopMenuActionBar_.findItem(R.id.btnInfo).isVisible());
	}

	@Test
	public void errorScreenShowsItsMessageAndRegistersAgain() throws Exception {
		serve("");
		logIn("ana", "pw-ana");
		Generic.setPreference(Variables.uLogin_pref, "true", RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Error.class).putExtra("msg", "Sessão expirada");
		Error error = Robolectric.buildActivity(Error.class, intent).setup().get();
		assertEquals("Sessão expirada", text(error, R.id.uMsg));
		// Opening Error turns auto-login off.
		assertEquals("false", pref(Variables.uLogin_pref));

		click(error, R.id.uBtn);
		follow(Projects.class);
		// Its button registers the device with the default description and opens Projects.
		assertEquals("robolectric robolectric", stub.description(DEVICE_ID));

		assertTrue(shadowOf(error).clickMenuItem(android.R.id.home));
		assertEquals(Home.class.getName(), NavUtils.getParentActivityName(error));
	}

	@Test
	public void aRefusedSessionGoesHomeAndOfflineEveryCallSaysSo() throws Exception {
		Projects projects = signIn();
		// The new server has no devices, so the refresh is refused and the app goes back Home,
		// forgetting the saved password.
		serve(""); // the service no longer knows the device
		shadowOf(projects).clickMenuItem(R.id.btnRefresh);
		Home home = follow(Home.class);
		assertEquals("Equipamento não registado", text(home, R.id.uMsg));
		assertEquals("", pref(Variables.uPw_pref));

		home = logIn("ana", "pw-ana");
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network, register, login and demo each show msg_internet, hence 3 toasts,
		// no progress bar and no screen started.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(home, R.id.uBtn_register);
		logIn("ana", "pw-ana");
		home = launch();
		click(home, R.id.demoBtn);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(Variables.msg_internet, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.findViewById(R.id.pBar_auth).getVisibility());
		assertNull(started());
	}
}
