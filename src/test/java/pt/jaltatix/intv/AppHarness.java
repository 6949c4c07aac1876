/*
 * Base class for the Robolectric tests. Each test writes a data file with three accounts and the
 * device list it needs, starts a MediaPortalStub on it and points the app's static Variables URLs
 * at that server, then drives the screens through launch, follow, click and type. Background tasks
 * run inline and the main looper is idled after each click, so by the time a helper returns the
 * app has finished its request and posted its next screen. The server is stopped after every test.
 */
package pt.jaltatix.intv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import mediaportal.MediaPortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the stand-in in stubs/ with the test's own data, and the screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Written as ANDROID_ID before each test and expected back as the saved equipment ID and in
	 * the registration panel.
	 */
	static final String DEVICE_ID = "3f5c8a1e9b2d7046"; // the device's own ID; its Wi-Fi MAC is hidden, as from Android 6
	/**
	 * %s takes the device list given to serve. ana may register and activate one device, rui none,
	 * and demo is flagged as a demo account; only ana's second project is private, with its own
	 * password.
	 */
	static final String DATA = """
			{"accounts": [
			  {"user": "ana", "password": "pw-ana", "maxDevices": 1, "maxActive": 1, "projects": [
			    {"id": "7", "nome": "Montra", "url": "http://player.test/ana/7", "privado": false, "password": "", "tpl": "/montra.png"},
			    {"id": "8", "nome": "Cofre", "url": "http://player.test/ana/8", "privado": true, "password": "segredo", "tpl": "/cofre.png"}]},
			  {"user": "rui", "password": "pw-rui", "maxDevices": 0, "maxActive": 0, "projects": []},
			  {"user": "demo", "password": "demo", "demo": true, "maxDevices": 0, "maxActive": 0, "projects": [
			    {"id": "1", "nome": "Demo 1", "url": "http://player.test/demo/1", "privado": false, "password": "", "tpl": "/d.png"}]}],
			 "devices": [%s]}""";
	/**
	 * Registers this device to ana, so her login goes straight to Projects and saves this
	 * description.
	 */
	static final String ANA_DEVICE = "{\"equipment\": \"" + DEVICE_ID + "\", \"user\": \"ana\", \"description\": \"Sala\"}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	MediaPortalStub stub;

	@Before
	public void runTasksAtOnce() throws Exception {
		// Task background work now runs on the calling thread; what the tasks post to the main
		// thread still waits until the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// the player has a thumbnail for ana's "Montra" only
		Files.createDirectories(folder.getRoot().toPath().resolve("users/ana"));
		// The file goes beside the data.json that serve writes, under ana's folder; Cofre has no
		// such file, so its thumbnail falls back to the logo.
		Files.copy(Paths.get("stubs/users/demo/inverno.png"), folder.getRoot().toPath().resolve("users/ana/montra.png"));
	}

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** Starts the stand-in with the given devices registered, and points the app at it. */
	void serve(String devices) throws Exception {
		// Stops any earlier server, so a test can call serve again to change the devices midway.
		stopStub();
		File data = new File(folder.getRoot(), "data.json");
		Files.write(data.toPath(), String.format(DATA, devices).getBytes(StandardCharsets.UTF_8));
		stub = new MediaPortalStub(data);
		Variables.url_ws = stub.url() + "webservice/";
		Variables.url_intvplayer = stub.url();
	}

	/** The app's start, through the manifest's launcher intent. */
	Home launch() {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup runs create, start and resume, so the screen is in front before the test acts on
		// it.
		return Robolectric.buildActivity(Home.class, start).setup().get();
	}

	/** Runs what the app posted and opens the screen that it started, as the system would. */
	<T extends Activity> T follow(Class<T> screen) {
		Intent next = started();
		// A different next screen fails here rather than in a later cast or lookup.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	Intent started() {
		idle();
		// Null when nothing was started; each call consumes the intent it returns.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static String pref(String key) {
		return Generic.getPreference(key, RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call builds a new Home, so the one returned is the screen that shows this login's
	 * result.
	 */
	Home logIn(String user, String pw) {
		Home home = launch();
		type(home, R.id.uUser, user);
		type(home, R.id.uPw, pw);
		click(home, R.id.uBtn);
		return home;
	}

	Projects signIn() throws Exception {
		serve(ANA_DEVICE);
		logIn("ana", "pw-ana");
		return follow(Projects.class);
	}
}
