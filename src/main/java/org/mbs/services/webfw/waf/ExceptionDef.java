/*
 * The view for a mapped exception. The throwable is put in a request attribute under the key
 * before the view is shown or its event runs.
 */
package org.mbs.services.webfw.waf;

public class ExceptionDef extends ForwardDef {
	private String key;

	public ExceptionDef(String key, String path, boolean event) {
		super(path, event, false);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
