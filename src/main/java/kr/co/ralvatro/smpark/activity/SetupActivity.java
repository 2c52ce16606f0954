/*
 * Splash screen that registers the device with the backend before opening MainActivity. Every
 * outcome is funnelled into mHandler messages. onResume either posts a delayed no-network message
 * or starts registerInBackground, whose AsyncTask calls Utils.insertDeviceGCMRegistNumber once,
 * remembered through Preferences, and posts LOADING_END or LOADING_FAIL. LOADING_END starts
 * MainActivity and finishes; every failure message shows a dialog whose OK button finishes the
 * activity. A local broadcast receiver turns GCMIntentService's registered and error broadcasts
 * into GCMINIT messages, and onDestroy unregisters it and clears mHandler.
 */
package kr.co.ralvatro.smpark.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import kr.co.ralvatro.smpark.R;
import kr.co.ralvatro.smpark.common.Preferences;
import kr.co.ralvatro.smpark.utils.DevLog;
import kr.co.ralvatro.smpark.utils.Utils;

/**
 * 
 * definition of activity.
 * 
 */
public class SetupActivity extends Activity {

	private final String TAG = SetupActivity.class.getSimpleName();

	// dynamic message : receive message from push notification.
	public static final String INTENT_ACTION_GCM_REGISTERED = "kr.co.ralvatro.smpark.gcm.registered";
	/**
	 * Shared with GCMIntentService, which sends both actions through LocalBroadcastManager, so
	 * they reach only receivers registered in this process.
	 */
	public static final String INTENT_ACTION_GCM_ERROR = "kr.co.ralvatro.smpark.gcm.error";

	// region - variables.
	private final int HANDLER_MSG_LOADING_END = 0;
	private final int HANDLER_MSG_LOADING_FAIL = 1;
	private final int HANDLER_MSG_GCMINIT_START = 2;
	private final int HANDLER_MSG_GCMINIT_END = 3;
	private final int HANDLER_MSG_GCMINIT_ERROR = 4;
	private final int HANDLER_MSG_LOADING_TIMEOUT = 5;
	private final int HANDLER_MSG_DATA_NOT_CONNECT = 6;

	// handler
	public Handler mHandler;

	// Broadcast
	private BroadcastReceiver mGCMRegisterBroadcastReceiver = null;

	// endregion - variables.

	// region - source of class for core logic.
	// overriding Activity class method.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		initIntentFilterGCM();

		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// check the activity state.
				if (mHandler == null || isFinishing()) {
					// Reached once onDestroy has cleared mHandler or the activity is finishing.
					// Delayed messages still queued, such as the 1500 ms LOADING_END from the
					// AsyncTask, then never start MainActivity from a closed screen.
					return;
				}
				if (msg.what == HANDLER_MSG_LOADING_END) {

					// Drops any queued timeout so it cannot raise the error dialog after
					// navigation has begun.
					mHandler.removeMessages(HANDLER_MSG_LOADING_TIMEOUT);

					startActivity(new Intent(getApplicationContext(),
							MainActivity.class));
					// Finishing removes the splash screen from the back stack, so back from
					// MainActivity does not return here.
					finish();

				} else {
					if (msg.what == HANDLER_MSG_LOADING_FAIL) {
						DevLog.v(TAG, "##### HANDLER_MSG_LOADING_FAIL...");

						createDialogMessage(R.string.alert_not_found_server_msg)
								.show();

					} else if (msg.what == HANDLER_MSG_GCMINIT_END) {

						DevLog.v(TAG, "##### HANDLER_MSG_GCMINIT_END...");

						// A successful GCM registration ends in the same LOADING_END path as the
						// backend registration.
						mHandler.sendEmptyMessage(HANDLER_MSG_LOADING_END);

					} else if (msg.what == HANDLER_MSG_GCMINIT_START) {

						DevLog.v(TAG, "##### HANDLER_MSG_GCMINIT_START...");

						registGCM();

					} else if (msg.what == HANDLER_MSG_GCMINIT_ERROR) {

						DevLog.v(TAG, "##### HANDLER_MSG_GCMINIT_ERROR...");
						createDialogMessage(R.string.alert_not_found_server_msg)
								.show();

					} else if (msg.what == HANDLER_MSG_LOADING_TIMEOUT) {

						DevLog.v(TAG, "##### HANDLER_MSG_LOADING_TIMEOUT...");

						createDialogMessage(R.string.alert_not_found_server_msg)
								.show();

					} else if (msg.what == HANDLER_MSG_DATA_NOT_CONNECT) {

						DevLog.v(TAG, "##### HANDLER_MSG_DATA_NOT_CONNECT...");

						createDialogMessage(R.string.alert_data_not_connected)
								.show();
					}
				}

			}
		}; // mHandler.
	}// onCreate(Bundle)

	// region - core implement.

	@Override
	protected void onResume() {

		super.onResume();

		// This check runs on every resume, not only the first. A later resume with reg info
		// already set just posts LOADING_END again after 1500 ms.
		if (!Utils.isNetworkOn(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.alert_internet_not_connected),
					Toast.LENGTH_SHORT).show();

			// Delayed by one second after the toast; the handler's isFinishing guard drops it if
			// the user has already left.
			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_DATA_NOT_CONNECT, 1000);

		} else {
			registerInBackground();
		}

	}

	@Override
	protected void onDestroy() {
		DevLog.i(TAG, "##### onDestroy");

		if (mGCMRegisterBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(SetupActivity.this)
					.unregisterReceiver(mGCMRegisterBroadcastReceiver);
			mGCMRegisterBroadcastReceiver = null;
		}

		mHandler = null;

		super.onDestroy();
	}

	private void registGCM() {
		String dId = Utils.getRegistrationId(this);

		// Only an id equal to the empty string starts registration. Any other value goes straight
		// to LOADING_END after one second.
		if (("").equals(dId)) {
			DevLog.i(TAG, "##### registGCM : " + dId);
			registerInBackground();
		} else {
			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOADING_END, 1000);
			DevLog.i(TAG, "##### already reg id have");
		}

	}

	private void registerInBackground() {

		// Copying the handler into a final local keeps the background thread from reading the
		// field after onDestroy sets it to null. The handler's own null check then discards the
		// late message.
		final Handler handler = mHandler;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				boolean rValue = false;

				Preferences preference = Preferences
						.getInstance(getApplicationContext());
				String registered = preference.getRegInfo();

				// register the device only once; afterwards go straight on
				if ("".equals(registered)) {
					// Runs on the AsyncTask's worker thread, off the main thread. On a first run,
					// reg info is "" and a true result stores "reg" and posts LOADING_END after
					// 1500 ms; later runs skip this call.
					rValue = Utils
							.insertDeviceGCMRegistNumber(getApplicationContext());

					if (rValue) {
						// Only whether the stored value equals "" matters to this method; the text
						// "reg" itself is never read here.
						preference.setRegInfo("reg");
						DevLog.i(TAG, "##### registerInBackend, success");

						handler.sendEmptyMessageDelayed(
								HANDLER_MSG_LOADING_END, 1500);
					} else {
						DevLog.i(TAG, "##### registerInBackend, failed");

						handler.sendEmptyMessageDelayed(
								HANDLER_MSG_LOADING_FAIL, 1500);
					}

				} else {
					handler.sendEmptyMessageDelayed(HANDLER_MSG_LOADING_END,
							1500);
				}

				// The result is not used, since onPostExecute is not overridden; the outcome
				// travels only through the handler messages posted above.
				return "";
			}

		};
		task.execute(null, null, null);

	}

	private void initIntentFilterGCM() {
		DevLog.i(TAG, "##### initIntentFilterGCM");
		mGCMRegisterBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				DevLog.v(TAG, "##### GCMRegistered , action : " + action);

				// check the activity state.
				if (isFinishing()) {
					DevLog.e(TAG, "##### isFinishing ");
					return;
				}
				// A true "GCMRegister" extra leads through GCMINIT_END to LOADING_END. A false or
				// missing extra defaults to false and posts GCMINIT_ERROR.
				if (INTENT_ACTION_GCM_REGISTERED.equals(action)) {
					boolean register = intent.getBooleanExtra("GCMRegister",
							false);

					if (register) {
						DevLog.i(TAG,
								"##### DeviceID registered to GCM server...");
						mHandler.sendEmptyMessage(HANDLER_MSG_GCMINIT_END);
					} else {

						mHandler.sendEmptyMessage(HANDLER_MSG_GCMINIT_ERROR);
					}

					return;
				} // if () -- GCMRegister
				else if (INTENT_ACTION_GCM_ERROR.equals(action)) {

					mHandler.sendEmptyMessage(HANDLER_MSG_GCMINIT_ERROR);

					DevLog.i(TAG, "##### DeviceID registering OnError...");

				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_ACTION_GCM_REGISTERED);
		intentFilter.addAction(INTENT_ACTION_GCM_ERROR);
		// Uses the same LocalBroadcastManager instance that GCMIntentService sends through, and
		// onDestroy must unregister through it as well.
		LocalBroadcastManager.getInstance(SetupActivity.this)
				.registerReceiver(mGCMRegisterBroadcastReceiver, intentFilter);
	}

	/**
	 * The parameter becomes the dialog message, while the title is always dialog_title. The
	 * dialog's cancelable setting is left at its default, so back can close it without running the
	 * OK listener that finishes the activity.
	 */
	private AlertDialog createDialogMessage(final int titleId) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this);
		dialog.setTitle(R.string.dialog_title);
		dialog.setMessage(titleId);
		dialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		AlertDialog alertDialog = dialog.create();

		return alertDialog;
	}

	// endregion - core implement.
}
