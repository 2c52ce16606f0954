/*
 * Exercises SetupActivity's registration flow, which runs off the main thread. waitFor polls a
 * condition, sleeping in real time so the registration thread can run and advancing the main
 * looper's clock so that whatever it posts, including delayed posts, is delivered. It fails after
 * 200 rounds. setUp clears the stored registration info and tearDown stops the server when a test
 * started one. The tests cover a first launch that posts the phone's details and stores the
 * result, a second launch that skips the server, an unreachable server, no network, and leaving or
 * pausing the loading screen while registration is pending.
 */
package kr.co.ralvatro.smpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import kr.co.ralvatro.smpark.R;
import kr.co.ralvatro.smpark.common.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	@Before
	public void setUp() {
		// An empty registration info makes every test start unregistered; a successful
		// registration is expected to leave reg here.
		Preferences.getInstance(app).setRegInfo("");
	}

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	/** Lets the registration thread run while the main looper's clock goes on. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean ok = false;
		// done is called before each round and its result kept in ok, so the loop ends as soon as
		// it holds. At most 200 rounds give about 5 s of real time and 20 s of looper time.
		for (int i = 0; i < 200 && !(ok = done.call()); i++) {
			Thread.sleep(25);
			// idleFor advances the clock and runs every task due by then, so posts delayed by up
			// to 100 ms per round also fire.
			looper.idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", ok);
	}

	private Intent launch() throws Exception {
		// Launching with the package's launch intent makes setup start the way the launcher would
		// start it.
		Robolectric.buildActivity(SetupActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// getNextStartedActivity pops its intent, so the first non-null result must be kept. The
		// one-element array lets the lambda store it, since a lambda can only capture effectively
		// final locals.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void registersThePhoneOnceThenGoesStraightToMain() throws Exception {
		backend = new BackendServer(80);
		backend.start();

		Intent main = launch();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, backend.registrations().size());
		// 11111 is what getPhoneNumber gives when the telephony service reports no line number, as
		// UtilsTest shows.
		assertEquals("11111", backend.registrations().get(0).get("cell"));
		assertEquals("4", backend.registrations().get(0).get("m_idx"));
		assertEquals("reg", Preferences.getInstance(app).getRegInfo());

		// The second launch finds reg stored, and the count staying 1 shows that setup went
		// straight on without posting again.
		main = launch();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, backend.registrations().size());
	}

	@Test
	public void unreachableServerShowsErrorDialogWhoseOkFinishes() throws Exception {
		// No server is started here, so the registration request finds nothing listening.
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_not_found_server_msg), shadowOf(dialog).getMessage().toString());
		// The OK button must finish setup, start nothing and leave the registration info empty.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", Preferences.getInstance(app).getRegInfo());
	}

	@Test
	public void noNetworkToastsThenShowsDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));

		Robolectric.buildActivity(SetupActivity.class).setup();
		// The toast comes at once, but the dialog is held back until about one second of looper
		// time has passed.
		assertEquals(app.getString(R.string.alert_internet_not_connected), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.alert_data_not_connected), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void leavingTheLoadingScreenStartsNothingAndResumingTwiceStartsMainOnce() {
		// With registration info already stored, setup skips the server, as the first test shows,
		// and only has the move to MainActivity left to do.
		Preferences.getInstance(app).setRegInfo("reg");
		PausedExecutorService registration = new PausedExecutorService();
		// PausedExecutorService holds AsyncTask background work until runAll, so the test decides
		// whether the registration work runs before or after each lifecycle step.
		ShadowPausedAsyncTask.overrideExecutor(registration);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());

		// left before the registration thread runs, and left while its message waits
		Robolectric.buildActivity(SetupActivity.class).setup().pause().stop().destroy();
		registration.runAll();
		// This one's work completes while it is resumed, but its result waits on the paused main
		// looper until after the activity is destroyed.
		ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class).setup();
		registration.runAll();
		left.pause().stop().destroy();
		// Two seconds of looper time let any delayed start fire, so the null that follows shows
		// neither left activity started MainActivity.
		looper.idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Pausing and resuming before the work runs must still start MainActivity exactly once, as
		// the second null shows.
		Robolectric.buildActivity(SetupActivity.class).setup().pause().resume();
		registration.runAll();
		looper.idleFor(Duration.ofSeconds(2));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
