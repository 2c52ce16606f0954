/*
 * Drives the GCM service end to end under Robolectric. Each test broadcasts a GCM intent through
 * deliver. deliver lets the receiver start the service, runs the service's intent handling on the
 * test thread, then drains the main looper so that any notification, dialog or activity start it
 * posts becomes visible. setUp resets the stored push key and version before every test, so a
 * registration from an earlier test can't carry over. The tests fix which messages become a
 * notification and where tapping it leads. They also check that a registration id reaches
 * BackendServer and is stored before setup moves on, and that a failed registration or a GCM error
 * shows the server-error dialog.
 */
package kr.co.ralvatro.smpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import kr.co.ralvatro.smpark.activity.MainActivity;
import kr.co.ralvatro.smpark.activity.SetupActivity;
import kr.co.ralvatro.smpark.common.Preferences;
import kr.co.ralvatro.smpark.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only the registration test creates a server; the other tests leave this null.
	 */
	private BackendServer backend;

	@Before
	public void setUp() {
		Preferences.getInstance(app).setPushRegKey("");
		Preferences.getInstance(app).setVersion(-1);
	}

	@After
	public void tearDown() {
		// Stopping the server after each test releases loopback port 80, so the next test can bind
		// it again.
		if (backend != null) {
			backend.stop();
		}
	}

	/** Broadcasts a GCM intent as the host does; the manifest's receiver hands it to the service. */
	private void deliver(Intent gcmIntent) {
		// GCM's own broadcasts carry the app's package name as a category, so it is added here to
		// make the intent look like a real one.
		app.sendBroadcast(gcmIntent.addCategory(app.getPackageName()));
		// The broadcast is dispatched on the main looper, so the receiver has not run, and has not
		// called startService, until this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services but never runs them, so the service is built from
		// the recorded intent and handleIntent runs onHandleIntent synchronously.
		// getNextStartedService pops that intent; it is null if the receiver started nothing.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		// A second idle runs whatever the service posted back to the main thread, such as dialogs
		// or activity starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The title selects the kind of message the app treats differently: notice, design or event.
	 * The message text is fixed, and link is what a tap should open.
	 */
	private static Intent message(String title, String link) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title)
				.putExtra("message", "새 글").putExtra("link", link);
	}

	@Test
	public void designAndEventMessagesBecomeNotificationsOpeningTheLink() {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		deliver(message("notice", "/1"));
		deliver(message("design", "/2").putExtra("message_type", "send_error"));
		deliver(message("event", "/3").putExtra("message_type", "deleted_messages"));
		// The notice title and the send_error and deleted_messages types all produce nothing.
		// getMessageType returns those types instead of gcm for the last two, so the count stays
		// 0.
		assertEquals(0, notifications.size());

		deliver(message("design", "/PostView.nhn?logNo=7"));
		Notification notification = notifications.getNotification(GCMIntentService.NOTIFICATION_ID);
		assertEquals("새 글", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("/PostView.nhn?logNo=7", open.getDataString());
		// A design link is passed on as-is in the intent data, without the gcmevent flag.
		assertFalse(open.hasExtra("gcmevent"));

		deliver(message("event", "http://event.example/7"));
		// Both kinds of notification use NOTIFICATION_ID, so the event replaces the design one
		// under the same key.
		open = shadowOf(notifications.getNotification(GCMIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://event.example/7", open.getDataString());
		assertTrue(open.getBooleanExtra("gcmevent", false));
	}

	@Test
	public void registeredIdIsSentToBackendStoredAndSetupGoesOnToMain() throws Exception {
		backend = new BackendServer(80);
		backend.start();
		// SetupActivity exists before delivery, because the test expects a successful registration
		// to lead on from it to MainActivity.
		Robolectric.buildActivity(SetupActivity.class).create();

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7"));

		// BackendServer records only POSTs that carry both cell and m_idx, so a size of 1 means
		// exactly one complete registration arrived.
		assertEquals(1, backend.registrations().size());
		assertEquals("reg-7", Utils.getRegistrationId(app));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedRegistrationAndGcmErrorShowTheErrorDialog() {
		// No server is started in this test, so sending reg-8 finds nothing listening.
		Robolectric.buildActivity(SetupActivity.class).create();

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-8"));
		// The id is expected to stay unstored when the backend could not be reached.
		assertEquals("", Utils.getRegistrationId(app));
		// getShownDialogs counts every dialog shown during this test, so the second failure must
		// raise the count to 2.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// With neither registration_id nor unregistered present, the base service passes this to
		// onError with SERVICE_NOT_AVAILABLE.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_not_found_server_msg), shadowOf(dialog).getMessage().toString());
		// Neither failure may move on to MainActivity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
