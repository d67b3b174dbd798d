/*
 * Runs the built bundle in a Felix framework with Felix HTTP Jetty on a free loopback port, with
 * the application of testapp/ installed as a bundle of its own, and checks publishing, event
 * dispatch and unpublishing over HTTP.
 */
package com.zalnoren.mbs.impl.services.webfw.waf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The framework, its bundles and TestApp's static vectors live for the whole class, so each test
 * registers its configs under its own front alias to keep out of the others' way.
 */
public class WAFIT {
	private static final String APP_PACKAGE = "com/zalnoren/mbs/impl/services/webfw/waf/testapp/";
	private static Framework felix;
	private static Bundle jetty;
	private static Bundle waf;
	private static Bundle app;
	private static int port;

	@BeforeClass
	public static void startFelix() throws Exception {
		// Binding port 0 lets the system pick a free loopback port; the socket is closed at once
		// so Felix HTTP can bind that port through the config below.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		socket.close();
		Map config = new HashMap();
		// A new temporary storage directory keeps bundles cached by earlier runs out of this
		// framework.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.apache.felix.http.host", "127.0.0.1");
		felix = new FrameworkFactory().newFramework(config);
		felix.start();
		BundleContext bc = felix.getBundleContext();
		Vector bundles = new Vector();
		for (String jar : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Only the jars on the class path whose names match are installed; the Jetty and WAF
			// bundles are kept so tests can stop and restart them.
			if (jar.matches(".*(http\\.servlet-api|useradmin|felix\\.log|http\\.jetty|webfw-waf).*\\.jar")) {
				Bundle bundle = bc.installBundle(new File(jar).toURI().toString());
				bundles.add(bundle);
				jetty = jar.contains("jetty") ? bundle : jetty;
				waf = jar.contains("webfw-waf") ? bundle : waf;
			}
		}
		app = bc.installBundle("testapp", new ByteArrayInputStream(appBundle()));
		bundles.add(app);
		// Every bundle is installed before any is started, so resolving a bundle can wire its
		// imports to bundles that were installed after it.
		for (int i = 0; i < bundles.size(); i++) {
			((Bundle) bundles.get(i)).start();
		}
		// Without this wait the first test could hit the port before Jetty listens.
		waitForHttp();
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	/**
	 * The classes of testapp/ in a bundle that imports what they use.
	 */
	private static byte[] appBundle() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "testapp");
		// The app bundle holds only its own classes, so each package they use must be imported
		// here for them to load in the framework.
		manifest.getMainAttributes().putValue("Import-Package", "javax.servlet,javax.servlet.http,"
				+ "org.osgi.framework,org.osgi.service.http,org.osgi.service.log,org.osgi.service.useradmin,"
				+ "org.mbs.services.webfw.waf,org.mbs.services.webfw.util,org.virtuas.tm2.errors,org.virtuas.tm2.event");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(out, manifest);
		for (File file : new File("target/test-classes/" + APP_PACKAGE).listFiles()) {
			jar.putNextEntry(new ZipEntry(APP_PACKAGE + file.getName()));
			jar.write(Files.readAllBytes(file.toPath()));
		}
		jar.close();
		return out.toByteArray();
	}

	private static Object call(String method, Object... args) throws Exception {
		// Loading through the app bundle gives the TestApp class that the bundle itself uses, so
		// the static vectors read here are the ones its handlers fill.
		Class type = app.loadClass(APP_PACKAGE.replace('/', '.') + "TestApp");
		for (java.lang.reflect.Method m : type.getMethods()) {
			if (m.getName().equals(method)) {
				return m.invoke(null, args);
			}
		}
		// Reached when no public method has the name, for example call("CONTEXTS") reads the
		// static field CONTEXTS.
		return type.getField(method).get(null);
	}

	private static ServiceRegistration register(String front, String kind) throws Exception {
		return (ServiceRegistration) call("register", app.getBundleContext(), front, kind);
	}

	/**
	 * Extra arguments are header name and value pairs, such as "X-User", "bob"; the default
	 * HttpClient follows no redirects, so tests see 302 responses and their Location.
	 */
	private static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Any HTTP answer, even a 404, counts as ready; only connection failures are retried, 100
	 * times 100 ms apart, after which it returns without failing.
	 */
	private static void waitForHttp() throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				get("/");
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void eagerConfigWaitsForHttpServiceAndPortletConfigIsSkipped() throws Exception {
		// With Jetty stopped there is no HttpService, so the configs registered next can only be
		// published once it comes back.
		jetty.stop();
		register("/e", null);
		register("/p", "portlet_category");
		jetty.start();
		waitForHttp();
		// The view servlet's title is "view of " plus its alias and its path info is "/x", giving
		// the expected body.
		assertEquals("view of /ev: /x error=null", get("/ev/x").body());
		assertEquals(200, get("/eres/TestApp.class").statusCode());
		assertEquals(302, get("/e").statusCode());
		assertEquals(404, get("/p").statusCode());
		assertEquals(404, get("/pv/x").statusCode());
	}

	@Test
	public void lazyFrontRedirectsFirstRequestThenServesTheApp() throws Exception {
		register("/l", "WebAppConfig.FrontAlias");
		// A lazy config publishes nothing before its front gets a request, so its view servlet is
		// still absent.
		assertEquals(404, get("/lv/x").statusCode());
		HttpResponse<String> first = get("/l/show?id=3");
		assertEquals(302, first.statusCode());
		assertTrue(first.headers().firstValue("Location").get().endsWith("/l/show?id=3"));
		assertEquals("view of /lv: /show error=null", get("/l/show?id=3").body());
		assertEquals(200, get("/lres/TestApp.class").statusCode());
	}

	@Test
	public void eventForwardsOrRedirectsWithNoCacheHeaders() throws Exception {
		register("/d", null);
		HttpResponse<String> shown = get("/d/show");
		assertEquals("view of /dv: /show error=null", shown.body());
		assertEquals("no-cache", shown.headers().firstValue("Pragma").get());
		assertEquals("private, no-cache, no-store, must-revalidate, max-age=0",
				shown.headers().firstValue("Cache-Control").get());
		ZonedDateTime modified = ZonedDateTime.parse(shown.headers().firstValue("Last-Modified").get(),
				DateTimeFormatter.RFC_1123_DATE_TIME);
		// Last-Modified must lie within 60 seconds of the test's clock.
		assertTrue(Math.abs(modified.toEpochSecond() - System.currentTimeMillis() / 1000) < 60);
		HttpResponse<String> redirected = get("/d/go");
		assertEquals(302, redirected.statusCode());
		assertTrue(redirected.headers().firstValue("Location").get().endsWith("/elsewhere"));
	}

	@Test
	public void noEventRedirectsToDefaultEventKeepingQuery() throws Exception {
		register("/f", null);
		HttpResponse<String> response = get("/f?x=1");
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/f/show?x=1"));
	}

	@Test
	public void cancelRunsCancelViewEventOrFailsWithoutOne() throws Exception {
		register("/c", null);
		// The cancel parameter on "form" runs the event "show", whose handlers pick the view;
		// "bare" has no cancel view, so the request fails with 500.
		assertEquals("view of /cv: /show error=null", get("/c/form?org.virtuas.tm2.CANCEL=1").body());
		assertEquals(500, get("/c/bare?org.virtuas.tm2.CANCEL=1").statusCode());
	}

	@Test
	public void failedValidationGoesToInputViewOrFailsWithoutOne() throws Exception {
		register("/v", null);
		// Without a name, validation of "form" fails and its input view is shown; "bare" fails
		// validation too but has no input view.
		assertEquals("view of /vv: /input error=null", get("/v/form").body());
		assertEquals("view of /vv: /form error=null", get("/v/form?name=ann").body());
		assertEquals(500, get("/v/bare").statusCode());
	}

	@Test
	public void refusedUserIsMappedAndUnmappedFailureReturnsPooledObjects() throws Exception {
		register("/a", null);
		// A request without X-User has no remote user, so the message carries an empty name
		// between "User" and "not".
		assertEquals("view of /av: /denied error=java.lang.SecurityException: User  not authorized for event admin"
				+ " in application /a", get("/a/admin").body());
		// Roles are matched by substring against the X-Roles header, and "guest" contains neither
		// "clerk" nor "admin".
		assertTrue(get("/a/admin", "X-User", "bob", "X-Roles", "guest").body().contains("User bob not authorized"));
		assertEquals("view of /av: /admin error=null", get("/a/admin", "X-User", "ann", "X-Roles", "admin").body());
		assertEquals(500, get("/a/fail").statusCode());
		get("/a/show");
		Vector contexts = (Vector) call("CONTEXTS");
		// The failing handler and the later "show" handler both record their wrapper, so the same
		// instance in the last two entries shows the wrapper went back to the pool after the
		// unmapped failure.
		assertSame(contexts.get(contexts.size() - 2), contexts.get(contexts.size() - 1));
	}

	@Test
	public void goneConfigOrStoppedBundleIsUnpublished() throws Exception {
		ServiceRegistration gone = register("/u", null);
		ServiceRegistration kept = register("/k", null);
		assertEquals(200, get("/u/show").statusCode());
		gone.unregister();
		assertEquals(404, get("/u/show").statusCode());
		assertEquals(404, get("/uv/x").statusCode());
		assertEquals(404, get("/ures/TestApp.class").statusCode());
		waf.stop();
		assertEquals(404, get("/k/show").statusCode());
		assertEquals(404, get("/kres/TestApp.class").statusCode());
		// After the WAF bundle stops, no bundle still holds the config service.
		assertNull(kept.getReference().getUsingBundles());
		waf.start();
		assertEquals(200, get("/k/show").statusCode());
	}

	@Test
	public void takenAliasRollsBackAndReachesTheApp() throws Exception {
		// The alias /tres is taken before the config is registered, so publishing its resources
		// fails.
		call("take", app.getBundleContext(), "/tres");
		register("/t", null);
		// The view servlet registered earlier for /t is removed again after the failure.
		assertEquals(404, get("/tv/x").statusCode());
		assertTrue(((Vector) call("DEPLOYMENT_ERRORS")).toString().contains("/tres"));
	}

	@Test
	public void debugLinesOnlyWithSwitchAndAllLinesToLogService() throws Exception {
		register("/g", null);
		// The new LogService ranks 100, and WAF is restarted so that its log looks the service up
		// again.
		call("logTo", app.getBundleContext());
		Vector logged = (Vector) call("LOGGED");
		waf.stop();
		waf.start();
		get("/g/fail");
		assertTrue(logged.toString().contains("[WAF] Failed to process request"));
		assertFalse(logged.toString().contains("[WAF] HttpFrontController.service()"));
		System.setProperty("org.mbs.services.webfw.waf.debug", "true");
		waf.stop();
		waf.start();
		// Clearing the property right after the start, before the request, relies on the debug
		// switch being read when the bundle starts.
		System.clearProperty("org.mbs.services.webfw.waf.debug");
		get("/g/show");
		assertTrue(logged.toString().contains("[WAF] HttpFrontController.service()"));
	}
}
