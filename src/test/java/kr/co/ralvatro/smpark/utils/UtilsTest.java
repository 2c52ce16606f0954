/*
 * Unit-tests Utils's helpers under Robolectric. They cover the registration id kept per app
 * version, the phone number read from the telephony service, the date-window check, Korean
 * relative time strings, MD5 hex, null removal, the meta-data lookup and network detection.
 * Package info, telephony and connectivity are set through Robolectric shadows before the calls
 * that read them.
 */
package kr.co.ralvatro.smpark.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * The 1000L literal makes every product here long, so 400 * DAY, about 3.5e10 ms, can't
	 * overflow int arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Utils utils = new Utils();

	@Test
	public void storedRegistrationIdHoldsOnlyForItsAppVersion() {
		Utils.storeRegistrationId(app, "reg-13");
		assertEquals("reg-13", Utils.getRegistrationId(app));

		// Raising the package's versionCode to 2 makes the id stored under the earlier version
		// read back as empty.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals(2, Utils.getAppVersion(app));
		assertEquals("", Utils.getRegistrationId(app));
	}

	@Test
	public void phoneNumberTurnsKoreanPrefixToZeroAndNoneTo11111() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no line number set, the fallback 11111 is expected.
		assertEquals("11111", Utils.getPhoneNumber(app));
		shadowOf(telephony).setLine1Number("+821012345678");
		// The +82 prefix is replaced by 0, so +821012345678 becomes 01012345678; a number already
		// starting with 0 is kept.
		assertEquals("01012345678", Utils.getPhoneNumber(app));
		shadowOf(telephony).setLine1Number("01099998888");
		assertEquals("01099998888", Utils.getPhoneNumber(app));
	}

	@Test
	public void validDateIsInsideTheWindowOrStartZero() {
		long now = new Date().getTime();
		assertTrue(utils.isValidDate(now - DAY, now + DAY));
		assertFalse(utils.isValidDate(now - 2 * DAY, now - DAY));
		assertFalse(utils.isValidDate(now + DAY, now + 2 * DAY));
		// A start of 0 passes even when the end has already gone by.
		assertTrue(utils.isValidDate(0L, now - DAY));
	}

	@Test
	public void timeStringNamesTheLargestUnitReached() {
		long now = System.currentTimeMillis();
		assertEquals("방금 전", utils.formatTimeString(app, new Date(now - 30 * 1000L)));
		assertEquals("5분 전", utils.formatTimeString(app, new Date(now - 5 * MINUTE)));
		// Only whole units count: 185 minutes is 3 h 5 min, which gives 3 hours.
		assertEquals("3시간 전", utils.formatTimeString(app, new Date(now - 185 * MINUTE)));
		assertEquals("2일 전", utils.formatTimeString(app, new Date(now - 2 * DAY)));
		assertEquals("2달 전", utils.formatTimeString(app, new Date(now - 65 * DAY)));
		assertEquals("1년 전", utils.formatTimeString(app, new Date(now - 400 * DAY)));
	}

	@Test
	public void helpersHashDropNullsAndMissMissingMetaData() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5_Hash("abc"));
		// The digest must keep all 32 hex digits, its leading zeros included.
		assertEquals("0000000018e6137ac2caab16074784a6", Utils.MD5_Hash("jk8ssl"));
		// Nulls are dropped and the remaining elements keep their order.
		assertArrayEquals(new String[] {"a", "b"}, utils.removeNull(new String[] {"a", null, "b"}));
		assertNull(utils.getMetaValue(app, "missing.key"));
	}

	@Test
	public void networkIsOnOverWifiWithoutAMobileRadio() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile info is null, as on a device with no mobile radio; the check must not fail on
		// that and must still report the connected Wi-Fi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isNetworkOn(app));
	}
}
