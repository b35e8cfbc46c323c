/*
 * Checks that WifiConfigInterface decides hotspot support from Build's maker and model, building a
 * new instance after each ShadowBuild change. A maker other than ZTE supports hotspot and opening.
 */
package com.talvito.advancedhotspot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigInterfaceTest {
    private final WifiManager wifiManager = (WifiManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Test
    public void supportFollowsMakerAndModel() {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("Z777");
        WifiConfigInterface otherMaker = new WifiConfigInterface(wifiManager);
        assertTrue(otherMaker.ifHotspotSupported());
        assertTrue(otherMaker.ifOpeningSupported());

        // Lowercase zte with Z777 supports neither, and MainActivityTest's ZTE gives the same
        // result.
        ShadowBuild.setManufacturer("zte");
        WifiConfigInterface listed = new WifiConfigInterface(wifiManager);
        assertFalse(listed.ifHotspotSupported());
        assertFalse(listed.ifOpeningSupported());

        // Model Z730 supports the hotspot but not the advanced ZTE interface.
        ShadowBuild.setModel("Z730");
        WifiConfigInterface advanced = new WifiConfigInterface(wifiManager);
        assertTrue(advanced.ifHotspotSupported());
        assertFalse(advanced.ifZteAdvancedInterfaceSupported());
    }
}
