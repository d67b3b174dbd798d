/*
 * Minimal HttpContext used when a front controller is registered lazily: it admits every request
 * and supplies no MIME types or resources.
 */
package com.zalnoren.mbs.impl.services.webfw.waf;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class DummyHttpContext implements HttpContext {
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) {
		return true;
	}
	public String getMimeType(String name) {
		return null;
	}
	public URL getResource(String name) {
		return null;
	}
}
