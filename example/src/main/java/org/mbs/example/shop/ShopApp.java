/*
 * The example application. Events: "list" (the default, forwards to a view), "go" (redirects to
 * list), "order" (a name is required; input view "order-form", cancel goes to the list event),
 * "admin" (role "admin"; a refusal is shown by the "denied" view, which reads the attribute
 * "error") and "fail" (an IllegalStateException that nothing maps, so the client gets a 500).
 * Views are rendered by ViewServlet under the front alias + "/view"; the static folder is served
 * under the front alias + "/static". As HttpContext it takes Basic credentials: admin:admin has
 * the role "admin", guest:guest none; a request without credentials is anonymous.
 */
package org.mbs.example.shop;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mbs.services.webfw.waf.EventHandler;
import org.mbs.services.webfw.waf.ExceptionDef;
import org.mbs.services.webfw.waf.ForwardDef;
import org.mbs.services.webfw.waf.WebAppConfig;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.virtuas.tm2.errors.Errors;
import org.virtuas.tm2.event.Event;

public class ShopApp implements WebAppConfig, HttpContext {
	private String front;

	ShopApp(String front) {
		this.front = front;
	}

	public String getFrontAlias() {
		return front;
	}

	public HttpContext getHttpContext() {
		return this;
	}

	public Dictionary getServlets() {
		Hashtable servlets = new Hashtable();
		servlets.put(front + "/view", new ViewServlet());
		return servlets;
	}

	public Dictionary getInitParams(String alias) {
		Hashtable params = new Hashtable();
		params.put("title", "Shop at " + front);
		return params;
	}

	public String[][] getResources() {
		return new String[][] { { front + "/static", "/static" } };
	}

	public void handleDeploymentError(Exception e) {
		System.err.println("[shop] deployment of " + front + " failed: " + e);
	}

	public String getDefaultEventName() {
		return "list";
	}

	public Event getEvent(String eventName) {
		return new Event() {
			public void validate(Errors errors) {
				if (getParameter("name") == null || getParameter("name").length() == 0) {
					errors.add("name is required");
				}
			}
		};
	}

	public void release(Event event) {
	}

	public String[] getRoles(String eventName) {
		return eventName.equals("admin") ? new String[] { "admin" } : null;
	}

	public EventHandler[] getHandlers(String eventName) {
		if (eventName.equals("fail")) {
			return new EventHandler[] { (event, context) -> {
				throw new IllegalStateException("the shop is closed");
			} };
		}
		if (eventName.equals("go")) {
			return new EventHandler[] { (event, context) -> new ForwardDef(front + "/list", false, true) };
		}
		return new EventHandler[] { (event, context) -> view(eventName.equals("order") ? "ordered" : eventName) };
	}

	public boolean doValidate(String eventName) {
		return eventName.equals("order");
	}

	public ForwardDef getInputView(String eventName) {
		return eventName.equals("order") ? view("order-form") : null;
	}

	public ForwardDef getCancelView(String eventName) {
		return eventName.equals("order") ? new ForwardDef("list", true, false) : null;
	}

	public ExceptionDef getExceptionView(Throwable t) {
		return t instanceof SecurityException ? new ExceptionDef("error", front + "/view/denied", false) : null;
	}

	private ForwardDef view(String name) {
		return new ForwardDef(front + "/view/" + name, false, false);
	}

	/**
	 * Felix HTTP answers getRemoteUser() from REMOTE_USER and isUserInRole() from the
	 * Authorization under AUTHORIZATION. Wrong credentials get a 401.
	 */
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return true;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6))).split(":", 2);
		String user = credentials[0];
		if (credentials.length != 2 || !credentials[1].equals(user)
				|| !(user.equals("admin") || user.equals("guest"))) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"shop\"");
			response.sendError(401);
			return false;
		}
		request.setAttribute(HttpContext.REMOTE_USER, user);
		request.setAttribute(HttpContext.AUTHORIZATION, new Authorization() {
			public String getName() {
				return user;
			}

			public boolean hasRole(String role) {
				return user.equals(role);
			}

			public String[] getRoles() {
				return user.equals("admin") ? new String[] { "admin" } : null;
			}
		});
		return true;
	}

	public String getMimeType(String name) {
		return null;
	}

	public URL getResource(String name) {
		return ShopApp.class.getResource(name);
	}

	/**
	 * Renders the view named by the path after its alias, with the user, the name parameter and
	 * the exception that a mapping stored under "error".
	 */
	static class ViewServlet extends HttpServlet {
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().println(getInitParameter("title") + " - view " + request.getPathInfo() + " user="
					+ request.getRemoteUser() + " name=" + request.getParameter("name") + " error="
					+ request.getAttribute("error"));
		}
	}
}
