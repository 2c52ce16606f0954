/*
 * Tests the WebViewClient and WebChromeClient that MainActivity installs on its WebView, and the
 * JavaScript bridge it registers under androidjs. setUp builds MainActivity and keeps its WebView.
 * open passes a URL to shouldOverrideUrlLoading, requires the URL to be reported as handled, and
 * pops the activity started, if any. The tests cover which link schemes leave the WebView, how
 * intent: links fall back to the market, how page alerts, confirms and geolocation prompts are
 * answered, and that processHTML writes its HTML to a file on external storage.
 */
package kr.co.ralvatro.smpark.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Build;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.ralvatro.smpark.R;
import kr.co.ralvatro.smpark.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmParkViewClientTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private WebView web;

	@Before
	public void setUp() {
		web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webview01);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent open(String url) {
		// Every URL, even one loaded in place, must be reported as handled; that is why the http
		// link at the end still passes this assertion.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void linksGoToDialerMailAppOrMarketElseLoadInPlace() {
		Intent call = open("tel:0212345678");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0212345678", call.getDataString());

		Intent mail = open("mailto:owner@blog.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:owner@blog.example", mail.getDataString());

		String appLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
		// No activity resolves for the link's package yet, so the client is expected to open the
		// package's market details page instead.
		Intent market = open(appLink);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.scanner", market.getDataString());

		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.scanner";
		launcher.activityInfo.name = "com.example.scanner.Main";
		// Registering a launcher activity for the package makes the same link count as installed,
		// so it should now open the app itself.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.scanner"), launcher);
		Intent scanner = open(appLink);
		assertEquals("com.example.scanner", scanner.getPackage());
		assertEquals("zxing://scan/", scanner.getDataString());
		assertTrue(scanner.hasCategory(Intent.CATEGORY_BROWSABLE));

		// An ordinary http link starts nothing and loads in the WebView instead.
		assertEquals(null, open("http://blog.example/blog_owner/3"));
		assertEquals("http://blog.example/blog_owner/3", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageAlertsToastConfirmsAndGeolocationAsk() {
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final Boolean[] answer = new Boolean[1];
		// The receiver records whether each JsResult was confirmed, so every answer can be
		// checked.
		JsResult.ResultReceiver receiver = result -> answer[0] = result.getResult();

		assertTrue(chrome.onJsAlert(web, "", "저장되었습니다", new JsResult(receiver)));
		assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
		// An alert is shown as a toast and confirmed at once, without a dialog.
		assertEquals(true, answer[0]);

		// answer is reset so that the true read later can only come from the dialog's button.
		answer[0] = null;
		assertTrue(chrome.onJsConfirm(web, "", "삭제할까요?", new JsResult(receiver)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("삭제할까요?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog passes button clicks on through a handler message, so the looper must run
		// before the result is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, answer[0]);

		JsResult declined = new JsResult(receiver);
		chrome.onJsConfirm(web, "", "삭제할까요?", declined);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button cancels the JsResult rather than confirming it.
		assertTrue(shadowOf(declined).wasCancelled());

		final Boolean[] granted = new Boolean[1];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted[0] = allow;
		chrome.onGeolocationPermissionsShowPrompt("http://blog.example", callback);
		// The callback is not invoked until one of the dialog's buttons is clicked.
		assertNull(granted[0]);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, granted[0]);

		// The same callback is reused here, so false after the negative button overwrites the
		// earlier true.
		chrome.onGeolocationPermissionsShowPrompt("http://other.example", callback);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, granted[0]);
	}

	@Test
	public void bridgeProcessHtmlWritesAPageFile() throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("androidjs");
		Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
		// from API 17 on, the WebView hands page script only the methods marked @JavascriptInterface
		assertTrue(app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1);
		assertTrue(processHtml.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets the reflective call go through even when the bridge's class is not
		// public.
		processHtml.setAccessible(true);
		processHtml.invoke(bridge, "<p>주차</p>");

		File page = new File(Environment.getExternalStorageDirectory(), "aa1.html");
		// processHTML's write is not awaited by the call, so this polls up to 200 × 25 ms for
		// content. length is also 0 while the file does not exist.
		for (int i = 0; i < 200 && page.length() == 0; i++) {
			Thread.sleep(25);
		}
		// The file must hold exactly the HTML that was passed in, with its Korean text read back
		// as UTF-8.
		assertEquals("<p>주차</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
	}
}
