/*
 * One step of an event. The handlers of an event run in order until one returns the view.
 */
package org.mbs.services.webfw.waf;

import org.mbs.services.webfw.util.ContextWrapper;
import org.virtuas.tm2.event.Event;

public interface EventHandler {
	/**
	 * Null passes the event to the next handler.
	 */
	ForwardDef handle(Event event, ContextWrapper context) throws Exception;
}
