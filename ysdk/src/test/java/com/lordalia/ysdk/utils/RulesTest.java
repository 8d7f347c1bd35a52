/*
 * Pins down small utility rules: how Global.lastTime formats a count of remaining seconds, how
 * NetworkUtils.getNetworkState ranks the connected network types, and how TVOptionUtil.isTv
 * decides TV from the telephony feature. The network test edits a shadow ConnectivityManager step
 * by step, so each assertion depends on the state left by the ones before it.
 */
package com.lordalia.ysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void timeLeftIsShownInTheLargestWholeUnitUpToTwoDays() {
        // Negative counts clamp to 0 seconds, and each value is shown in its largest whole unit,
        // truncated: 90 s gives 1 minute, 90000 s gives 1 day, and 5 days is capped at 2 days.
        assertEquals(Arrays.asList("0秒", "0秒", "59秒", "1分钟", "59分钟", "2小时", "1天", "2天"),
                Arrays.asList(Global.lastTime(-5), Global.lastTime(0), Global.lastTime(59), Global.lastTime(90),
                        Global.lastTime(3599), Global.lastTime(7200), Global.lastTime(90000),
                        Global.lastTime(5 * 86400)));
    }

    /**
     * Builds a NetworkInfo whose detailed state agrees with its coarse state, marked as available.
     */
    private static NetworkInfo network(int type, int subtype, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, state);
    }

    @Test
    public void networkStateTakesEthernetThenWifiThenTheMobileGeneration() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // An HSPA subtype is classed as 3G.
        NetworkInfo mobile3g = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA,
                NetworkInfo.State.CONNECTED);
        // The active network stays this mobile one throughout; the later results come from the
        // per-type infos, so a connected Wi-Fi or Ethernet outranks it.
        cm.setActiveNetworkInfo(mobile3g);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0,
                NetworkInfo.State.DISCONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile3g);
        assertEquals(NetworkUtils.NetworkState.THREE_G, NetworkUtils.getNetworkState(app));

        // An EDGE subtype is reported as 2G.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkState.TWO_G, NetworkUtils.getNetworkState(app));

        // LTE falls into neither the 2G nor the 3G group, so it is reported as plainly available.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkState.AVAILABLE, NetworkUtils.getNetworkState(app));

        // A connected Wi-Fi now wins over the mobile network.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0,
                NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkState.NETWORN_WIFI, NetworkUtils.getNetworkState(app));

        // Ethernet outranks the Wi-Fi, which is still connected.
        cm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, network(ConnectivityManager.TYPE_ETHERNET, 0,
                NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkState.ETHERNET, NetworkUtils.getNetworkState(app));

        // With no active network the result is none, even though the Ethernet and Wi-Fi infos
        // still say connected, so the active network is checked first.
        cm.setActiveNetworkInfo(null);
        assertEquals(NetworkUtils.NetworkState.NETWORN_NONE, NetworkUtils.getNetworkState(app));
        assertFalse(NetworkUtils.hasNetwork(app));
    }

    @Test
    public void aDeviceWithoutTelephonyIsATv() {
        // Starts from a phone mark, so a TV result must come from the check itself.
        TVOptionUtil.setIsPhone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertTrue(TVOptionUtil.isTv(app));
        // isTv also writes its answer into the isTvOpt flag.
        assertTrue(TVOptionUtil.isTvOpt);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TVOptionUtil.setIsTv();
        assertFalse("the check overrides an earlier mark", TVOptionUtil.isTv(app));
        assertFalse(TVOptionUtil.isTvOpt);
    }
}
