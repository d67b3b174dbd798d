/*
 * A web application, registered as a service by an application bundle. Without the FrontAlias
 * service property it is published at once under getFrontAlias(); with it, a front is registered
 * under that property's value and the config is fetched on the first request.
 */
package org.mbs.services.webfw.waf;

import java.util.Dictionary;

import org.osgi.service.http.HttpContext;
import org.virtuas.tm2.event.Event;

public interface WebAppConfig {
	/**
	 * Alias of the front controller, for example "/shop".
	 */
	String getFrontAlias();

	HttpContext getHttpContext();

	/**
	 * Servlets keyed by alias, or null.
	 */
	Dictionary getServlets();

	Dictionary getInitParams(String alias);

	/**
	 * Pairs of alias and resource name, or null.
	 */
	String[][] getResources();

	void handleDeploymentError(Exception e);

	String getDefaultEventName();

	/**
	 * An event to fill from the request; it is given back through release.
	 */
	Event getEvent(String eventName);

	void release(Event event);

	/**
	 * Roles of which the user must hold one; null or empty lets every user in.
	 */
	String[] getRoles(String eventName);

	EventHandler[] getHandlers(String eventName);

	boolean doValidate(String eventName);

	ForwardDef getInputView(String eventName);

	ForwardDef getCancelView(String eventName);

	/**
	 * Null when the throwable is not mapped.
	 */
	ExceptionDef getExceptionView(Throwable t);
}
