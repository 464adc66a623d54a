// Stand-in for the host program's audit logger, which no registry serves: it prints each entry to
// stderr, with the stack trace when an exception is given.
package com.aivhub.logs;

public class AuditLoggerUtil {

	public static void log(int module, int level, Class<?> source, String message, String traceid,
			String deptCode, Throwable e) {
		log(module, level, source == null ? null : source.getName(), message, traceid, deptCode, e);
	}

	public static void log(int module, int level, String source, String message, String traceid,
			String deptCode, Throwable e) {
		System.err.println("[" + (level == 2 ? "ERROR" : "INFO") + "] " + module + " " + source + " dept=" + deptCode
				+ " trace=" + traceid + ": " + message);
		if (e != null)
			e.printStackTrace();
	}
}
