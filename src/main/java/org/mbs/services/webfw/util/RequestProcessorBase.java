/*
 * Steps that a request processor shares: authorization, filling and validating the event, the
 * handler chain and redirect URLs.
 */
package org.mbs.services.webfw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.mbs.services.webfw.waf.EventHandler;
import org.mbs.services.webfw.waf.ForwardDef;
import org.mbs.services.webfw.waf.WebAppConfig;
import org.virtuas.tm2.TM2Exception;
import org.virtuas.tm2.errors.Errors;
import org.virtuas.tm2.event.Event;

public abstract class RequestProcessorBase {
	/**
	 * An event without roles is open to all; otherwise the user must be in one of its roles.
	 */
	protected static boolean isUserAuthorizedForEvent(String eventName, WebAppConfig app, HttpServletRequest request) {
		String[] roles = app.getRoles(eventName);
		if (roles == null || roles.length == 0) {
			return true;
		}
		for (int i = 0; i < roles.length; i++) {
			if (request.isUserInRole(roles[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every request parameter into the event, then lets it validate when asked. True when
	 * errors stays empty.
	 */
	protected static boolean mapRequestToEvent(Event event, boolean validate, HttpServletRequest request, Errors errors) {
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			event.setParameter(name, request.getParameter(name));
		}
		if (validate) {
			event.validate(errors);
		}
		return errors.isEmpty();
	}

	/**
	 * Runs the handlers of the event in order; the first view returned ends the chain. The last
	 * argument is for processors other than the HTTP one, which passes null.
	 */
	protected static ForwardDef callHandlers(String eventName, Event event, WebAppConfig app, ContextWrapper context,
			Object other) throws Exception {
		EventHandler[] handlers = app.getHandlers(eventName);
		for (int i = 0; handlers != null && i < handlers.length; i++) {
			ForwardDef result = handlers[i].handle(event, context);
			if (result != null) {
				return result;
			}
		}
		throw new TM2Exception("No handler of event " + eventName + " in application " + app.getFrontAlias()
				+ " returned a view");
	}

	protected static String encodeRedirectURL(String url, ContextWrapper context) {
		return context.getHttpResponse().encodeRedirectURL(url);
	}
}
