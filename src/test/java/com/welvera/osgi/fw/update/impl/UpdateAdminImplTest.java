/*
 * Builds UpdateAdminImpl through its bind methods and activate, and runs it against an HttpServer
 * on a free local port that serves the site map by path. Each test edits frameworkProperties,
 * config or site before or after activation and then drives the admin. It checks the status, the
 * event topics collected in events and the files left in a TemporaryFolder. persistenceFile,
 * timerService and platformTimer are shared by every activate() call in one test, so a second
 * instance sees what the first one stored. setUp must run first, because path() and serve() depend
 * on the folder and the port it sets up.
 */
package com.welvera.osgi.fw.update.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.prosyst.mbs.services.platform.PlatformStateListener;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;
import com.sun.net.httpserver.HttpServer;
import com.welvera.osgi.fw.platformstub.internal.FilePersistenceService;
import com.welvera.osgi.fw.platformstub.internal.TimerService;
import com.welvera.osgi.fw.update.UpdateMode;
import com.welvera.osgi.fw.update.UpdateStatus;
import com.welvera.osgi.fw.utils.software.Version;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Drives UpdateAdminImpl as SCR joins it, against a local update site.
 */
public class UpdateAdminImplTest {

	/**
	 * Prefix that topics() strips, so update events read as bare names such as STARTED; topics
	 * with another prefix stay whole.
	 */
	private static final String TOPIC = "com/welvera/services/update/UpdateEvent/";
	private static final byte[] UPDATE = "update".getBytes(StandardCharsets.UTF_8);
	/**
	 * Digest announced for the UPDATE body. The tests that expect DONE use it, and the md5 test
	 * passes a different value to force FAILED.
	 */
	private static final String UPDATE_MD5 = "3ac340832f29c11538fbe2d6f75e8bcc";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Maps paths to bodies. It is a ConcurrentHashMap because the server's threads read it while
	 * the tests change it.
	 */
	private final Map<String, byte[]> site = new ConcurrentHashMap<>();
	/**
	 * Every event the admin posts or sends, in order. It is a CopyOnWriteArrayList because the
	 * update thread adds to it while the test thread reads it.
	 */
	private final List<Event> events = new CopyOnWriteArrayList<>();
	/**
	 * Answers BundleContext.getProperty in activate(); a key that is absent gives null.
	 */
	private final Map<String, String> frameworkProperties = new HashMap<>();
	private final Map<String, Object> config = new HashMap<>();
	private HttpServer server;
	/**
	 * Set by tests and read on the server's handler threads; null lets every request through.
	 */
	private volatile String requiredAuthorization;
	private volatile boolean slow;
	/**
	 * A spy on a real TimerService, so its scheduling actually runs and the calls made to it can
	 * still be verified.
	 */
	private Timer timerService;
	/**
	 * A plain mock that never fires, so tests capture its listeners and call them by hand.
	 */
	private Timer platformTimer;
	private File persistenceFile;
	private ServiceRegistration<?> registration;
	/**
	 * Captured by activate() from registerService, so tests can push platform states to the admin.
	 */
	private PlatformStateListener platformStateListener;

	@Before
	public void setUp() throws Exception {
		// Port 0 asks for a free port; httpbaseurl is built from the port actually bound.
		this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		this.server.createContext("/", exchange -> {
			byte[] body = this.site.get(exchange.getRequestURI().getPath());
			boolean allowed = this.requiredAuthorization == null
					|| this.requiredAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			// A missing path gives 404 before authorization is checked, so a wrong login on a
			// missing file still reads as 404. Otherwise the response is 401 or 200.
			int code = body == null ? 404 : allowed ? 200 : 401;
			// -1 tells HttpServer that no body follows; a 200 declares the full length up front.
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				// The body goes out in 1024-byte chunks, each flushed, so slow adds 100 ms per
				// chunk: 64 KiB is 64 chunks, about 6.4 s.
				for (int i = 0; code == 200 && i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					pause(this.slow ? 100 : 0);
				}
			}
		});
		this.server.start();
		this.frameworkProperties.put("model.name", "box");
		this.frameworkProperties.put("com.welvera.application.version", "1.0.0");
		this.frameworkProperties.put("updateadmin.httpbaseurl", "http://localhost:" + this.server.getAddress().getPort() + "/");
		// Stays off unless a test turns it on before activate().
		this.config.put("updateadmin.checkonstartup", false);
		this.config.put("updateadmin.checkperiod", 21600000L);
		this.config.put("updateadmin.downloadretrycount", 3);
		this.config.put("updateadmin.downloadpath", path("download"));
		this.config.put("updateadmin.downloadtimeout", 5000);
		this.config.put("updateadmin.installationpath", path("install"));
		this.config.put("updateadmin.manifestname", "manifest.json");
		// The oversize case passes exactly this size, and the test expects it to be refused.
		this.config.put("updateadmin.maxfilesize", 209715200L);
		// Marker file that the platform-state test expects to appear after state 100.
		this.config.put("updateadmin.platformstatefile", path("state/started"));
		this.timerService = spy(new TimerService());
		this.platformTimer = mock(Timer.class);
		// The file goes away with the TemporaryFolder after each test, while activations within
		// one test share it.
		this.persistenceFile = new File(this.folder.getRoot(), "persistence.ser");
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once, without waiting for exchanges in flight.
		this.server.stop(0);
		((TimerService) this.timerService).shutdown();
	}

	@Test
	public void startupCheckDownloadsChecksMd5AndInstalls() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		new File(path("install")).mkdirs();
		// A stale file that the assertions below expect to be gone once update.bin is installed.
		new File(path("install/old.bin")).createNewFile();
		this.config.put("updateadmin.checkonstartup", true);
		UpdateAdminImpl admin = activate();
		// The startup check runs on updateThread; join waits for it, up to 5000 ms.
		admin.updateThread.join(5000);
		assertEquals(UpdateStatus.DONE, admin.getUpdateInfo().getStatus());
		assertEquals(Arrays.asList("STATECHANGED", "STARTED", "STATECHANGED", "DONE", "STATECHANGED"), topics());
		// Index 3 is the DONE event. It is expected to carry the running version 1.0.0, not the
		// new 1.1.0.
		assertEquals("1.0.0", this.events.get(3).getProperty("server.version.label"));
		assertEquals(Collections.singletonList("update.bin"), Arrays.asList(new File(path("install")).list()));
		// The downloaded file is expected not to stay in the download folder after installation.
		assertArrayEquals(new String[0], new File(path("download")).list());
	}

	@Test
	public void olderOrOversizedManifestGivesIdleAndMissingOneManifestFailed() throws Exception {
		UpdateAdminImpl admin = activate();
		admin.setUpdateMode(UpdateMode.ON_DEMAND);
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		// In ON_DEMAND this leaves 1.1.0 as the last manifest. The next run with 1.0.0, equal to
		// the running version, is expected to give IDLE and to clear it.
		admin.processUpdate(false);
		serve("1.0.0", UPDATE.length, UPDATE_MD5);
		admin.processUpdate(false);
		assertEquals(UpdateStatus.IDLE, admin.getUpdateInfo().getStatus());
		assertNull(admin.getLastManifest());
		// A size equal to maxfilesize, 209715200, is also expected to give IDLE, so the limit
		// excludes its own value.
		serve("1.1.0", 209715200L, UPDATE_MD5);
		admin.processUpdate(false);
		assertEquals(UpdateStatus.IDLE, admin.getUpdateInfo().getStatus());
		// With an empty site the manifest request gets 404, which is expected to give
		// MANIFEST_FAILED rather than FAILED.
		this.site.clear();
		admin.processUpdate(false);
		assertEquals(UpdateStatus.MANIFEST_FAILED, admin.getUpdateInfo().getStatus());
	}

	@Test
	public void md5MismatchOrAFileThatNeverArrivesFails() throws Exception {
		UpdateAdminImpl admin = activate();
		// A manifest md5 different from UPDATE_MD5 while the body is still UPDATE, so the digest
		// check must fail.
		serve("1.1.0", UPDATE.length, "00000000000000000000000000000000");
		admin.processUpdate(false);
		assertEquals(UpdateStatus.FAILED, admin.getUpdateInfo().getStatus());
		assertArrayEquals(new String[0], new File(path("download")).list());
		// The installation folder is expected not even to be created when the check fails.
		assertFalse(new File(path("install")).exists());
		// With update.bin gone the manifest still loads but the file request gets 404, so this
		// FAILED comes from the download step. events is cleared so only this run's topics are
		// checked.
		this.site.remove("/box/update.bin");
		this.events.clear();
		admin.processUpdate(false);
		assertEquals(UpdateStatus.FAILED, admin.getUpdateInfo().getStatus());
		assertTrue(topics().contains("FAILED"));
	}

	@Test
	public void onDemandAnnouncesOnceAndWaitsUntilLaunchedButNeverLaunchesNothing() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		UpdateAdminImpl admin = activate();
		admin.setUpdateMode(UpdateMode.ON_DEMAND);
		// Two runs against the same manifest. The frequency check below expects AVAILABLE only
		// once, so the same version is not announced twice.
		admin.processUpdate(false);
		admin.processUpdate(false);
		assertEquals(UpdateStatus.WAITING, admin.getUpdateInfo().getStatus());
		assertEquals(1, Collections.frequency(topics(), "AVAILABLE"));
		assertEquals("1.1.0", admin.getLastManifest().getVersion());
		// launchUpdate runs on updateThread, hence the join before the status is read.
		admin.launchUpdate(true);
		admin.updateThread.join(5000);
		assertEquals(UpdateStatus.DONE, admin.getUpdateInfo().getStatus());
		assertTrue(new File(path("install/update.bin")).exists());

		// events is cleared after setUpdateMode, so its CONFIGURATIONCHANGED event is left out. In
		// NEVER, the launch is expected to post nothing.
		admin.setUpdateMode(UpdateMode.NEVER);
		this.events.clear();
		admin.launchUpdate(true);
		admin.updateThread.join(5000);
		assertEquals(Collections.emptyList(), topics());
	}

	@Test
	public void setUpdateModeAnnouncesRemovesTheTimerAndIsRestored() throws Exception {
		UpdateAdminImpl admin = activate();
		// Drops the calls made during activate(), so the verify below counts only what
		// setUpdateMode does.
		clearInvocations(this.timerService);
		admin.setUpdateMode(UpdateMode.NEVER);
		assertEquals(Collections.singletonList("CONFIGURATIONCHANGED"), topics());
		// 2 is NEVER's persisted int value in UpdateMode.
		assertEquals(2, this.events.get(0).getProperty("mode"));
		// The admin itself is the TimerListener, registered under event 0.
		verify(this.timerService).removeListener(admin, 0);
		// A fresh instance reading the same persistenceFile is expected to come back in NEVER.
		assertEquals(UpdateMode.NEVER, activate().getUpdateMode());
	}

	@Test
	public void stopUpdateCancelsARunningDownload() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		// Replaces the 6-byte UPDATE body with 64 KiB, so with slow set the download lasts about
		// 6.4 s, long enough to stop it midway.
		this.site.put("/box/update.bin", new byte[64 * 1024]);
		this.slow = true;
		UpdateAdminImpl admin = activate();
		admin.launchUpdate(true);
		// Waiting for DOWNLOADING makes stopUpdate hit the transfer itself rather than an earlier
		// step.
		await(() -> admin.getUpdateInfo().getStatus() == UpdateStatus.DOWNLOADING);
		admin.stopUpdate();
		admin.updateThread.join(5000);
		assertTrue(topics().contains("CANCELED"));
		assertFalse(new File(path("install")).exists());
	}

	@Test
	public void checkUpdateAnnouncesWithoutChangingTheStatus() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		UpdateAdminImpl admin = activate();
		// There is no join: checkUpdate is expected to have posted AVAILABLE by the time it
		// returns, and to leave the status IDLE.
		admin.checkUpdate();
		assertEquals(Collections.singletonList("AVAILABLE"), topics());
		// The AVAILABLE event is expected to carry the manifest under the keys
		// VersionInfo.getProperties uses.
		assertEquals("1.1.0", this.events.get(0).getProperty("version"));
		assertEquals(UpdateStatus.IDLE, admin.getUpdateInfo().getStatus());
	}

	@Test
	public void basicAuthenticationSendsTheConfiguredLogin() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		// The exact header the server demands; the login and password set below have to produce
		// it.
		this.requiredAuthorization = "Basic dXNlcjpzZWNyZXQ=";
		this.frameworkProperties.put("welvera.authentication.enabled", "true");
		this.frameworkProperties.put("welvera.authentication.login", "user");
		this.frameworkProperties.put("welvera.authentication.password", "secret");
		UpdateAdminImpl admin = activate();
		admin.processUpdate(false);
		assertEquals(UpdateStatus.DONE, admin.getUpdateInfo().getStatus());
		// A second instance with the wrong password gets 401 on the manifest, which is expected to
		// give MANIFEST_FAILED.
		this.frameworkProperties.put("welvera.authentication.password", "wrong");
		UpdateAdminImpl refused = activate();
		refused.processUpdate(false);
		assertEquals(UpdateStatus.MANIFEST_FAILED, refused.getUpdateInfo().getStatus());
	}

	@Test
	public void modifiedConfigurationMovesTheInstallationAndReschedulesTheCheck() throws Exception {
		serve("1.1.0", UPDATE.length, UPDATE_MD5);
		UpdateAdminImpl admin = activate();
		// A copy, so this.config, which later activate() calls read, stays unchanged.
		Map<String, Object> changed = new HashMap<>(this.config);
		changed.put("updateadmin.installationpath", path("elsewhere"));
		// A checkperiod of 100 makes the rescheduled check run without any call from the test, and
		// the await waits for it to install into the new path.
		changed.put("updateadmin.checkperiod", 100L);
		admin.modified(null, changed);
		await(() -> new File(path("elsewhere/update.bin")).exists());
		// The file is now 2048 bytes, sent as two chunks 100 ms apart. With downloadtimeout at 20,
		// that pause is expected to end in a FAILED event; the put below overrides the body that
		// serve set.
		serve("1.1.0", 2048, "");
		this.site.put("/box/update.bin", new byte[2048]);
		this.slow = true;
		changed.put("updateadmin.downloadtimeout", 20);
		admin.modified(null, changed);
		await(() -> topics().contains("FAILED"));
	}

	@Test
	public void disabledUpdatesKeepOnlyThePlatformStateListenerUntilDeactivation() throws Exception {
		// With updates disabled, the admin is expected to schedule nothing on timerService but
		// still register its platform state listener, and to undo both on deactivate.
		this.frameworkProperties.put("updateadministrator.enabled", "false");
		UpdateAdminImpl admin = activate();
		verify(this.timerService, never()).addNotifyListener(any(), anyInt(), anyInt(), anyLong(), anyInt());
		assertTrue(this.platformStateListener != null);
		admin.deactivate(null, this.config);
		verify(this.registration).unregister();
		verify(this.timerService).removeListener(admin, 0);
	}

	@Test
	public void platformStateCreatesTheMarkerAndAnnouncesStartAndStop() throws Exception {
		activate();
		// 100 is the started state that the platform reports.
		this.platformStateListener.stateChanged(100);
		assertTrue(new File(path("state/started")).exists());
		ArgumentCaptor<TimerListener> started = ArgumentCaptor.forClass(TimerListener.class);
		// Expects a one-shot (type 0) notify after 5000 ms with priority 5 and event 1.
		// platformTimer is a mock, so the next line fires it by hand.
		verify(this.platformTimer).addNotifyListener(started.capture(), eq(5), eq(0), eq(5000L), eq(1));
		started.getValue().timer(1);
		// Integer.MAX_VALUE is the stopping state. The server STARTED event is expected from the
		// timer and STOPPED from this call, in that order.
		this.platformStateListener.stateChanged(Integer.MAX_VALUE);
		assertEquals(Arrays.asList("com/welvera/services/server/STARTED", "com/welvera/services/server/STOPPED"),
				Arrays.asList(this.events.get(0).getTopic(), this.events.get(1).getTopic()));
		assertEquals("1.0.0", this.events.get(0).getProperty("server.version.label"));
	}

	@Test
	public void versionsOrderByNumberAndOnlyAnIntegerModeIsRestored() throws Exception {
		// The comparison is numeric: compared as strings, 1.10.0 would sort before 1.9.0.
		assertTrue(new Version("1.10.0").compareTo(new Version("1.9.0")) > 0);
		UpdateConfiguration configuration = new UpdateConfiguration();
		// Round-trips ON_DEMAND through toMap and fromMap.
		configuration.fromMap(new UpdateConfiguration(UpdateMode.ON_DEMAND).toMap());
		assertEquals(UpdateMode.ON_DEMAND, configuration.getUpdateMode());
		// A Long 2, NEVER's value, is expected to be ignored and leave ON_DEMAND, so only an
		// Integer mode is read back.
		configuration.fromMap(Collections.singletonMap(UpdateConfiguration.PROP_UPDATE_MODE, 2L));
		assertEquals(UpdateMode.ON_DEMAND, configuration.getUpdateMode());
	}

	/**
	 * Each call builds a fresh admin with new context mocks but the same timerService,
	 * platformTimer and persistenceFile. It also overwrites registration and platformStateListener
	 * with the new instance's.
	 */
	private UpdateAdminImpl activate() {
		BundleContext bundleContext = mock(BundleContext.class);
		// Properties are looked up when the answer runs, so edits to frameworkProperties made
		// before activate() take effect.
		when(bundleContext.getProperty(any())).thenAnswer(call -> this.frameworkProperties.get(call.getArgument(0)));
		this.registration = mock(ServiceRegistration.class);
		// Only a registration under PlatformStateListener's class name is captured; any other
		// registerService call gets the mock's default, null.
		when(bundleContext.registerService(eq(PlatformStateListener.class.getName()), any(), any())).thenAnswer(call -> {
			this.platformStateListener = call.getArgument(1);
			return this.registration;
		});
		ComponentContext context = mock(ComponentContext.class);
		when(context.getBundleContext()).thenReturn(bundleContext);
		UpdateAdminImpl admin = new UpdateAdminImpl();
		admin.bindTimerService(this.timerService);
		admin.bindTimer(this.platformTimer);
		admin.bindPersistenceService(new FilePersistenceService(this.persistenceFile));
		// sendEvent goes through postEvent, so both synchronous and asynchronous events land in
		// the same list.
		admin.bindEventAdmin(new EventAdmin() {
			@Override
			public void postEvent(Event event) {
				UpdateAdminImplTest.this.events.add(event);
			}

			@Override
			public void sendEvent(Event event) {
				postEvent(event);
			}
		});
		admin.activate(context, this.config);
		return admin;
	}

	private void serve(String version, long size, String md5) {
		// The manifest and the file sit under /box/, the model.name set in setUp, and fileUrl is
		// absolute on the local server.
		String base = this.frameworkProperties.get("updateadmin.httpbaseurl") + "box/";
		String manifest = "{\"version\":\"" + version + "\",\"date\":\"2026-12-01\",\"size\":" + size
				+ ",\"fileUrl\":\"" + base + "update.bin\",\"md5\":\"" + md5 + "\"}";
		this.site.put("/box/manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
		// This also resets update.bin to UPDATE, so a test that wants another body puts it after
		// calling serve.
		this.site.put("/box/update.bin", UPDATE);
	}

	private List<String> topics() {
		List<String> topics = new ArrayList<>();
		for (Event event : this.events) {
			// Events from other topic trees, such as the server STARTED and STOPPED, keep their
			// full topic.
			topics.add(event.getTopic().replace(TOPIC, ""));
		}
		return topics;
	}

	private String path(String name) {
		return new File(this.folder.getRoot(), name).getPath();
	}

	private static void await(BooleanSupplier condition) {
		// Polls every 20 ms and fails with "timed out" after 5000 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(20);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// sleep clears the interrupt flag, so this sets it again for the thread's owner to
			// see.
			Thread.currentThread().interrupt();
		}
	}
}
