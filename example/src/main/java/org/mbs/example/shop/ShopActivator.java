/*
 * Starts the example: the shop is published at once under /shop, the help desk is the same
 * application registered with the WebAppConfig.FrontAlias property, so its front at /help is
 * registered first and the config is fetched on the first request.
 */
package org.mbs.example.shop;

import java.util.Hashtable;

import org.mbs.services.webfw.waf.WebAppConfig;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ShopActivator implements BundleActivator {
	public void start(BundleContext bc) {
		bc.registerService(WebAppConfig.class.getName(), new ShopApp("/shop"), null);
		Hashtable properties = new Hashtable();
		properties.put("WebAppConfig.FrontAlias", "/help");
		bc.registerService(WebAppConfig.class.getName(), new ShopApp("/help"), properties);
	}

	/**
	 * The framework unregisters the configs, and the framework bundle then unpublishes them.
	 */
	public void stop(BundleContext bc) {
	}
}
