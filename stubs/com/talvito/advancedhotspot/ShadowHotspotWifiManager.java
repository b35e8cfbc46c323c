/*
 * Stand-in for the device's hotspot, for Robolectric only: Robolectric's WifiManager has no access
 * point, so its getWifiApState answers 0. This shadow keeps Robolectric's stored AP configuration
 * and Wi-Fi state, and reports the hotspot state it holds, WIFI_AP_STATE_DISABLED (hotspot off)
 * until set. Setting it sends the state broadcast the device sends. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.talvito.advancedhotspot;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private int wifiApState = WifiApEnabler.WIFI_AP_STATE_DISABLED;

    @Implementation
    protected int getWifiApState() {
        return wifiApState;
    }

    public void setWifiApState(int state) {
        wifiApState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiApEnabler.WIFI_AP_STATE_CHANGED_ACTION)
                        .putExtra(WifiApEnabler.EXTRA_WIFI_AP_STATE, state));
    }
}
