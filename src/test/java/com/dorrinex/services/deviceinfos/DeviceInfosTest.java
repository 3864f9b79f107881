/*
 * Checks DeviceInfos' connection type, its reachability checks and its package lookups. The active
 * network is set through the ConnectivityManager shadow. getConnectionType returns a NetworkType
 * ordinal, and the awaited UpdateReachabilityStatus messages to Unity mark when the checks that
 * follow it have finished.
 */
package com.dorrinex.services.deviceinfos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dorrinex.Unity;
import com.dorrinex.library.DorrinexActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfosTest {

	private static final String UPDATE = "DorrinexLibrary_DeviceInfos.UpdateReachabilityStatus()";
	private final DeviceInfos deviceInfos = new DeviceInfos();

	@Before
	public void launch() {
		Robolectric.buildActivity(DorrinexActivity.class).setup();
	}

	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static NetworkInfo connected(int type, int subType) {
		// A connected, available network of the given type and subtype.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void connectionTypeIsWifiThreeGOtherOrNoneAndSlowLinksAreUnreachableAtOnce() throws Exception {
		network(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
		assertEquals(DeviceInfos.NetworkType.TYPE_3G.ordinal(), deviceInfos.getConnectionType());
		// A 3G link sends three updates, awaited before the next case.
		Unity.await(3, UPDATE);

		network(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
		assertEquals(DeviceInfos.NetworkType.TYPE_OTHER.ordinal(), deviceInfos.getConnectionType());
		// EDGE counts as OTHER and adds a single update at once, bringing the total to four; await
		// returns every update so far.
		assertEquals(4, Unity.await(4, UPDATE).size());
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED));
		// A disconnected network and no active network both count as not connected.
		assertEquals(DeviceInfos.NetworkType.TYPE_NOT_CONNECTED.ordinal(), deviceInfos.getConnectionType());
		network(null);
		assertEquals(DeviceInfos.NetworkType.TYPE_NOT_CONNECTED.ordinal(), deviceInfos.getConnectionType());
		network(connected(ConnectivityManager.TYPE_WIFI, 0));
		assertEquals(DeviceInfos.NetworkType.TYPE_WIFI.ordinal(), deviceInfos.getConnectionType());
	}

	@Test
	public void aHostAnsweringBelow400IsReachableAndOneAnswering404OrNotListeningIsNot() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host");
			// Tells hosts apart by the Host header: 404 for one, 302 for another, 200 otherwise. A
			// 302 still counts as reachable since it is below 400.
			exchange.sendResponseHeaders(host.startsWith("www.facebook.com") ? 404 : host.startsWith("www.dorrinex.com") ? 302 : 200, -1);
			exchange.close();
		});
		server.start();
		network(connected(ConnectivityManager.TYPE_WIFI, 0));
		try {
			deviceInfos.getConnectionType();
			// Waits for the three updates before the server stops, so the checks see its answers.
			Unity.await(3, UPDATE);
		} finally {
			server.stop(0);
		}
		assertTrue(deviceInfos.isGoogleReachable());
		assertFalse(deviceInfos.isFacebookReachable());
		assertTrue(deviceInfos.isDorrinexReachable());

		deviceInfos.getConnectionType();
		// With nothing listening on port 80, the next three updates (six in all) leave both hosts
		// unreachable.
		Unity.await(6, UPDATE);
		assertFalse(deviceInfos.isGoogleReachable());
		assertFalse(deviceInfos.isDorrinexReachable());
	}

	@Test
	public void appsAreInstalledWhenThePackageManagerKnowsThem() {
		// The app's own package is known to the package manager; an unknown name is not.
		assertTrue(deviceInfos.isAppInstalled("com.dorrinex.purplz10"));
		assertFalse(deviceInfos.isAppInstalled("com.example.absent"));
		assertFalse(deviceInfos.getUserAgent().isEmpty());
	}
}
