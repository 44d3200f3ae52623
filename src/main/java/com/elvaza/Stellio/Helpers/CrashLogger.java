package com.elvaza.Stellio.Helpers;

import com.elvaza.Stellio.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the stack trace of the last crash in the app's files folder.
 */
public class CrashLogger {
	/**
	 * Name of the file, in the app's files folder, that holds the last crash's stack trace.
	 */
	private static final String FILE_NAME = "crash_stacktrace.txt";

	private CrashLogger() {
	}

	/**
	 * Writes the stack trace of t (with its causes) to FILE_NAME, replacing the previous one, and
	 * returns it as the crash description. A failed write is ignored, so that the crash is still
	 * reported.
	 */
	public static String saveStackTrace(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		String description = trace.toString();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(MyApplication.getInstance().getFilesDir(), FILE_NAME));
			out.write(description.getBytes("UTF-8"));
		} catch (IOException e) {
			// nothing more can be done while crashing
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return description;
	}
}
