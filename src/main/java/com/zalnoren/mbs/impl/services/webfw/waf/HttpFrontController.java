/*
 * Servlet that fronts one web application config service. It can be registered under the alias
 * from a service property before the config itself is fetched. On the first request, initWebApp
 * obtains the config through the activator and registers this servlet again under the config's own
 * front alias and context, together with the app's servlets and resources. It then redirects the
 * client so that the request is repeated. Later requests get no-cache headers and are passed to
 * HttpRequestProcessor with the config.
 */
package com.zalnoren.mbs.impl.services.webfw.waf;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mbs.services.webfw.waf.WebAppConfig;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;

class HttpFrontController extends HttpServlet {
	WebAppConfig app;
	ServiceReference appRef;
	String alias;
	private Log log;
	private WAFActivator activator;
	/**
	 * Set to false by initWebApp while it unregisters and registers this servlet again. The HTTP
	 * service calls destroy on unregistering, and this flag lets that call keep the fields the
	 * object still needs.
	 */
	private boolean destroy = true;

	HttpFrontController(String frontAlias, ServiceReference appRef, WAFActivator activator, Log log) {
		this.alias = frontAlias;
		this.appRef = appRef;
		this.activator = activator;
		this.log = log;
	}

	/**
	 * References are dropped only outside initWebApp's re-registration; see the destroy field.
	 */
	public synchronized void destroy() {
		super.destroy();
		if (destroy) {
			if (log.getDebug()) {
				log.debug("[WAF] HttpFrontController.destroy(): " + alias, null);
			}
			app = null;
			appRef = null;
			activator = null;
			alias = null;
			log = null;
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// A true result means the app was just initialised and this servlet registered again. The
		// client is redirected to the same URI and query, for example "/shop/list?id=3", so that
		// the repeated request reaches the new registration.
		if (initWebApp()) {
			String path = request.getRequestURI();
			String qs = request.getQueryString();
			if (qs != null) {
				path = path + "?" + qs;
			}
			if (log.getDebug()) {
				log.debug("[WAF] HttpFrontController.service(): redirecting to " + path, null);
			}
			response.sendRedirect(path);
			return;
		}
		long start = System.currentTimeMillis();
		if (app == null) {
			throw new ServletException("The application is not initialized");
		}
		if (log.getDebug()) {
			log.debug("[WAF] HttpFrontController.service()", null);
		}
		// These headers forbid any caching of the dynamic response.
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Expires", "-1");
		response.addHeader("Last-Modified", DateFormat.format());
		response.addHeader("Cache-Control", "private, no-cache, no-store, must-revalidate, max-age=0");
		try {
			HttpRequestProcessor.processRequest(app, getServletContext(), request, response, log);
		} catch (ServletException e) {
			String msg = "[WAF] Failed to process request " + request.getPathTranslated();
			log.error(msg, e);
			throw e;
		} catch (Throwable e) {
			String msg = "[WAF] Failed to process request " + request.getPathTranslated();
			log.error(msg, e);
			throw new ServletException(msg, e);
		}
		if (WAFActivator.PROFILING) {
			log.info("[WAF] HttpFrontController: Whole request time: " + (System.currentTimeMillis() - start) + '\n');
		}
	}

	public String getServletInfo() {
		return this.getClass().getName();
	}

	public void init() throws ServletException {
		super.init();
		if (log.getDebug()) {
			log.debug("[WAF] HttpFrontController.init(): front = " + alias, null);
		}
	}

	/**
	 * Synchronized, so only the first caller performs the setup; later calls find app set and
	 * return false. Whatever is registered under the app's front alias is unregistered first,
	 * which frees that alias for this servlet. The app's other resources are registered only if
	 * the front registration succeeded.
	 */
	synchronized boolean initWebApp() {
		if (app == null) {
			app = activator.getWebAppConfig(this);
			if (app == null) {
				return false;
			}
			if (log.getDebug()) {
				log.debug("[WAF] HttpFrontController.initWebApp(): registering resources for " + app.getFrontAlias(),
						null);
			}
			alias = app.getFrontAlias();
			HttpContext context = app.getHttpContext();
			// While this is false, a destroy call on this same servlet during unregister keeps its
			// fields.
			destroy = false;
			activator.unregisterAlias(alias);
			if (activator.registerWebServiceFront(this, alias, context)) {
				activator.registerWebServiceResources(this);
			}
			destroy = true;
			return true;
		}
		return false;
	}
}
