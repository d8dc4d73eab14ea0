/*
 * Appends one message plus a newline to DroidDB.log in the DroidDB folder under the external
 * storage directory, using the default charset. Any exception is swallowed after a best-effort
 * close, so none reaches the caller.
 */
package com.fenlatra.droiddb;

import java.io.File;
import java.io.FileOutputStream;

public class DroidDBLog {
	public static void message(String message) {
		FileOutputStream logFileOutputStream = null;
		try {
			File fenlatraDirectory = new File(DroidDB.getExternalStorageDirectory(), "DroidDB");
			File logFile = new File(fenlatraDirectory, "DroidDB.log");
			logFileOutputStream = new FileOutputStream(logFile, true);
			String logString = message + '\n';
			logFileOutputStream.write(logString.getBytes());
			logFileOutputStream.close();
		}
		catch (Exception e) {
			try {
				if (logFileOutputStream  != null) {
					logFileOutputStream.close();
				}
			}
			catch (Exception ex) {
				// Ignore
			}
		}
	}
}
