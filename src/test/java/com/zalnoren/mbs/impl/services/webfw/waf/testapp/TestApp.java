/*
 * The application of the tests. WAFIT installs these classes as a bundle of their own in the
 * framework and calls the static methods by reflection. Events: "show" (second handler forwards),
 * "go" (redirects), "form" (name required, input and cancel views), "bare" (validated, no views),
 * "admin" (role "admin", refusal mapped to the "denied" view under the key "error") and "fail"
 * (an unmapped IllegalStateException). Views are the view servlet under the front alias + "v".
 */
package com.zalnoren.mbs.impl.services.webfw.waf.testapp;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mbs.services.webfw.waf.EventHandler;
import org.mbs.services.webfw.waf.ExceptionDef;
import org.mbs.services.webfw.waf.ForwardDef;
import org.mbs.services.webfw.waf.WebAppConfig;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.service.useradmin.Authorization;
import org.virtuas.tm2.errors.Errors;
import org.virtuas.tm2.event.Event;

public class TestApp implements WebAppConfig, HttpContext {
	/**
	 * Messages written to the LogService that logTo registers.
	 */
	public static Vector LOGGED = new Vector();
	public static Vector DEPLOYMENT_ERRORS = new Vector();
	/**
	 * Every ContextWrapper that a handler was given, in order.
	 */
	public static Vector CONTEXTS = new Vector();
	private String front;

	TestApp(String front) {
		this.front = front;
	}

	/**
	 * Kind null registers an eager config; "WebAppConfig.FrontAlias" and "portlet_category" set
	 * that property.
	 */
	public static ServiceRegistration register(BundleContext bc, String front, String kind) {
		Hashtable properties = new Hashtable();
		if (kind != null) {
			properties.put(kind, front);
		}
		return bc.registerService(WebAppConfig.class.getName(), new TestApp(front), properties);
	}

	/**
	 * Registers a servlet of this bundle under the alias, so that WAF cannot take it.
	 */
	public static void take(BundleContext bc, String alias) throws Exception {
		ServiceReference ref = bc.getServiceReference(HttpService.class.getName());
		((HttpService) bc.getService(ref)).registerServlet(alias, new ViewServlet(), null, null);
	}

	/**
	 * Registers a LogService above all others that keeps each message in LOGGED.
	 */
	public static ServiceRegistration logTo(BundleContext bc) {
		Object service = Proxy.newProxyInstance(TestApp.class.getClassLoader(), new Class[] { LogService.class },
				(proxy, method, args) -> LOGGED.add(args[1]));
		Hashtable properties = new Hashtable();
		properties.put(Constants.SERVICE_RANKING, Integer.valueOf(100));
		return bc.registerService(LogService.class.getName(), service, properties);
	}

	public String getFrontAlias() {
		return front;
	}

	public HttpContext getHttpContext() {
		return this;
	}

	public Dictionary getServlets() {
		Hashtable servlets = new Hashtable();
		servlets.put(front + "v", new ViewServlet());
		return servlets;
	}

	public Dictionary getInitParams(String alias) {
		Hashtable params = new Hashtable();
		params.put("title", "view of " + alias);
		return params;
	}

	public String[][] getResources() {
		return new String[][] { { front + "res", "/com/zalnoren/mbs/impl/services/webfw/waf/testapp" } };
	}

	public void handleDeploymentError(Exception e) {
		DEPLOYMENT_ERRORS.add(e.toString());
	}

	public String getDefaultEventName() {
		return "show";
	}

	public Event getEvent(String eventName) {
		return new Event() {
			public void validate(Errors errors) {
				if (getParameter("name") == null) {
					errors.add("name is required");
				}
			}
		};
	}

	public void release(Event event) {
	}

	public String[] getRoles(String eventName) {
		return eventName.equals("admin") ? new String[] { "clerk", "admin" } : null;
	}

	public EventHandler[] getHandlers(String eventName) {
		EventHandler view = (event, context) -> {
			CONTEXTS.add(context);
			if (eventName.equals("fail")) {
				throw new IllegalStateException("failed on purpose");
			}
			return eventName.equals("go") ? new ForwardDef("/elsewhere", false, true) : view(eventName);
		};
		return new EventHandler[] { (event, context) -> null, view };
	}

	public boolean doValidate(String eventName) {
		return eventName.equals("form") || eventName.equals("bare");
	}

	public ForwardDef getInputView(String eventName) {
		return eventName.equals("form") ? view("input") : null;
	}

	public ForwardDef getCancelView(String eventName) {
		return eventName.equals("form") ? new ForwardDef("show", true, false) : null;
	}

	public ExceptionDef getExceptionView(Throwable t) {
		return t instanceof SecurityException ? new ExceptionDef("error", front + "v/denied", false) : null;
	}

	private ForwardDef view(String name) {
		return new ForwardDef(front + "v/" + name, false, false);
	}

	/**
	 * The header X-Roles names the roles of the user named by X-User.
	 */
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		String user = request.getHeader("X-User");
		String roles = request.getHeader("X-Roles");
		if (user != null) {
			request.setAttribute(HttpContext.REMOTE_USER, user);
			request.setAttribute(HttpContext.AUTHORIZATION, new Authorization() {
				public String getName() {
					return user;
				}

				public boolean hasRole(String role) {
					return roles != null && roles.contains(role);
				}

				public String[] getRoles() {
					return roles == null ? null : roles.split(",");
				}
			});
		}
		return true;
	}

	public String getMimeType(String name) {
		return null;
	}

	public URL getResource(String name) {
		return TestApp.class.getResource(name);
	}

	/**
	 * Writes the view it was forwarded to, with its title and the request's error attribute.
	 */
	static class ViewServlet extends HttpServlet {
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print(getInitParameter("title") + ": " + request.getPathInfo() + " error="
					+ request.getAttribute("error"));
		}
	}
}
