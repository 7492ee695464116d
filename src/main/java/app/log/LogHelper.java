/*
 * Level-filtered logging front end: each level method checks that tag and message are non-null,
 * that Config.logEnabled is on and that Config.logLevel is below the matching android.util.Log
 * constant. It then queues the entry for CrashLogger's files and sends it to logcat, returning
 * logcat's result, or 0 when filtered out.
 */
package app.log;

import com.zalratec.ReaderApplication;
import com.utils.config.Config;

public class LogHelper {

	public static boolean isEnabled(String tag, String msg) {
		return tag != null && msg != null && Config.logEnabled;
	}

	public static int debug(String tag, String msg) {
		// Android levels are VERBOSE 2, DEBUG 3, INFO 4, WARN 5 and ERROR 6; e.g. logLevel 4
		// passes warn and error but filters info, debug and verbose.
		if (isEnabled(tag, msg) && Config.logLevel < android.util.Log.DEBUG) {
			CrashLogger.getInstance(
					ReaderApplication.getAppContext()).enqueueLog(
					tag, msg, "d");
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}
	
	public static int error(String tag, String msg) {
		if (isEnabled(tag, msg) && Config.logLevel < android.util.Log.ERROR) {
			 CrashLogger.getInstance(
					ReaderApplication.getAppContext()).enqueueLog(
					tag, msg, "e");
			return android.util.Log.e(tag, msg);
		}
		return 0;
	}

	public static int info(String tag, String msg) {
		if (isEnabled(tag, msg) && Config.logLevel < android.util.Log.INFO) {
			 CrashLogger.getInstance(
					ReaderApplication.getAppContext()).enqueueLog(
					tag, msg, "i");
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}

  
	public static int verbose(String tag, String msg) {
		if (isEnabled(tag, msg) && Config.logLevel < android.util.Log.VERBOSE) {
			CrashLogger.getInstance(
					ReaderApplication.getAppContext()).enqueueLog(
					tag, msg, "v");
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}

	public static int warn(String tag, String msg) {
		if (isEnabled(tag, msg) && Config.logLevel < android.util.Log.WARN) {
			 CrashLogger.getInstance(
					ReaderApplication.getAppContext()).enqueueLog(
					tag, msg, "w");
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}

	/**
	 * Prints the trace to standard error only; tag is not used and nothing reaches the log files.
	 */
	public static int printStack(String tag, Exception e) {
		e.printStackTrace();
		return 0;
	}
}
