/*
 * Wraps android.util.Log behind one static switch; while isEnable is false, as set here, every
 * method returns without logging. Each level has two forms. The Context form logs under the fixed
 * class tag and prefixes the message with the caller's simple class name in brackets. The String
 * form logs under the tag it is given, which shadows the field. Changing isEnable turns all output
 * on or off at once.
 */
package kr.co.ralvatro.smpark.utils;

import android.content.Context;
import android.util.Log;

/**
 * 디버깅용 로그 출력 class
 *
 */
public class DevLog {
	private static boolean isEnable = false; // Log Enable / Disable 
	private static String tag = "hospital1"; // Application Log Tag
	
	/**
	 * Log Debug(d) method.
	 */
	public static void d(Context ctx, String msg) {
		// ctx is used only inside this check, so while logging is disabled a null Context causes
		// no error.
		if (isEnable) {
			Log.d(tag, "[" + ctx.getClass().getSimpleName() + "] " + msg);
		}
	}
	
	/**
	 * Log Debug(d) method.
	 */
	public static void d(String tag, String msg) {
		if (isEnable) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Log Error(e) method.
	 */
	public static void e(Context ctx, String msg) {
		if (isEnable) {
			Log.e(tag, "[" + ctx.getClass().getSimpleName() + "] " + msg);
		}
	}

	/**
	 * Log Error(e) method.
	 */
	public static void e(String tag, String msg) {
		if (isEnable) {
			Log.e(tag, msg);
		}
	}

	/**
	 * Log Info(i) method.
	 */
	public static void i(Context ctx, String msg) {
		if (isEnable) {
			Log.i(tag, "[" + ctx.getClass().getSimpleName() + "] " + msg);
		}
	}
	
	/**
	 * Log Info(i) method.
	 */
	public static void i(String tag, String msg) {
		if (isEnable) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Log Verbose(v) method.
	 */
	public static void v(Context ctx, String msg) {
		if (isEnable) {
			Log.v(tag, "[" + ctx.getClass().getSimpleName() + "] " + msg);
		}
	}
	
	/**
	 * Log Verbose(v) method.
	 */
	public static void v(String tag, String msg) {
		if (isEnable) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Log Warning(w) method.
	 */
	public static void w(Context ctx, String msg) {
		if (isEnable) {
			Log.w(tag, "[" + ctx.getClass().getSimpleName() + "] " + msg);
		}
	}
	
	/**
	 * Log Warning(w) method.
	 */
	public static void w(String tag, String msg) {
		if (isEnable) {
			Log.w(tag, msg);
		}
	}

}
