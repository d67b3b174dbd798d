/*
 * Bundle activator that pairs the first available HttpService with web application config services
 * and publishes each config through an HttpFrontController. It tracks both service kinds with one
 * filter: it handles those already registered at start, then follows service events. Configs that
 * arrive before the HTTP service are queued in webRefs and registered once the HTTP service
 * appears. A config with a FrontAlias property gets a lazy front under that alias and a dummy
 * context; one without is initialised at once. webRef2Front maps each config reference to its
 * front so the front can be unregistered later.
 */
package com.zalnoren.mbs.impl.services.webfw.waf;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;

import org.mbs.services.webfw.waf.WebAppConfig;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class WAFActivator implements BundleActivator, ServiceListener {
	private static final String LOG_HEAD = "[WAF]";
	/**
	 * The debug, profiling and console-echo switches are read from system properties in start.
	 */
	private static final String DEBUG_PROP = "org.mbs.services.webfw.waf.debug";
	private static final String PROFILING_PROP = "org.mbs.services.webfw.waf.profiling";
	private static final String CONSOLE_PROP = "org.mbs.services.webfw.waf.printOnConsole";
	/**
	 * The class name is resolved when this class is loaded, so a missing HTTP service API fails
	 * class loading with NoClassDefFoundError.
	 */
	private static final String HTTP_CLASS = classForName("org.osgi.service.http.HttpService").getName();
	/**
	 * Matches services registered under either the config interface or HttpService.
	 */
	private static final String SERVICE_FILTER = "(|" + "(objectClass="
			+ "org.mbs.services.webfw.waf.WebAppConfig" + ')'
			+ "(objectClass=" + HTTP_CLASS + "))";
	private static final HttpContext DUMMY_CONTEXT = new DummyHttpContext();
	/**
	 * Static so that the front controller and request processor can read it.
	 */
	static boolean PROFILING = false;
	private boolean DEBUG = false;
	private Log log;
	private BundleContext bc;
	private HttpService httpService;
	private ServiceReference httpReference;
	/**
	 * Keyed by config service reference. Entries are added when a front is registered and when a
	 * lazy front fetches its config, and removed in unregisterWebService.
	 */
	private Hashtable webRef2Front;
	/**
	 * Config references seen so far, except portlet ones, kept so they can be registered when an
	 * HTTP service arrives.
	 */
	private Vector webRefs;

	/**
	 * Services that already exist are processed before the listener is added.
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		log = new Log(bc);
		DEBUG = Boolean.getBoolean(DEBUG_PROP);
		PROFILING = Boolean.getBoolean(PROFILING_PROP);
		log.setDebug(DEBUG);
		log.setPrintOnConsole(Boolean.getBoolean(CONSOLE_PROP));
		ServiceReference[] refs = bc.getServiceReferences(null, SERVICE_FILTER);
		for (int i = 0; refs != null && i < refs.length; i++) {
			addingService(refs[i]);
		}
		bc.addServiceListener(this, SERVICE_FILTER);
	}

	/**
	 * The listener is removed first, then each service that still matches is handled as removed,
	 * which unregisters fronts and releases the services that were obtained.
	 */
	public void stop(BundleContext bc) throws Exception {
		bc.removeServiceListener(this);
		ServiceReference[] refs = bc.getServiceReferences(null, SERVICE_FILTER);
		for (int i = 0; refs != null && i < refs.length; i++) {
			removedService(refs[i]);
		}
		if (log != null) {
			log.close();
			log = null;
		}
		bc = null;
	}

	public synchronized void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				addingService(ref);
				break;
			case ServiceEvent.UNREGISTERING:
				removedService(ref);
				break;
		}
	}

	private void addingService(ServiceReference ref) {
		// Only the first HTTP service is used; others are ignored while it is held. Configs queued
		// earlier are registered here, before the current reference is checked as a config.
		if (httpService == null && isService(ref, HTTP_CLASS)) {
			httpService = (HttpService) bc.getService(ref);
			httpReference = ref;
			if (DEBUG) {
				log.debug(LOG_HEAD + " got HTTP Service!", null);
			}
			for (int i = 0; webRefs != null && i < webRefs.size(); i++) {
				ServiceReference current = (ServiceReference) webRefs.elementAt(i);
				if (isService(current, "org.mbs.services.webfw.waf.WebAppConfig")) {
					registerWebService(current);
				}
			}
		}
		if (isService(ref, "org.mbs.services.webfw.waf.WebAppConfig")) {
			if (ref.getProperty("portlet_category") != null) { // portlet configurations are not registered here
				return;
			}
			if (webRefs == null) {
				webRefs = new Vector(10);
			}
			webRefs.addElement(ref);
			// Without an HTTP service, the reference waits in webRefs.
			if (httpService != null) {
				registerWebService(ref);
			}
		}
	}

	private void removedService(ServiceReference ref) {
		// Losing the HTTP service clears only its own fields; entries in webRefs and webRef2Front
		// remain.
		if (httpReference == ref) {
			if (DEBUG) {
				log.debug(LOG_HEAD + " removedService(): HTTP", null);
			}
			httpService = null;
			httpReference = null;
			bc.ungetService(ref);
		}
		if (webRefs != null && isService(ref, "org.mbs.services.webfw.waf.WebAppConfig")) {
			// A config is ungot only if it was tracked, and is unregistered from HTTP only while
			// an HTTP service is still held.
			if (webRefs.removeElement(ref)) {
				if (httpService != null) {
					unregisterWebService(ref);
				}
				bc.ungetService(ref);
			}
		}
	}

	private boolean isService(ServiceReference ref, String serviceName) {
		// objectClass holds the interface names the service was registered under.
		String[] classes = (String[]) ref.getProperty("objectClass");
		int size = classes.length;
		for (int i = 0; i < size; i++) {
			if (serviceName.equals(classes[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: a FrontAlias of "/shop" registers a front at "/shop" without fetching the config.
	 * Without the property, initWebApp fetches the config at once and registers under the config's
	 * own alias.
	 */
	private boolean registerWebService(ServiceReference ref) {
		String frontAlias = (String) ref.getProperty("WebAppConfig.FrontAlias");
		if (frontAlias != null) {
			if (log.getDebug()) {
				log.debug(LOG_HEAD + " registerWebService(): register lazy " + frontAlias, null);
			}
			HttpFrontController front = new HttpFrontController(frontAlias, ref, this, log);
			return registerWebServiceFront(front, frontAlias, DUMMY_CONTEXT);
		}
		if (log.getDebug()) {
			log.debug(LOG_HEAD + " registerWebService(): register eager", null);
		}
		HttpFrontController front = new HttpFrontController(null, ref, this, log);
		return front.initWebApp();
	}

	/**
	 * The front is mapped before registration, so even a failed attempt, or one with no HTTP
	 * service, leaves an entry. On failure the alias is unregistered, unless another servlet holds
	 * it, an initialised front's app is told of the deployment error, and false is returned. False
	 * is also returned when there is no HTTP service.
	 */
	boolean registerWebServiceFront(HttpFrontController front, String frontAlias, HttpContext context) {
		if (DEBUG) {
			log.debug(LOG_HEAD + " registerWebServiceFront(): " + frontAlias, null);
		}
		if (webRef2Front == null) {
			webRef2Front = new Hashtable(10);
		}
		webRef2Front.put(front.appRef, front);
		if (httpService != null) {
			try {
				httpService.registerServlet(frontAlias, front, null, context);
				return true;
			} catch (Exception e) {
				log.error(LOG_HEAD + " registerWebService(): Unable to register front controller " + frontAlias, e);
				if (!(e instanceof NamespaceException)) {
					unregisterAlias(frontAlias);
				}
				if (front.app != null) {
					front.app.handleDeploymentError(e);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Needs front.app and the HTTP service to be set. Servlets are registered first, then resource
	 * pairs, each resource pair being an alias and a resource name, all with the app's context. At
	 * the first failure, every alias registered so far in this call is unregistered, the app is
	 * notified and false is returned.
	 */
	boolean registerWebServiceResources(HttpFrontController front) {
		if (DEBUG) {
			log.debug(LOG_HEAD + " registerWebServiceResources(): " + front.alias, null);
		}
		WebAppConfig svc = front.app;
		HttpContext context = svc.getHttpContext();
		Vector registeredAliases = new Vector(10);
		Dictionary servlets = svc.getServlets();
		if (servlets != null) {
			Enumeration e = servlets.keys();
			while (e.hasMoreElements()) {
				String alias = e.nextElement().toString();
				try {
					Servlet servlet = (Servlet) servlets.get(alias);
					httpService.registerServlet(alias, servlet, svc.getInitParams(alias), context);
					registeredAliases.addElement(alias);
					if (log.getDebug()) {
						log.debug(LOG_HEAD + " registerWebServiceResources(): registered servlet with location "
								+ alias, null);
					}
				} catch (Exception ex) {
					log.error(LOG_HEAD + " registerWebServiceResources(): Unable to register servlet alias " + alias,
							ex);
					unregisterAliases(registeredAliases);
					svc.handleDeploymentError(ex);
					return false;
				}
			}
		}
		String[][] resources = svc.getResources();
		if (resources != null && resources.length > 0) {
			for (int i = 0; i < resources.length; i++) {
				try {
					httpService.registerResources(resources[i][0], resources[i][1], context);
					registeredAliases.addElement(resources[i][0]);
					if (log.getDebug()) {
						log.debug(LOG_HEAD + " registerWebServiceResources(): registered resource alias "
								+ resources[i][0], null);
					}
				} catch (Exception e) {
					log.error(LOG_HEAD + " registerWebServiceResources(): Unable to register resource alias "
							+ resources[i][0], e);
					unregisterAliases(registeredAliases);
					svc.handleDeploymentError(e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null alias or a missing HTTP service makes this do nothing. IllegalStateException and
	 * IllegalArgumentException are ignored, so unregistering an alias that is not registered does
	 * not fail; other errors are logged.
	 */
	void unregisterAlias(String alias) {
		if (alias != null && httpService != null) {
			if (DEBUG) {
				log.debug(LOG_HEAD + " unregisterAliases(): Unregistering " + alias, null);
			}
			try {
				httpService.unregister(alias);
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (Throwable t) {
				log.error(LOG_HEAD + " unregisterAliases(): Error unregistering alias " + alias, t);
			}
		}
	}

	private void unregisterAliases(Vector aliases) {
		int size = aliases.size();
		for (int i = 0; httpService != null && i < size; i++) {
			String alias = aliases.elementAt(i).toString();
			unregisterAlias(alias);
		}
	}

	/**
	 * The front alias is always unregistered. The app's servlet and resource aliases are
	 * unregistered only if the front had fetched its config, because they are registered only
	 * after that.
	 */
	private void unregisterWebService(ServiceReference ref) {
		if (ref == null) {
			return;
		}
		HttpFrontController front = null;
		if (webRef2Front != null) {
			front = (HttpFrontController) webRef2Front.remove(ref);
		}
		if (front == null) {
			return;
		}
		WebAppConfig svc = front.app;
		String alias = front.alias;
		unregisterAlias(alias);
		if (svc == null) {
			if (log.getDebug()) {
				log.debug(LOG_HEAD + " unregisterWebService(): " + alias
						+ " not activated, will not unregister resources", null);
			}
			return;
		}
		Dictionary servlets = svc.getServlets();
		if (servlets != null) {
			Enumeration e = servlets.keys();
			while (e.hasMoreElements()) {
				alias = e.nextElement().toString();
				unregisterAlias(alias);
			}
		} else {
			if (log.getDebug()) {
				log.debug(LOG_HEAD + " unregisterWebService(): no servlets to unregister", null);
			}
		}
		String[][] resources = svc.getResources();
		if (resources != null && resources.length > 0) {
			for (int i = 0; i < resources.length; i++) {
				unregisterAlias(resources[i][0]);
			}
		} else {
			if (log.getDebug()) {
				log.debug(LOG_HEAD + " unregisterWebService(): no resources to unregister", null);
			}
		}
	}

	/**
	 * Synchronized on the activator. It fetches the config service on first use and records the
	 * front in webRef2Front; if getService returns null, front.app stays unset and null is
	 * returned.
	 */
	synchronized WebAppConfig getWebAppConfig(HttpFrontController front) {
		WebAppConfig app = front.app;
		if (app == null) {
			app = (WebAppConfig) bc.getService(front.appRef);
			if (app != null) {
				front.app = app;
				if (webRef2Front == null) {
					webRef2Front = new Hashtable(5);
				}
				webRef2Front.put(front.appRef, front);
			}
		}
		return app;
	}

	/**
	 * Turns a missing class into an Error, so the method can be used in a static field
	 * initialiser.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
