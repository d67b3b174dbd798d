/*
 * A view that a request goes to: a path, and whether that path names an event whose handlers
 * decide the view, and whether the client is redirected instead of the request forwarded.
 */
package org.mbs.services.webfw.waf;

public class ForwardDef {
	private String path;
	private boolean event;
	private boolean redirect;

	public ForwardDef(String path, boolean event, boolean redirect) {
		this.path = path;
		this.event = event;
		this.redirect = redirect;
	}

	public String getPath() {
		return path;
	}

	public boolean isEvent() {
		return event;
	}

	public boolean isRedirect() {
		return redirect;
	}
}
