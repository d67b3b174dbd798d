/*
 * Static dispatcher that turns one HTTP request into a named application event, runs that event's
 * handlers and sends the client to the resulting view. The event name comes from the path info,
 * the path after the front alias. An absent or empty name redirects to the app's default event
 * instead. Pooled Errors and ContextWrapper objects are taken for each request and returned to the
 * pool after the view is sent, or when no exception handler applies. The event is released back to
 * the app at the same points.
 */
package com.zalnoren.mbs.impl.services.webfw.waf;

import com.zalnoren.util.ref.Log;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mbs.services.webfw.util.ContextWrapper;
import org.mbs.services.webfw.util.PooledObjects;
import org.mbs.services.webfw.util.RequestProcessorBase;
import org.mbs.services.webfw.waf.ExceptionDef;
import org.mbs.services.webfw.waf.ForwardDef;
import org.mbs.services.webfw.waf.WebAppConfig;
import org.virtuas.tm2.TM2Exception;
import org.virtuas.tm2.errors.Errors;
import org.virtuas.tm2.event.Event;

final class HttpRequestProcessor extends RequestProcessorBase {
	private HttpRequestProcessor() {
	}

	/**
	 * Only one leading slash is removed, so "/login" yields "login" and "/a/b" yields "a/b"; null
	 * is returned as it is.
	 */
	private static String getEventName(HttpServletRequest req) {
		String result = req.getPathInfo();
		if (result != null && result.charAt(0) == '/') {
			result = result.substring(1);
		}
		return result;
	}

	static void processRequest(WebAppConfig app, ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, Log log) throws Throwable {
		ForwardDef result = null;
		String view = null;
		String eventName = getEventName(request);
		if (eventName != null && eventName.length() != 0) {
			Errors errors = PooledObjects.getErrors();
			Event event = null;
			ContextWrapper contextWrapper = PooledObjects.getContext();
			contextWrapper.setErrors(errors);
			contextWrapper.setHttpRequest(request);
			contextWrapper.setHttpResponse(response);
			try {
				event = app.getEvent(eventName);
				// Authorization is checked before any parameter is read. A refused user becomes a
				// SecurityException, which then goes through the exception mapping below; an
				// anonymous user is shown with an empty login.
				if (!isUserAuthorizedForEvent(eventName, app, request)) {
					String login = request.getRemoteUser();
					login = login == null ? "" : login;
					throw new SecurityException("User " + login + " not authorized for event " + eventName
							+ " in application " + app.getFrontAlias());
				}
				// The cancel parameter skips validation and the handlers of the requested event
				// and goes to its cancel view. If that view is itself an event, that event's
				// handlers run and their forward decides the view.
				if (request.getParameter("org.virtuas.tm2.CANCEL") != null) {
					result = app.getCancelView(eventName);
					if (result == null) {
						throw new TM2Exception("No cancel view for event " + eventName + " in application "
								+ app.getFrontAlias());
					}
					if (result.isEvent()) {
						result = callHandlers(result.getPath(), app.getEvent(result.getPath()), app, contextWrapper,
								null);
					}
					view = result.getPath();
				} else if (mapRequestToEvent(event, app.doValidate(eventName), request, errors)) {
					result = callHandlers(eventName, event, app, contextWrapper, null);
					view = result.getPath();
				} else {
					log.error("HttpRequestProcessor.processRequest(): failed to validate event " + eventName
							+ " in application " + app.getFrontAlias() + "; Errors = " + errors, null);
					// On failed validation the input view is used; if it names an event, that
					// event's handlers decide the view, as for cancel.
					result = app.getInputView(eventName);
					if (result == null) {
						throw new TM2Exception("Validation failed, but no input view for event " + eventName
								+ " in application " + app.getFrontAlias());
					}
					if (result.isEvent()) {
						result = callHandlers(result.getPath(), app.getEvent(result.getPath()), app, contextWrapper,
								null);
					}
					view = result.getPath();
				}
			} catch (Throwable ex) {
				// Any failure above, including the security and missing-view cases, is looked up
				// in the app's exception mapping. With no match, the pooled objects and the event
				// are released and the original throwable propagates.
				ExceptionDef exception = app.getExceptionView(ex);
				if (log.getDebug()) {
					log.debug("HttpRequestProcessor.processRequest(): Handling Error (" + exception + ") in application "
							+ app.getFrontAlias(), ex);
				}
				if (exception == null) {
					cleanup(errors, contextWrapper);
					if (event != null) {
						app.release(event);
					}
					log.warning("HttpRequestProcessor.processRequest(): No exception handler for "
							+ ex.getClass().getName(), ex);
					throw ex;
				}
				// The throwable is stored as a request attribute under the mapping's key, so the
				// error view or error event can read it.
				contextWrapper.setRequestAttribute(exception.getKey(), ex);
				if (exception.isEvent()) {
					try {
						result = callHandlers(exception.getPath(), app.getEvent(exception.getPath()), app,
								contextWrapper, null);
					} catch (Throwable t) {
						cleanup(errors, contextWrapper);
						if (event != null) {
							app.release(event);
						}
						throw t;
					}
					view = result.getPath();
				} else {
					result = null;
					view = exception.getPath();
				}
			}
			long start = System.currentTimeMillis();
			try {
				// result stays null when an exception maps directly to a path, so that case is
				// always forwarded. Only a forward definition marked as redirect sends a client
				// redirect.
				if (result != null && result.isRedirect()) {
					if (log.getDebug()) {
						log.debug("HttpRequestProcessor.processRequest(): redirecting to " + view, null);
					}
					response.sendRedirect(encodeRedirectURL(view, contextWrapper));
				} else {
					if (log.getDebug()) {
						log.debug("HttpRequestProcessor.processRequest(): forwarding to " + view, null);
					}
					RequestDispatcher rd = servletContext.getRequestDispatcher(view);
					if (rd != null) {
						rd.forward(request, response);
					} else {
						log.error("HttpRequestProcessor.processRequest(): forward not found - " + view, null);
						// No dispatcher for the view path yields a 404 response.
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
				}
			} finally {
				// The pooled objects and the event are returned even if the redirect or forward throws.
				cleanup(errors, contextWrapper);
				if (event != null) {
					app.release(event);
				}
			}
			if (WAFActivator.PROFILING) {
				start = System.currentTimeMillis() - start;
				log.info("HttpRequestProcessor.processRequest(): The page " + view + " is processed for " + start
						+ " milliseconds.");
			}
		} else {
			// Example: servlet path "/app", default event "home" and query "x=1" give the redirect
			// "/app/home?x=1".
			String path = request.getServletPath() + "/" + app.getDefaultEventName();
			if (request.getQueryString() != null) {
				path = path + "?" + request.getQueryString();
			}
			response.sendRedirect(path);
		}
	}

	private static void cleanup(Errors errors, ContextWrapper contextWrapper) {
		if (errors != null) {
			PooledObjects.release(errors);
		}
		if (contextWrapper != null) {
			PooledObjects.release(contextWrapper);
		}
	}
}
