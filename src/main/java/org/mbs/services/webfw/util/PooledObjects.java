/*
 * Pools of the Errors and ContextWrapper objects that each request takes. Objects are cleared when
 * they are released, so every object handed out is empty. Safe across threads.
 */
package org.mbs.services.webfw.util;

import java.util.Stack;

import org.virtuas.tm2.errors.Errors;

public class PooledObjects {
	private static Stack errorsPool = new Stack();
	private static Stack contextPool = new Stack();

	public static Errors getErrors() {
		synchronized (errorsPool) {
			return errorsPool.isEmpty() ? new Errors() : (Errors) errorsPool.pop();
		}
	}

	public static ContextWrapper getContext() {
		synchronized (contextPool) {
			return contextPool.isEmpty() ? new ContextWrapper() : (ContextWrapper) contextPool.pop();
		}
	}

	public static void release(Errors errors) {
		errors.clear();
		errorsPool.push(errors);
	}

	public static void release(ContextWrapper context) {
		context.setErrors(null);
		context.setHttpRequest(null);
		context.setHttpResponse(null);
		contextPool.push(context);
	}
}
