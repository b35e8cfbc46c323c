/*
 * Shows four hotspot options (hidden SSID, channel, max clients, transmit power) from a preference
 * XML and ties them to WifiConfigInterface. onCreate builds the interface and finds the four
 * preferences. onResume enables each setting and attaches the change listener only if the
 * interface reports it supported, then loads the device's current values into the widgets. onPause
 * detaches the listeners. onPreferenceChange turns the chosen list index or checkbox state into a
 * setter call and accepts the change only if that call succeeded.
 */
package com.talvito.advancedhotspot;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class WirelessSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String TAG = "WirelessSettingsActivity";
	private static final boolean DBG = false;
	private WifiManager mWifiManager;

	private WifiConfigInterface mWifiConfigInterface = null;
	private CheckBoxPreference hidden = null;
	private ListPreference channel = null;
	private ListPreference maxClients = null;
	private ListPreference maxPower = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mWifiConfigInterface = new WifiConfigInterface(mWifiManager);
		// add preference from xml
		addPreferencesFromResource(R.xml.preference_wireless_settings);
		// These casts assume the XML declares each key with this preference type; onResume and
		// onPause use all four without null checks.
		hidden = (CheckBoxPreference) getPreferenceManager().findPreference(
				"pref_key_hidden");
		channel = (ListPreference) getPreferenceManager().findPreference(
				"pref_key_channel");
		maxClients = (ListPreference) getPreferenceManager().findPreference(
				"pref_key_max_clients");
		maxPower = (ListPreference) getPreferenceManager().findPreference(
				"pref_key_max_power");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached on each resume and removed in onPause. A setting that is not
		// supported gets no listener and is shown disabled.
		if (mWifiConfigInterface.ifZteAdvancedInterfaceSupported()) {
			if (mWifiConfigInterface.isHiddenSupported()) {
				hidden.setEnabled(true);
				hidden.setOnPreferenceChangeListener(this);
			} else {
				hidden.setEnabled(false);
			}
			if (mWifiConfigInterface.isChannelSupported()) {
				channel.setEnabled(true);
				channel.setOnPreferenceChangeListener(this);
			} else {
				channel.setEnabled(false);
			}
			if (mWifiConfigInterface.isMaxClientsSupported()) {
				maxClients.setEnabled(true);
				maxClients.setOnPreferenceChangeListener(this);
			} else {
				maxClients.setEnabled(false);
			}
			if (mWifiConfigInterface.isMaxPowerSupported()) {
				maxPower.setEnabled(true);
				maxPower.setOnPreferenceChangeListener(this);
			} else {
				maxPower.setEnabled(false);
			}
		} else {
			hidden.setEnabled(false);
			channel.setEnabled(false);
			maxClients.setEnabled(false);
			maxPower.setEnabled(false);
			hidden.setOnPreferenceChangeListener(null);
			channel.setOnPreferenceChangeListener(null);
			maxClients.setOnPreferenceChangeListener(null);
			maxPower.setOnPreferenceChangeListener(null);
		}
		// setChecked and setValueIndex do not call the change listener, so loading values here
		// sends nothing back to the device.
		syncWithConfigurations();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hidden.setOnPreferenceChangeListener(null);
		channel.setOnPreferenceChangeListener(null);
		maxClients.setOnPreferenceChangeListener(null);
		maxPower.setOnPreferenceChangeListener(null);
	}

	/**
	 * Each supported setting is read fresh from the device; otherwise its summary shows the
	 * not-supported text.
	 */
	private void syncWithConfigurations() {
		if (mWifiConfigInterface.isHiddenSupported()) {
			boolean hiddenValue = mWifiConfigInterface.getHidden();
			hidden.setChecked(hiddenValue);
			hidden.setSummary(hidden.isChecked() ? R.string.pref_hidden_true
					: R.string.pref_hidden_false);
		} else
			hidden.setSummary(R.string.pref_not_support);
		if (mWifiConfigInterface.isChannelSupported()) {
			int channelValue = mWifiConfigInterface.getChannel();
			// The channel number is used directly as the list index: channel 6 selects the entry
			// at index 6, so the list must be laid out so that index equals channel.
			channel.setValueIndex(channelValue);
			channel.setSummary(channel.getEntry());
		} else
			channel.setSummary(R.string.pref_not_support);
		if (mWifiConfigInterface.isMaxClientsSupported()) {
			int clientsValue = mWifiConfigInterface.getMaxClients();
			// Client counts start at 1 and list indices at 0: a count of 3 selects index 2.
			maxClients.setValueIndex(clientsValue - 1);
			maxClients.setSummary(maxClients.getEntry());
		} else
			maxClients.setSummary(R.string.pref_not_support);
		if (mWifiConfigInterface.isMaxPowerSupported()) {
			boolean powerValue = mWifiConfigInterface.getMaxPower();
			// Index 0 is the minimum-power entry and index 1 the maximum.
			maxPower.setValueIndex(powerValue ? 1:0);
			maxPower.setSummary(maxPower.getEntry());
		} else
			maxPower.setSummary(R.string.pref_not_support);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// Dispatches on the preference's title resource rather than its key, so each XML entry's
		// title must be one of these strings to be handled.
		switch (preference.getTitleRes()) {
		case R.string.pref_channel:
			String channelValueStr = (String) newValue;
			// The chosen entry's index is sent as the channel, matching the index-equals-channel
			// layout used in syncWithConfigurations.
			int channelValue = ((ListPreference) preference)
					.findIndexOfValue(channelValueStr);
			ret = mWifiConfigInterface.setChannel(channelValue);
			if (ret)
				channel.setSummary(channelValueStr);
			break;

		case R.string.pref_hidden:
			boolean hiddenValue = (Boolean) newValue;
			ret = mWifiConfigInterface.setHidden(hiddenValue);
			if (ret)
				hidden.setSummary(hiddenValue ? R.string.pref_hidden_true
						: R.string.pref_hidden_false);
			break;

		case R.string.pref_max_clients:
		// get the number of the maxclients
			String clientsValueStr = (String) newValue;
			int clientsValue = ((ListPreference) preference)
					.findIndexOfValue(clientsValueStr) + 1;
			ret = mWifiConfigInterface.setMaxClients(clientsValue);
			if (ret)
				maxClients.setSummary(clientsValueStr);
			break;
			
		case R.string.pref_max_power:
		// get the index of the wifi power
			String powerValueStr = (String) newValue;
			// 0 for minimum wifi power, 1 for maximum wifi power
			int powerValue = ((ListPreference) preference)
					.findIndexOfValue(powerValueStr);
			// Any index other than 1, including -1 when the value is not found, sends minimum
			// power.
			ret = mWifiConfigInterface.setMaxPower(powerValue == 1);
			if (ret)
				maxPower.setSummary(powerValueStr);
			break;
		default:
			break;
		}
		// A failed system call rejects the change, so the shown value stays the device's.
		return ret;
	}
}
