/*
 * Robolectric tests drive MainActivity against the WifiManager, whose hotspot state comes from
 * ShadowHotspotWifiManager. Each test seeds a stored AP configuration through start(), which
 * writes it before the activity is built and then drains the main looper. Edits, spinner choices
 * and hotspot state changes each go through a helper that also idles the looper, so assertions see
 * the views after listeners and broadcast receivers have run. assertStatus checks the change
 * line's text and colour together.
 */
package com.talvito.advancedhotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Bit index set in allowedKeyManagement for the WPA2 choice; with only this bit set the
     * security spinner shows position 2, and saving that choice sets this bit again.
     */
    private static final int WPA2_PSK = 4;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * start() seeds configurations through this manager, the save tests read them back from it,
     * and hotspot() extracts its shadow.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void showsStoredConfiguration() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));

        assertEquals("Home", text(activity, R.id.ssid));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.security)).getSelectedItemPosition());
        assertEquals("secret123", text(activity, R.id.password));
        // With nothing edited the change line reads as unchanged, in blue.
        assertStatus(activity, R.string.config_change_no_change, Color.BLUE);
    }

    @Test
    public void editingShowsTheSaveButtonForTheHotspotState() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));
        View save = activity.findViewById(R.id.save);
        View saveAndRestart = activity.findViewById(R.id.save_and_restart);

        // An SSID edit marks a main change in red; the shadow starts with the hotspot DISABLED, so
        // plain save is the button shown.
        edit(activity, R.id.ssid, "Home2");
        assertStatus(activity, R.string.config_change_main, Color.RED);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.INVISIBLE, saveAndRestart.getVisibility());
        assertTrue(save.isEnabled());

        // A seven-character password (secret1) disables save, while the nine-character secret123
        // leaves it enabled.
        edit(activity, R.id.password, "secret1");
        assertFalse(save.isEnabled());

        edit(activity, R.id.password, "secret123");
        // Turning the hotspot on through the shadow sends the state broadcast; once it is
        // delivered, save hides and save-and-restart takes its place.
        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLED);
        idle();
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals(View.VISIBLE, saveAndRestart.getVisibility());
        assertTrue(saveAndRestart.isEnabled());

        // Putting the stored SSID back clears the change, so the status follows the current field
        // values against the stored ones, and the buttons hide again.
        edit(activity, R.id.ssid, "Home");
        assertStatus(activity, R.string.config_change_no_change, Color.BLUE);
        assertEquals(View.INVISIBLE, saveAndRestart.getVisibility());

        // An open network stores a null key; editing its SSID away and back must still read as
        // unchanged with the password field untouched.
        MainActivity open = start(stored("Cafe", null, WifiConfiguration.KeyMgmt.NONE));
        edit(open, R.id.ssid, "Cafe2");
        edit(open, R.id.ssid, "Cafe");
        assertStatus(open, R.string.config_change_no_change, Color.BLUE);
    }

    @Test
    public void saveWritesTheEditedConfiguration() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));
        edit(activity, R.id.ssid, "Office");
        edit(activity, R.id.password, "password1");

        activity.findViewById(R.id.save).performClick();

        // The saved configuration is read back from the manager, and the status returns to
        // unchanged because the new values are now the stored ones.
        WifiConfiguration saved = wifiManager.getWifiApConfiguration();
        assertEquals("Office", saved.SSID);
        assertEquals("password1", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WPA2_PSK));
        assertStatus(activity, R.string.config_change_no_change, Color.BLUE);
    }

    @Test
    public void hotspotSwitchAndSaveAndRestartWithoutSetWifiApEnabled() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));
        // The click must leave Wi-Fi reported enabled, and the shadow's AP state stays DISABLED
        // since it changes only through setWifiApState.
        activity.findViewById(R.id.onoff).performClick();
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(WifiApEnabler.WIFI_AP_STATE_DISABLED, wifiManager.getWifiApState());

        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLED);
        idle();
        edit(activity, R.id.ssid, "Office");
        // With the hotspot enabled, save-and-restart is the visible button, and it stores the
        // edited SSID.
        activity.findViewById(R.id.save_and_restart).performClick();
        assertEquals("Office", wifiManager.getWifiApConfiguration().SSID);
    }

    @Test
    public void broadcastsKeepTheCheckboxInStep() {
        // Built through a controller, with no configuration seeded, so the test can later pause,
        // stop, restart and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        CheckBox onoff = (CheckBox) controller.get().findViewById(R.id.onoff);

        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLED);
        idle();
        assertTrue(onoff.isChecked());
        assertTrue(onoff.isEnabled());

        // The ENABLING state disables the box while the hotspot is in transition; DISABLED enables
        // it again.
        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLING);
        idle();
        assertFalse(onoff.isEnabled());

        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_DISABLED);
        idle();
        assertTrue(onoff.isEnabled());
        // The airplane-mode broadcast carries no extra, so the global setting is written first;
        // with it on, the box is disabled even though the hotspot is off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertFalse(onoff.isEnabled());

        // While stopped, an ENABLED broadcast leaves the box unchecked, so the activity does not
        // react to broadcasts then; after restart and resume the next one checks it.
        controller.pause().stop();
        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLED);
        idle();
        assertFalse(onoff.isChecked());
        controller.restart().resume();
        hotspot().setWifiApState(WifiApEnabler.WIFI_AP_STATE_ENABLED);
        idle();
        assertTrue(onoff.isChecked());
    }

    @Test
    public void showPasswordSwitchesBetweenVisibleAndMasked() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));
        EditText password = (EditText) activity.findViewById(R.id.password);
        View showPassword = activity.findViewById(R.id.show_password);

        showPassword.performClick();
        // Only the variation bits are compared, since the input type also carries the text class;
        // a first click shows the password and a second masks it again.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        showPassword.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void securityChoiceShowsThePasswordBlockAndMarksTheChange() {
        MainActivity activity = start(stored("Home", "secret123", WPA2_PSK));
        Spinner security = (Spinner) activity.findViewById(R.id.security);
        View fields = activity.findViewById(R.id.fields);

        // Position 0 hides the password block and marks a change, position 1 shows it, and
        // position 2 matches the stored WPA2 bit, so the status reads unchanged.
        select(security, 0);
        assertEquals(View.GONE, fields.getVisibility());
        assertStatus(activity, R.string.config_change_main, Color.RED);
        select(security, 1);
        assertEquals(View.VISIBLE, fields.getVisibility());
        select(security, 2);
        assertStatus(activity, R.string.config_change_no_change, Color.BLUE);
    }

    @Test
    public void storedKeyManagementReadsAsSecurityType() {
        // WPA_PSK and WPA2 bits set together read as position 1; no bits at all read as position 0
        // with the password block hidden.
        MainActivity both = start(stored("A", "secret123", WifiConfiguration.KeyMgmt.WPA_PSK, WPA2_PSK));
        assertEquals(1, ((Spinner) both.findViewById(R.id.security)).getSelectedItemPosition());
        MainActivity neither = start(stored("B", null));
        assertEquals(0, ((Spinner) neither.findViewById(R.id.security)).getSelectedItemPosition());
        assertEquals(View.GONE, neither.findViewById(R.id.fields).getVisibility());
    }

    @Test
    public void wirelessButtonOpensVendorOptionsThatThisDeviceLacks() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.wireless).performClick();

        // The wireless button starts WirelessSettingsActivity; that activity is built from the
        // captured intent, and under the test runtime's default maker and model its four vendor
        // options are disabled with the not-supported summary.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WirelessSettingsActivity.class.getName(), intent.getComponent().getClassName());
        WirelessSettingsActivity wireless =
                Robolectric.buildActivity(WirelessSettingsActivity.class, intent).setup().get();
        for (String key : new String[] {
                "pref_key_hidden", "pref_key_channel", "pref_key_max_clients", "pref_key_max_power"}) {
            Preference option = wireless.getPreferenceManager().findPreference(key);
            assertFalse(key, option.isEnabled());
            assertEquals(key, app.getString(R.string.pref_not_support), option.getSummary());
        }
    }

    @Test
    public void warningTextOpensTheSystemHotspotSettings() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.warning_text).performClick();

        // Tapping the warning text opens the system Settings hotspot screen by explicit component.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.wifi.HotspotSettings"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void zteModelWithoutHotspotDisablesEveryControl() {
        // Maker ZTE with model Z777 is a device without hotspot support, so every listed control
        // is disabled and the warning shows in red; each view's entry name is the assertion
        // message, so a failure names the view.
        ShadowBuild.setManufacturer("ZTE");
        ShadowBuild.setModel("Z777");
        MainActivity activity = start(null);

        for (int id : new int[] {R.id.onoff, R.id.ssid, R.id.security, R.id.password,
                R.id.show_password, R.id.save, R.id.save_and_restart, R.id.wireless, R.id.lan}) {
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        }
        TextView warning = (TextView) activity.findViewById(R.id.warning_text);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(app.getString(R.string.not_support_hotspot), warning.getText().toString());
        assertEquals(Color.RED, warning.getCurrentTextColor());
    }

    /**
     * Builds a configuration with the given SSID and key, setting one allowedKeyManagement bit per
     * argument; with no arguments no bit is set.
     */
    private WifiConfiguration stored(String ssid, String key, int... keyManagement) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = key;
        for (int bit : keyManagement) {
            config.allowedKeyManagement.set(bit);
        }
        return config;
    }

    /**
     * A null configuration skips seeding; otherwise it is written before the activity is built so
     * that setup reads it, and idling then runs any work posted during setup.
     */
    private MainActivity start(WifiConfiguration config) {
        if (config != null) {
            wifiManager.setWifiApConfiguration(config);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private ShadowHotspotWifiManager hotspot() {
        // Returns the shadow that Robolectric attached to this WifiManager, through which the
        // tests set the hotspot state.
        return Shadow.extract(wifiManager);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcasts and posted tasks, which
        // otherwise wait until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void edit(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks both the text and the colour of the change line, since each status pairs a message
     * with its colour.
     */
    private void assertStatus(MainActivity activity, int message, int color) {
        TextView change = (TextView) activity.findViewById(R.id.change);
        assertEquals(app.getString(message), change.getText().toString());
        assertEquals(color, change.getCurrentTextColor());
    }
}
