/*
 * What the handlers of one request see: its Errors, request and response.
 */
package org.mbs.services.webfw.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.virtuas.tm2.errors.Errors;

/**
 * Instances are reused through PooledObjects, whose release sets all three fields back to null, so
 * a wrapper carries request state only between being taken and being released.
 */
public class ContextWrapper {
	private Errors errors;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public Errors getErrors() {
		return errors;
	}

	public void setErrors(Errors errors) {
		this.errors = errors;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	public void setHttpRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getHttpResponse() {
		return response;
	}

	public void setHttpResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Needs setHttpRequest since the last release; on a released wrapper the request is null and
	 * this throws NullPointerException.
	 */
	public void setRequestAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}
}
