/*
 * Writes app log entries and crash reports to files under the DownloadStorage base path. Ordinary
 * entries go through enqueueLog, which wraps them in a LogTask run on a lazily created thread
 * pool. When this object serves as a thread's uncaught exception handler, uncaughtException
 * instead runs a LogTask at once on the crashing thread. A LogTask of type "crash" first stores
 * the crashInfo properties as a timestamped .cr file, then, if logging is on, appends to
 * crash_log.txt; other types append to debug_log.txt. crashInfo is shared state that
 * uncaughtException must fill before that task reads it.
 */
package app.log;

import android.content.Context;

import com.zalratec.ReaderApplication;
import com.utils.config.Config;

import app.storage2.ConfigStore;
import app.storage2.DownloadStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

	/**
	 * Here it serves as the type marker: an entry whose type equals it goes to crashLogFile and
	 * also triggers saveCrashReport.
	 */
	public static String crashDir = "crash";
	/**
	 * Subdirectory of the storage base path that holds both log files and the .cr reports.
	 */
	public static String logDir = "log";
	public static String debugLogFile = "debug_log.txt";
	public static String crashLogFile = "crash_log.txt";
	/**
	 * Created by ensureExecutor on the first submit, and created again if it has been shut down.
	 */
	public ExecutorService executor = null;
	/**
	 * Pool size; the constructor sets it to the processor count.
	 */
	public int threadCount = 1;

	/**
	 * When set, each crash is passed on to it after the report has been written.
	 */
	public Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Filled by uncaughtException with the trace and version code and name, then given STACK_DATE
	 * and written out by saveCrashReport; the fill has to come first.
	 */
	public Properties crashInfo = null;

	public static CrashLogger instance = null;

	public static void saveCrash(CrashLogger crashLogger) {
		crashLogger.saveCrashReport();
	}

	public static String getCrashDir() {
		return crashDir;
	}

	public CrashLogger(Context context) {
		threadCount = Runtime.getRuntime().availableProcessors();
		crashInfo = new Properties();
	}

	/**
	 * Lazily creates one shared instance; the constructor does not keep the context.
	 */
	public static CrashLogger getInstance(Context context) {
		if (null == instance) {
			instance = new CrashLogger(context);

		}
		return instance;
	}

	/**
	 * Returns true when the entry was queued and false when Config.logEnabled is off; the file
	 * write happens later on a pool thread.
	 */
	public boolean enqueueLog(String tag, String msg, String type) {
		if (Config.logEnabled) {
			submit(
					new LogTask(tag, msg, type));
			return true;
		}
		return false;
	}

	public static void writeLog(CrashLogger crashLogger, String tag, String msg,
                         String type) {
		crashLogger.writeLogFile(tag, msg, type);
	}

	public final void writeLogFile(String tag, String msg,
                              String type) {
		// With file logging off nothing is written, whatever Config.logEnabled says.
		if (ConfigStore.isLogFileEnabled()) {
			// Any failure, including I/O errors, is dropped so logging never throws to the caller.
			try {
				// Append the entry to the crash or debug log file under the storage base path.
				DownloadStorage.getInstance().makeDirs(logDir);
				File file;
				if (crashDir.equals(type)) {
					file = new File(DownloadStorage.getInstance().getBasePath()
							+ "/" + logDir + "/" + crashLogFile);
				} else {
					file = new File(DownloadStorage.getInstance().getBasePath()
							+ "/" + logDir + "/" + debugLogFile);
				}
				// A missing file is created; a directory standing at the file's path is deleted
				// first so a regular file can take its place.
				if (!file.exists() || file.isDirectory()) {
					file.delete();
					file.createNewFile();
				}
				// true opens in append mode, so each call adds its line after the earlier ones.
				FileOutputStream trace = new FileOutputStream(file, true);
				OutputStreamWriter out = new OutputStreamWriter(
						trace, "UTF-8");
				String content = buildLogLine(tag, msg, type);
				out.write(content);
				// The writer buffers encoded text, so it is flushed before the underlying stream
				// is closed; otherwise the line could be lost.
				out.flush();
				trace.flush();
				trace.close();

			} catch (Exception ioe) {
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			// Message first, then the stack trace; a null message is appended as the text "null".
			printWriter.append(ex.getMessage());
			ex.printStackTrace(printWriter);
			android.util.Log.getStackTraceString(ex);

			// Prints each nested cause in turn, following getCause until it returns null.
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}

			String crashReport = buildCrashHeader(result.toString());

			printWriter.close();
			// Clearing first keeps keys from an earlier report out of this one.
			crashInfo.clear();
			crashInfo.put("STACK_TRACE", result.toString());
			crashInfo.put(
					"STACK_VERSION_CODE",
					String.valueOf(ReaderApplication.getPackageInfo().versionCode));
			crashInfo.put("STACK_VERSION_NAME",
					ReaderApplication.getPackageInfo().versionName);
			// The report is written on this thread so it is finished before defaultHandler
			// below ends the process.
			new LogTask("LogWriter",
					crashReport, crashDir).run();
		} catch (Exception e) {
		}

		// Reached even if building or writing the report failed, since those errors are caught
		// above.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	public final void saveCrashReport() {
		final String STACK_DATE = "STACK_DATE";
		try {
			// Second precision: two crashes in the same second get the same crash-<time>.cr name
			// and the later report replaces the earlier.
			String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale
					.getDefault()).format(new Date());
			crashInfo.put(STACK_DATE, time);
			DownloadStorage.getInstance().makeDirs(logDir);
			String file = "crash-" + time + ".cr";
			File crashFile = new File(DownloadStorage.getInstance()
					.getBasePath() + "/" + logDir + "/" + file);
			// false truncates, so each report file holds only the current crashInfo.
			FileOutputStream trace = new FileOutputStream(crashFile,
					false);
			// Properties.store writes a comment line, a timestamp line and one key=value line per
			// entry.
			crashInfo.store(trace, "");
			trace.flush();
			trace.close();
		} catch (Exception e) {
		}

	}

	public final void submit(Runnable r) {
		ensureExecutor();
		executor.submit(r);
	}

	public final void ensureExecutor() {
		// A shut-down executor rejects new tasks, so it is replaced rather than reused.
		if (executor == null || executor.isShutdown()) {
			if (threadCount < 0) {
				threadCount = 1;
			}

			executor = Executors.newFixedThreadPool(threadCount,
					new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r);
							// One below normal priority, so log writing yields to the app's own
							// threads.
							thread.setPriority(Thread.NORM_PRIORITY - 1);
							thread.setName("LogWriter");
							return thread;
						}
					});
		}
	}

	/**
	 * One log write, queued or run directly; the enclosing CrashLogger supplies the file paths and
	 * crashInfo.
	 */
	public class LogTask implements Runnable {

		public String msg;
		public String tag;
		public String type;

		public LogTask(String tag, String msg, String type) {
			this.msg = msg;
			this.tag = tag;
			this.type = type;
		}

		@Override
		public void run() {
			// Type "crash" saves crashInfo as a .cr file even when Config.logEnabled is off; only
			// the text log line depends on that flag.
			if (type.equals(getCrashDir())) {
				saveCrash(CrashLogger.this);
			}
			if (Config.logEnabled) {
				writeLog(CrashLogger.this, tag, msg, type);
			}
		}
	}

	public final String buildCrashHeader(String crash) {
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		// Result shape: "#<date>", then "#-------AndroidRuntime-------", the trace and "#end",
		// with no trailing newline.
		sb.append("#").append(now.toString()).append("\n");
		sb.append("#-------AndroidRuntime-------\n");
		sb.append(crash) // Exception
				.append("\n").append("#end");
		return sb.toString();
	}

	public final String buildLogLine(String tag, String msg, String type) {
		StringBuilder sb = new StringBuilder();
		Date now = new Date();
		// One entry per call, "<date> <type> <tag> <msg>\n"; e.g. type "e" and tag "Net" give
		// "<date> e Net <msg>", while a crash from uncaughtException arrives as type "crash", tag
		// "LogWriter" and a multi-line message.
		sb.append(now.toString()).append(" ");
		sb.append(type).append(" ");
		sb.append(tag).append(" ");
		sb.append(msg).append("\n");
		return sb.toString();
	}
}
