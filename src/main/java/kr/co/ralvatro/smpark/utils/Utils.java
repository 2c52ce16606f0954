/*
 * Static and instance helpers for an Android app: push registration bookkeeping, reading and
 * normalizing the device phone number, posting it to a server and reading an XML verdict,
 * relative-time strings, connectivity and running-service checks, version and manifest metadata
 * lookups, a date-window check and MD5 hex hashing. The push helpers share state through the
 * Preferences singleton, which holds the registration key together with the app versionCode it was
 * saved under. storeRegistrationId writes both values and getRegistrationId reads them back, so a
 * key is returned only after it was stored under the current versionCode.
 * insertDeviceGCMRegistNumber blocks until the HTTP round trip and parsing finish.
 */
package kr.co.ralvatro.smpark.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kr.co.ralvatro.smpark.common.Preferences;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {

	public static final String TAG = "Utils";
	/**
	 * Joined with PUSH_URL to form the POST target of insertDeviceGCMRegistNumber.
	 */
	public static final String DEFAULT_URL   = "http://www.parking-app.example";
	public static final String PUSH_URL   = "/api/putApi_sm.php";
	
	/**
	 * null 값 제거
	 * 
	 * @param String[] element
	 * @return
	 */
	public String[] removeNull(String[] element) {
		// Keeps the order of the non-null entries; an empty or all-null input yields a zero-length
		// array, and a null array throws NullPointerException in the for-each.
		ArrayList<String> removed = new ArrayList<String>();
		for (String str : element) {
			if (str == null)
				continue;
			removed.add(str);
		}

		return removed.toArray(new String[0]);
	}

	/**
	 * 등록 시간과 현재 시간의 차이를 가장 큰 단위의 문자열(방금 전, N분 전 ... N년 전)로 반환한다.
	 * 
	 * @param tempDate
	 * @return
	 */
	public String formatTimeString(Context con, Date tempDate) {
		long curTime = System.currentTimeMillis();
		long regTime = tempDate.getTime();
		// Whole seconds, truncated; a date in the future gives a negative difference and stays "방금
		// 전".
		long diffTime = (curTime - regTime) / 1000;

		String msg = "방금 전";
		// Each level divides by its unit and moves on only if the result reaches the next unit.
		// Example: 90000 s becomes 1500 min, then 25 h, then 1 day, which is below 30, so the
		// result is "1일 전".
		if (diffTime >= TIME_MAXIMUM.SEC) {
			diffTime /= TIME_MAXIMUM.SEC;
			msg = diffTime + "분 전";
			if (diffTime >= TIME_MAXIMUM.MIN) {
				diffTime /= TIME_MAXIMUM.MIN;
				msg = diffTime + "시간 전";
				if (diffTime >=TIME_MAXIMUM.HOUR) {
					diffTime /= TIME_MAXIMUM.HOUR;
					msg = diffTime + "일 전";
					if (diffTime >= TIME_MAXIMUM.DAY) {
						diffTime /= TIME_MAXIMUM.DAY;
						msg = diffTime + "달 전";
						// Years are not stored back into diffTime, and with 30-day months a year
						// here counts as 360 days.
						if (diffTime >= TIME_MAXIMUM.MONTH) {
							msg = (diffTime / TIME_MAXIMUM.MONTH) + "년 전";
						}
					}
				}
			}
		}

		return msg;
	}

	/**
	 * Thresholds of the cascade, each counted in the unit before it (seconds per minute, minutes
	 * per hour, hours per day, days per month, months per year).
	 */
	private class TIME_MAXIMUM {
		public static final int SEC = 60;
		public static final int MIN = 60;
		public static final int HOUR = 24;
		public static final int DAY = 30;
		public static final int MONTH = 12;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service. <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		Preferences preference = Preferences.getInstance(context);
		int registeredVersion = preference.getVersion();
		int currentVersion = getAppVersion(context);
	    
	    String registrationId = "";
	    // A key saved under another versionCode is treated as missing, so an empty string is
	    // returned and the caller is expected to register again.
	    if (registeredVersion != currentVersion) {
	        DevLog.i(TAG, "#####  App version changed. currentVersion : " + currentVersion);
	        return registrationId;
	    }
	    // 기존 등록키 불러오기
	    registrationId = preference.getPushRegKey();
	    if (registrationId.isEmpty()) {
	        DevLog.i(TAG, "##### Registration not found.");
	        return registrationId;
	    }
	    return registrationId;
	}
	/**
	 * Stores the registration ID and app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		Preferences preference = Preferences.getInstance(context);
		// Saving the versionCode alongside the key is what getRegistrationId compares against.
		int appVersion = getAppVersion(context);
	    DevLog.i(TAG, "##### Saving regId on app version " + appVersion);
	    // 새로운 등록키 저장
	    preference.setPushRegKey(regId);
		preference.setVersion(appVersion);
	}
	
	/**
	 * Returns true only when the server's XML contains the text "Y" inside a setOk element nested
	 * in data; request, I/O or parse failures all return false.
	 */
	public static boolean insertDeviceGCMRegistNumber(Context context) {
		
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = mTelephonyManager.getLine1Number();
		// A missing, empty or "0" number becomes the placeholder "11111"; otherwise every "+82" is
		// replaced by "0", e.g. "+821012345678" becomes "01012345678".
		if(phoneNumber == null || phoneNumber.equals("") || phoneNumber.equals("0")){
			phoneNumber = "11111";
		}
		else if (phoneNumber.startsWith("+82")) {
			phoneNumber = phoneNumber.replace("+82", "0");
		}
		
		if(phoneNumber==null){
			phoneNumber = "000-"+Integer.toString(random4())+"-"+Integer.toString(random4());
		}
		
		
		// A new client is made per call, and the finally block shuts its connection manager down
		// on success and failure alike.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(DEFAULT_URL+PUSH_URL);

		// Sent as a UTF-8 URL-encoded form body with the fields cell and m_idx.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("cell",phoneNumber));
		param.add(new BasicNameValuePair("m_idx","4"));
		
		String resString = null;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
			httppost.setEntity(entity);
			 
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity resEntity = httpResponse.getEntity();
			 
			if(resEntity != null) {
				resString = EntityUtils.toString(resEntity);
				DevLog.i(TAG,"##### resString: "+resString);
			}
		} catch (Exception e) {
			Log.e(TAG,"##### Exception execute");
			e.printStackTrace();
			return false;
		}
		finally {
			if(httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		String setOk = null;
		
		// A response without an entity leaves resString null and ends in false.
		if(resString != null) {
			try {
				// parser로 파싱

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

				// parser 생성
				XmlPullParser parser = factory.newPullParser();

				InputStream in = new ByteArrayInputStream(resString.getBytes("UTF-8"));

				parser.setInput(in, "utf-8");

				int eventType = parser.getEventType();
				String tag = null;
				boolean isDataTag = false;
				boolean bsetOk = false;

				// The two flags track whether the parser is inside data and inside setOk; text is
				// captured only while both are open, and the last such text wins. Example:
				// <data><setOk>Y</setOk></data> leaves setOk as "Y".
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						tag = parser.getName();
						if(tag.equals("data")) {
							isDataTag = true;
						} else if(tag.equals("setOk")) {
							bsetOk = true;
						}
					} else if(eventType == XmlPullParser.TEXT) {
						if(isDataTag) {
							if(bsetOk) {
								setOk = parser.getText();
							}
						}
					} else if(eventType == XmlPullParser.END_TAG) {
						tag = parser.getName();
						if(tag.equals("data")) {
							isDataTag = false;
						} else if(tag.equals("setOk")) {
							bsetOk = false;
						}
					}
					eventType = parser.next();
				}

			} catch (Exception e) {
				Log.e(TAG,"##### Exception xmlparser");
				e.printStackTrace();
				return false;
			}
			
			DevLog.i(TAG,"##### setOk : "+setOk);
			
			// Comparing from the literal side also covers a null setOk, which returns false.
			if("Y".equals(setOk)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 네트워크 연결여부를 판단하여 반환
	 *
	 * @param Context context
	 * @return boolean
	 */
	public static boolean isNetworkOn(Context context) {
		final ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 기기에 없는 네트워크는 null
		final NetworkInfo mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final NetworkInfo wifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// MOBILE Network || WIFI Network 모두 접속 상태가 아니면 false(접속불가) 반환
		if ( 	(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
				(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
			) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 메인 서비스 실행 여부를 판단
	 *
	 * @param Context context
	 * @return boolean
	 */
	public static boolean isMainServiceRunning(Context context) {
		
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service the ActivityManager reports and stops at the first whose
		// class name matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("".equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	/**
	 * Gets the application version code from AndroidManifest.xml
	 *
	 * @param context application's context.
	 */
	public static int getAppVersion(Context context) {
		// Reads the versionCode of this app's own package; the checked exception is rethrown
		// unchecked so callers need no handler.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e.toString());
		}
	}

	/**
	 * SDK 레벨에 해당하는 버전 코드명
	 *
	 * @param versionCode SDK 레벨
	 */
	private String getCurrentOSBuildVersionCode(int versionCode) {
		String codeName = null;
		// Maps an SDK level to a name; any level not listed, including those above 19 other than
		// 10000, gives "UNKNOWN".
		switch (versionCode) {
		case 3:
			codeName = "CUPCAKE";
			break;
		case 4:
			codeName = "DONUT";
			break;
		case 5:
			codeName = "ECLAIR";
			break;
		case 6:
			codeName = "ECLAIR 0 1";
			break;
		case 7:
			codeName = "ECLAIR_MR1";
			break;
		case 8:
			codeName = "FROYO";
			break;
		case 9:
			codeName = "GINGERBREAD";
			break;
		case 10:
			codeName = "GINGERBREAD MR1";
			break;
		case 11:
			codeName = "HONEYCOMB";
			break;
		case 12:
			codeName = "HONEYCOMB MR1";
			break;
		case 13:
			codeName = "HONEYCOMB MR2";
			break;
		case 14:
			codeName = "ICE CREAM SANDWICH";
			break;
		case 15:
			codeName = "ICE CREAM SANDWICH MR1";
			break;
		case 16:
			codeName = "JELLY BEAN";
			break;
		case 17:
			codeName = "JELLY BEAN MR1";
			break;
		case 18:
			codeName = "JELLY BEAN MR2";
			break;
		case 19:
			codeName = "KITKAT";
			break;
		case 10000:
			codeName = "CUR DEVELOPMENT";
			break;
		default:
			codeName = "UNKNOWN";
			break;
		}

		return codeName;
	}

	/**
	 * 문자열 형태의 번호 데이터를 숫자 + '-'의 형태로 변환
	 *
	 * @param phoneNumber
	 * @return
	 */
	private String replaceFormattingPhoneNumber(String phoneNumber) {
		// The whole string must match, so only 10 or 11 digits pass; otherwise null. The greedy
		// middle group takes 4 digits when it can: "01012345678" becomes "010-1234-5678" and
		// "0212345678" becomes "021-234-5678".
		String regEx = "(\\d{3})(\\d{3,4})(\\d{4})";

		if (!Pattern.matches(regEx, phoneNumber))
			return null;
		return phoneNumber.replaceAll(regEx, "$1-$2-$3");
	}

	public static int random4(){
		double rand = Math.random();
		// The product truncates to 0..99, so the result is in 180..279.
		int num = (int)(100*rand)+180;
		return num;
	}
	
	public static String getPhoneNumber(Context context){		
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = mTelephonyManager.getLine1Number();
	
		// Same normalization as in insertDeviceGCMRegistNumber: placeholder "11111" for a missing,
		// empty or "0" number, "0" in place of every "+82".
		if(phoneNumber == null || phoneNumber.equals("") || phoneNumber.equals("0")){
			phoneNumber = "11111";
		}
		else if (phoneNumber.startsWith("+82")) {
			phoneNumber = phoneNumber.replace("+82", "0");
		}
		
		return phoneNumber;
	}
	
	/**
	 * 타겟의 날짜가 사용 기간에 있는지를 판단한다.<p>
	 * start가 '0'일경우 판단을 진행하지 않으며 검사를 통과한다.
	 * 
	 * @param start
	 * @param end
	 * @return boolean
	 */
	public boolean isValidDate(Long start, Long end){

		
		// The formatter only feeds the log line below; the check compares raw milliseconds.
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss a" );
		Long today = (new Date()).getTime();
		
		Log.d("", "Utils isValidDate() "+today+" = "+formatter.format(start) +", "+ formatter.format(end));
		
		boolean isValid = false;
		
		// A start of 0 skips the window check. Otherwise the window is open at both ends: with
		// start 1000 and end 2000, 1500 passes, while exactly 1000 or 2000 fails.
		if(start == 0){
			isValid = true;			
		}
		else {
			if(today > start && today < end){
				isValid = true;
				
				Log.e("", "Utils isValidDate TRUE : "+ (today > start) +" "+(today < end));
			}
			else {
				isValid = false;
			}
		}
		
		return isValid;
		
		
		
	}
	
	/**
	 * AndroidManifest에 지정한 META-DATA 데이터를 가져온다.
	 * 
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public String getMetaValue(Context context, String metaKey){
		// Returns null for null arguments, when the app has no meta-data bundle, when the key is
		// absent, or when its value is not a String, since Bundle.getString returns null in that
		// case.
		if(context == null || metaKey ==null)
			return null;
				
		String value = null;
		ApplicationInfo ai;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		
			Bundle bun = null;
			
			if (ai != null)
				bun = ai.metaData;
			
			if (bun != null)
				value = bun.getString(metaKey);
			
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return value;
	}

	public static String MD5_Hash(String s) {
		MessageDigest m = null;

		try {
			// The digest bytes are read as an unsigned BigInteger, and %032x pads with leading
			// zeros so the hex is always 32 characters; the input is encoded with the platform
			// default charset.
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] bytes = s.getBytes();
		m.update(bytes, 0, bytes.length);
		String hash = String.format("%032x", new BigInteger(1, m.digest()));
		return hash;
	}
}
