/*
 * Checks MainActivity under Robolectric. start builds the activity through every lifecycle step up
 * to resume and then drains the main looper. Each test then reads the WebView's shadow, drives its
 * WebViewClient by hand, clicks the buttons or presses back. The assertions fix the first page
 * loaded, how a link pushed in the start or new intent becomes a URL, the dial and SMS intents,
 * the back-key sequence with its two-press exit, and the launcher-shortcut broadcast sent on
 * creation. Tests that need the device offline set the network state through the
 * ConnectivityManager shadow before start.
 */
package kr.co.ralvatro.smpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import kr.co.ralvatro.smpark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * BLOG is the first page loaded and the base that relative pushed links are appended to; HOME
	 * is what btn01 loads.
	 */
	static final String BLOG = "http://blog.example/blog_owner";
	static final String HOME = "http://www.homepage.example/mobile/index.php";

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<MainActivity> start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Idling runs work that the activity posts during its lifecycle, so the initial load and
		// any toast are in place before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private WebView webView(ActivityController<MainActivity> controller) {
		return controller.get().findViewById(R.id.webview01);
	}

	@Test
	public void loadsTheBlogAndShowsProgressWhileAPageLoads() {
		WebView web = webView(start(null));
		assertEquals(BLOG, shadowOf(web).getLastLoadedUrl());
		// ShadowToast gives null when no toast was shown, so this proves an online start shows
		// none.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// The test relies on the progress dialog being the latest dialog created during setup,
		// still hidden.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, BLOG, null);
		assertTrue(progress.isShowing());
		client.onPageFinished(web, BLOG);
		assertFalse(progress.isShowing());
		client.onPageStarted(web, BLOG, null);
		// A load that fails must also hide the progress dialog, not only one that finishes.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", BLOG);
		assertFalse(progress.isShowing());
	}

	@Test
	public void offlineStartToastsDataCancel() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network is marked DISCONNECTED; starting on it is expected to toast
		// data_cancel.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		start(null);
		assertEquals(app.getString(R.string.data_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushedLinksOpenUnderTheBlogOrAsEventPages() {
		ActivityController<MainActivity> controller = start(
				new Intent(app, MainActivity.class).setData(Uri.parse("/PostView.nhn?logNo=7")));
		// A relative link in the intent data is appended to BLOG, so /PostView.nhn?logNo=7 becomes
		// BLOG/PostView.nhn?logNo=7.
		assertEquals(BLOG + "/PostView.nhn?logNo=7", shadowOf(webView(controller)).getLastLoadedUrl());

		// newIntent delivers onNewIntent to the running activity. With gcmevent set, the absolute
		// event URL is expected to load as given, with no BLOG prefix.
		controller.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse("http://event.example/7"))
				.putExtra("gcmevent", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://event.example/7", shadowOf(webView(controller)).getLastLoadedUrl());
	}

	@Test
	public void buttonsLoadHomeDialAndTextTheNumber() {
		ActivityController<MainActivity> controller = start(null);
		MainActivity activity = controller.get();

		activity.findViewById(R.id.btn01).performClick();
		assertEquals(HOME, shadowOf(webView(controller)).getLastLoadedUrl());

		activity.findViewById(R.id.btn02).performClick();
		// getNextStartedActivity pops started intents in order, so each click's intent is read
		// right after that click.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01000000000", dial.getDataString());

		activity.findViewById(R.id.btn03).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:01000000000", sms.getDataString());
	}

	@Test
	public void backGoesBackInPagesThenHomeToBlogThenAsksTwiceToLeave() {
		ActivityController<MainActivity> controller = start(null);
		MainActivity activity = controller.get();
		WebView web = webView(controller);

		// A link under BLOG loads in place, which puts the WebView on a page other than BLOG.
		// setCanGoBack then makes back use the page history, counted by getGoBackInvocations.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BLOG + "/2");
		shadowOf(web).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);

		// On HOME with no history, back is expected to return to BLOG without a toast.
		activity.findViewById(R.id.btn01).performClick();
		activity.onBackPressed();
		assertEquals(BLOG, shadowOf(web).getLastLoadedUrl());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		// On BLOG the first back press only warns with the back_key toast.
		assertEquals(app.getString(R.string.back_key), ShadowToast.getTextOfLatestToast());
		// Moving the clock 2.1 s lets that first press expire. The next press counts as a first
		// press again and doesn't finish; only the press after it, with no time passing, finishes
		// the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void creatingMainAsksTheLauncherForAShortcut() {
		start(null);
		Intent shortcut = null;
		// Keeps the last INSTALL_SHORTCUT broadcast among everything sent during start. If none
		// was sent, shortcut stays null and the next line throws.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
				shortcut = broadcast;
			}
		}
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's launch intent must be a launcher MAIN intent for MainActivity, as a
		// home-screen icon would send.
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}
}
