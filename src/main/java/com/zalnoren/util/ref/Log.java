/*
 * Log of one bundle. Lines go to the OSGi LogService while one is registered, and are echoed on
 * System.out when print-on-console is set. Debug lines are written only when debug is set.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class Log {
	private BundleContext bc;
	private ServiceReference reference;
	private LogService service;
	private boolean debug = false;
	private boolean printOnConsole = false;

	public Log(BundleContext bc) {
		this.bc = bc;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String msg, Throwable t) {
		if (debug) {
			log(LogService.LOG_DEBUG, msg, t);
		}
	}

	public void info(String msg) {
		log(LogService.LOG_INFO, msg, null);
	}

	public void warning(String msg, Throwable t) {
		log(LogService.LOG_WARNING, msg, t);
	}

	public void error(String msg, Throwable t) {
		log(LogService.LOG_ERROR, msg, t);
	}

	/**
	 * Releases the LogService that was obtained, if any.
	 */
	public synchronized void close() {
		if (reference != null) {
			bc.ungetService(reference);
			reference = null;
			service = null;
		}
	}

	/**
	 * The LogService is obtained on first use and held until it is unregistered or close is called.
	 */
	private synchronized LogService getLogService() {
		if (reference != null && reference.getBundle() == null) {
			close();
		}
		if (reference == null) {
			reference = bc.getServiceReference(LogService.class.getName());
			service = reference == null ? null : (LogService) bc.getService(reference);
		}
		return service;
	}

	private void log(int level, String msg, Throwable t) {
		LogService service = getLogService();
		if (service != null) {
			service.log(level, msg, t);
		}
		if (printOnConsole) {
			System.out.println(msg);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
}
