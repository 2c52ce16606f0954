/*
 * Hosts the app's WebView and routes launch and notification intents to pages through a Handler.
 * onCreate binds the WebView to SmParkViewClient, asks the launcher for a home-screen shortcut and
 * shows a blocking progress dialog. It then posts one message chosen from the intent: a non-empty
 * data string loads that link, through loadDefaultEvtUrl when the "gcmevent" extra is true, and
 * anything else loads the default page. onNewIntent repeats the same choice for a running
 * instance. pageStart, pageEnd and pageError show and hide that same dialog, and back presses go
 * to WebView history before a two-press exit.
 */
package kr.co.ralvatro.smpark.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import kr.co.ralvatro.smpark.R;
import kr.co.ralvatro.smpark.client.SmParkViewClient;
import kr.co.ralvatro.smpark.utils.DevLog;
import kr.co.ralvatro.smpark.utils.Utils;

/**
 * 
 * definition of activity.
 * 
 */
public class MainActivity extends Activity {
	// #########################################################################
	// region - variables.

	private final String TAG = MainActivity.class.getSimpleName();
	
	// 문자 수신 call number for work
	private final String number = "01000000000";

	/** Main Webview. */
	private WebView mWebView = null;
	/** move to web page. */
	private SmParkViewClient mWebViewClient = null;

	/** handler for UI. */
	private Handler mHandler = null;

	/**
	 * Created and shown in onCreate. onResume dismisses it, and setProgerssbar reuses it for later
	 * page loads.
	 */
	private ProgressDialog mProgressDialog = null;

	private final int HANDLER_MSG_MAIN = 0;
	/**
	 * Used only as a pending-message marker for the two-press exit; its case in the handler does
	 * nothing.
	 */
	private final int HANDLER_MSG_BACK = 1;
	private final int HANDLER_MSG_GCMINIT = 2;
	private final int HANDLER_MSG_LINK = 3;
	private final int HANDLER_MSG_EVT_LINK = 4;
	
	// dynamic message : receive message from push notification.
	public static final String INTENT_ACTION_GCM_MESSAGE = "kr.co.ralvatro.munisa.gcm.registered";
	
	/**
	 * Data string of the last intent seen in onCreate or onNewIntent. The handler reads it when a
	 * link message runs, so it must be assigned before that message is sent.
	 */
	private String mLink = null;

	// endregion - variables.
	// #########################################################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initWebViewAndCtrl();
		addShortCut();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Called after show() so that the custom layout replaces the content the dialog builds
		// when it is first shown.
		mProgressDialog.setContentView(R.layout.progressbar);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				DevLog.i(TAG, "##### MainActivity, message.what : "
						+ message.what);

				switch (message.what) {
				case HANDLER_MSG_BACK:
					// only marks the first back press; see onBackPressed()
					break;
				case HANDLER_MSG_MAIN:

					DevLog.v(TAG, "##### HANDLER_MSG_MAIN WEB VIEW ...");

					mWebViewClient.loadDefaultUrl(0);

					break;

				case HANDLER_MSG_GCMINIT:

					DevLog.v(TAG, "##### HANDLER_MSG_GCMINIT...");

					break;

				case HANDLER_MSG_LINK:

					DevLog.v(TAG, "##### HANDLER_MSG_LINK...");
					mWebViewClient.loadDefaultUrl(mLink);

					break;

				case HANDLER_MSG_EVT_LINK:

					DevLog.v(TAG, "##### HANDLER_MSG_EVT_LINK...");
					mWebViewClient.loadDefaultEvtUrl(mLink);

					break;

				default:
					break;
				}
			}
		}; // mHandler

		// For example, a tap on an event notification carries a link with gcmevent true and ends
		// in loadDefaultEvtUrl(mLink). A launcher start has null data and ends in
		// loadDefaultUrl(0).
		Intent intent = getIntent();
		mLink = intent.getDataString();
		boolean evt = intent.getBooleanExtra("gcmevent", false);
		
		if (!Utils.isNetworkOn(getApplicationContext())) {
			Toast.makeText(MainActivity.this, R.string.data_cancel,
					Toast.LENGTH_SHORT).show();
		}

		if (mLink != null && !"".equals(mLink)) {
			DevLog.v(TAG, "##### link : " + mLink + " , evt : " + evt);
			
			// Loading is posted to the handler rather than called directly, so it runs only after
			// onCreate has returned.
			if (evt) {
				mHandler.sendEmptyMessage(HANDLER_MSG_EVT_LINK);
			} else {
				mHandler.sendEmptyMessage(HANDLER_MSG_LINK);
			}
		} else {
			mHandler.sendEmptyMessage(HANDLER_MSG_MAIN);
		}

	}// onCreate(...)

	@Override
	protected void onNewIntent(Intent intent) {
		DevLog.v(TAG, "##### onNewIntent() ...");

		// getIntent() still returns the original launch intent here, so only this parameter
		// carries the new link; the routing is the same as in onCreate.
		mLink = intent.getDataString();
		boolean evt = intent.getBooleanExtra("gcmevent", false);
		
		if (mLink != null && !"".equals(mLink)) {
			DevLog.v(TAG, "##### link : " + mLink + " , evt : " + evt);
			
			if (evt) {
				mHandler.sendEmptyMessage(HANDLER_MSG_EVT_LINK);
			} else {
				mHandler.sendEmptyMessage(HANDLER_MSG_LINK);
			}
		} else {
			mHandler.sendEmptyMessage(HANDLER_MSG_MAIN);
		}
		
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		DevLog.v(TAG, "##### onResume() ...");

		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}

		if (!Utils.isNetworkOn(getApplicationContext())) {
			Toast.makeText(MainActivity.this, R.string.data_cancel,
					Toast.LENGTH_SHORT).show();
		}

		super.onResume();

	}// onResume()

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}// onKeyDown(int keyCode, KeyEvent event)

	@Override
	public void onBackPressed() {
		// History navigation in the WebView comes first. The exit logic applies only when
		// goBackView returns false or the client has been cleared.
		if (mWebViewClient == null || !mWebViewClient.goBackView()) {
			// The delayed HANDLER_MSG_BACK acts as a two-second timer. A second press while it is
			// still queued leaves the activity; once it has fired, the next press starts over with
			// the toast.
			if (mHandler.hasMessages(HANDLER_MSG_BACK)) {
				super.onBackPressed();
			} else {
				mHandler.sendEmptyMessageDelayed(HANDLER_MSG_BACK, 2000);
				Toast
						.makeText(MainActivity.this, R.string.back_key,
								Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * btn01 reloads the home page. btn02 opens the dialer and btn03 the SMS composer, both
	 * prefilled with number; neither places a call nor sends a message by itself.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn01:
			mWebViewClient.loadHomePage();
			break;
		case R.id.btn02:
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ number));
			startActivity(intent);
			break;
		case R.id.btn03:
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
					.parse("smsto:" + number));

			startActivity(sendIntent);
			break;
		}
	}

	private void addShortCut() {
		// 바로가기를 생성하기위해 브로드케스트로 메시지를 보내야 한다.
		// 이때 필요한 인텐트를 생성해 보겠다.

		// 바로가기를 만들기위해서 런처(MAIN/LAUNCHER)을 가져오는 Intent를
		// Category와 Action을 설정해 주고 , 실제 클래스명은 현재 클래스를 직접 지정해 준다.
		// 그리고 실행모드를 설정해 주어야(setFlags) 한다.
		Intent shotcutIntent = new Intent(Intent.ACTION_MAIN);
		shotcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut targets this activity class directly, with the MAIN action and LAUNCHER
		// category a launcher icon uses.
		shotcutIntent.setClassName(this, getClass().getName());
		// NEW_TASK is needed because the launcher starts the intent from outside any task of this
		// app.
		shotcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 바로가기위해 런처를 가져오는 Intent가 만들어 졌다. 이 것을 바로가기 Intent에 담아 보낼 것이다.
		Intent shotcutIntent_action = new Intent();
		shotcutIntent_action.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				shotcutIntent);
		shotcutIntent_action
				.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getResources().getString(R.string.app_name));
		shotcutIntent_action.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
		// Asks the launcher not to add a second shortcut with the same name. This matters because
		// addShortCut runs on every onCreate.
		shotcutIntent_action.putExtra("duplicate", false);
		shotcutIntent_action
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		sendBroadcast(shotcutIntent_action);
	}

	// #########################################################################
	// region - source of class for option or UI.

	public void setProgerssbar(boolean value) {
		// The null check covers calls after onDestroy has cleared the field. A false value only
		// dismisses when the dialog is actually showing.
		if (mProgressDialog != null) {
			if (value) {
				mProgressDialog.show();
			}

			else {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	private void initWebViewAndCtrl() {

		mWebView = findViewById(R.id.webview01);

		// set properties to webview
		mWebViewClient = new SmParkViewClient(this, mWebView);

	}

	/**
	 * pageStart shows the dialog, and pageEnd and pageError hide it; the WebView, URL and error
	 * arguments are not used.
	 */
	public void pageStart(WebView view, String url) {
		setProgerssbar(true);

	}

	public void pageEnd(WebView view, String url) {
		setProgerssbar(false);

	}

	public void pageError(WebView view, int errorCode, String description,
			String failingUrl) {
		setProgerssbar(false);
	}

	@Override
	protected void onDestroy() {

		mWebView = null;
		mWebViewClient = null;
		mHandler = null;

		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		super.onDestroy();
	}

	/**
	 * Both overloads only log their arguments.
	 */
	public void sendMessage(String arg) {
		DevLog.v(TAG, "sendMessage arg = " + arg);
	}

	public void sendMessage(String arg, int value) {
		DevLog.v(TAG, "sendMessage arg = " + arg + "\tvalue = " + value);
	}

	// endregion - source of class for option or UI.
	// #######################################################################

}// MainActivity
