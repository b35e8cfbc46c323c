/*
 * Works out, from the device manufacturer and model, whether the hotspot, opening and an extended
 * access-point settings call are available. When the extended call is available, it looks up
 * setExtraConfig, getExtraConfig and the command constants on WifiManager by reflection. The
 * constructor runs the checks in a fixed order: hotspot first, then the extended-interface and
 * opening checks only if the hotspot is supported, then a lookup of each setting's constants. Each
 * setting (hidden SSID, channel, max clients, transmit power) has a supported flag, a getter and a
 * setter. Each getter or setter goes through a private wrapper that passes CMD_AP, a sub-command
 * and a Bundle keyed by a looked-up string.
 */
package com.talvito.advancedhotspot;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class WifiConfigInterface {
	private static final String TAG = "WifiConfigInterface";
	private static final boolean DBG = false;
	
	/**
	 * Models for which the hotspot is reported unsupported; each entry is matched exactly against
	 * Build.MODEL, and only when the manufacturer also matches.
	 */
	private static final String[] projectsNotSupportHotspot = new String[]{
		"Z751G",
		"Z777",
		"Z797C",
		"Z667G","Z669","Z668C",
		"Z787","Z667",
		"Z752C","Z753G","Z755","Z793C","Z792","Z791G",
		"N817",
		"Z936L",
		"N9130",
		"Z812","Z813",
		"Z955L",
		"Z958","N9521",
		"Z819L",
		"Z818L","N9518",
		"Z987","Z830",
		"N9515",
		"Z998","N800",
		"N9520","N9510",
		"N9132",
	};

	/**
	 * Models on which the extended interface is tried; being listed is required but not enough,
	 * since reflection must also find both methods and CMD_AP.
	 */
	private static final String[] projectsSupportZteAdvancedInterface = new String[]{
		"Z730",
		"Z933",
		"Z667T",
		"Z791",
		"Z955T",
		"Z850",
		"Z980L",
		"Z970",
		"N9516",
		"Z826",
		"N9835",
		"A1R",
		"A1P",
	};

	/**
	 * Empty, so initOpeningCapability returns true for every model while the hotspot is supported.
	 */
	private static final String[] projectsNotSupportOpening = new String[]{
	};

	
	private Method	setExtraConfig 		= null;
	private Method	getExtraConfig 		= null;
	private WifiManager mWifiManager 	= null;
	private boolean hotspotSupported 	= true;
	private boolean zteAdvancedInterfaceSupported = false;
	private boolean openingSupported 	= true;
	private boolean hiddenSupported 	= false;
	private boolean channelSupported 	= false;
	private boolean maxClientsSupported = false;
	private boolean maxPowerSupported 	= false;
	/**
	 * -1 marks a constant that was not found; initZteAdvancedInterfaceCapibility reads CMD_AP
	 * still at -1 as a failed lookup.
	 */
	private int CMD_AP					= -1;
	private int SUB_CMD_AP_HIDDEN_SSID 	= -1;
	private int SUB_CMD_AP_CHANNEL 		= -1;
	private int SUB_CMD_AP_MAX_CLIENTS 	= -1;
	private int SUB_CMD_AP_TX_MAX_POWER	= -1;
	/**
	 * Bundle keys read from WifiManager; each stays null while its setting's flag is false.
	 */
	private String VALUE_AP_BOOLEAN_HIDDEN_SSID 	= null;
	private String VALUE_AP_INTEGER_CHANNEL 		= null;
	private String VALUE_AP_INTEGER_MAX_CLIENTS 	= null;
	private String VALUE_AP_INTEGER_TX_MAX_POWER	= null;
	
	public WifiConfigInterface(WifiManager wifiManager) {
		mWifiManager 		= wifiManager;
		// Order matters: initZteAdvancedInterface checks zteAdvancedInterfaceSupported, so that
		// flag must be assigned before the call.
		hotspotSupported 	= initHotspotCapability();
		if (hotspotSupported) {
			zteAdvancedInterfaceSupported = initZteAdvancedInterfaceCapibility();
			openingSupported = initOpeningCapability();
			if(zteAdvancedInterfaceSupported)
				initZteAdvancedInterface(mWifiManager);
		}
		else
			openingSupported = false;
	}

	private boolean initHotspotCapability() {
		boolean ret = true;

		// The manufacturer is upper-cased before comparing, so any letter case matches, while the
		// model is compared as-is.
		if (Build.MANUFACTURER.toUpperCase().equals("ZTE") &&
			Arrays.asList(projectsNotSupportHotspot).contains(Build.MODEL))
			ret = false;

		return ret;
	}
	
	private boolean initZteAdvancedInterfaceCapibility() {
		boolean ret = false;
		if (Build.MANUFACTURER.toUpperCase().equals("ZTE") &&
			Arrays.asList(projectsSupportZteAdvancedInterface).contains(Build.MODEL)) {
			try{
				// Methods are matched by exact parameter types (int, int, Bundle). If a lookup
				// throws, the assignments after it in this block are skipped, leaving those fields
				// at null or -1.
				setExtraConfig 	= WifiManager.class.getMethod("setExtraConfig", 	new Class[] {int.class, int.class, Bundle.class});
				getExtraConfig 	= WifiManager.class.getMethod("getExtraConfig",		new Class[] {int.class, int.class, Bundle.class});
				CMD_AP 			= (Integer) WifiManager.class.getField("CMD_AP").get(null);
			}
			catch (NoSuchMethodException e) {
			}
			catch (NoSuchFieldException e) {
			}
			catch (IllegalAccessException e) {
			}

			// The interface counts as supported only when both methods and CMD_AP were all found.
			if (getExtraConfig == null || setExtraConfig == null || CMD_AP == -1)
				ret = false;
			else
				ret = true;
		}
		return ret;
	}

	private boolean initOpeningCapability() {
		boolean ret = true;

		if (Build.MANUFACTURER.toUpperCase().equals("ZTE") &&
			Arrays.asList(projectsNotSupportOpening).contains(Build.MODEL))
			ret = false;
			
		return ret;
	}

	/**
	 * Each setting is looked up in its own try block, so a missing constant disables only that
	 * setting. For example, if SUB_CMD_AP_CHANNEL is absent, channelSupported stays false while
	 * the other flags can still become true. A flag is set only after both its sub-command and its
	 * key have been read.
	 */
	private boolean initZteAdvancedInterface(WifiManager wifiManager) {
		if (zteAdvancedInterfaceSupported) {
			try {
				SUB_CMD_AP_HIDDEN_SSID = (Integer) WifiManager.class.getField("SUB_CMD_AP_HIDDEN_SSID").get(null);
				VALUE_AP_BOOLEAN_HIDDEN_SSID = (String) WifiManager.class.getField("VALUE_AP_BOOLEAN_HIDDEN_SSID").get(null);
				hiddenSupported = true;
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}

			try {
				SUB_CMD_AP_CHANNEL = (Integer) WifiManager.class.getField("SUB_CMD_AP_CHANNEL").get(null);
				VALUE_AP_INTEGER_CHANNEL = (String) WifiManager.class.getField("VALUE_AP_INTEGER_CHANNEL").get(null);
				channelSupported = true;
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}

			try {
				SUB_CMD_AP_MAX_CLIENTS = (Integer) WifiManager.class.getField("SUB_CMD_AP_MAX_CLIENTS").get(null);
				VALUE_AP_INTEGER_MAX_CLIENTS = (String) WifiManager.class.getField("VALUE_AP_INTEGER_MAX_CLIENTS").get(null);
				maxClientsSupported = true;
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}

			try {
				SUB_CMD_AP_TX_MAX_POWER = (Integer) WifiManager.class.getField("SUB_CMD_AP_TX_MAX_POWER").get(null);
				VALUE_AP_INTEGER_TX_MAX_POWER = (String) WifiManager.class.getField("VALUE_AP_INTEGER_TX_MAX_POWER").get(null);
				// This model check runs only after both lookups succeeded, so on that model the
				// flag ends false even though the constants are filled in.
				maxPowerSupported = true;
				// max power is not offered on this model
				if (Build.MODEL.equals("N9835"))
				{
					maxPowerSupported = false;
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return zteAdvancedInterfaceSupported;
	}

	public boolean ifHotspotSupported()	{
		return hotspotSupported;
	}
	
	public boolean ifZteAdvancedInterfaceSupported()	{
		return zteAdvancedInterfaceSupported;
	}

	public boolean ifOpeningSupported() {
		return openingSupported;
	}

	/**
	 * Returns false without calling anything when the interface is unsupported, and also when the
	 * invoked method throws; otherwise it unboxes the reflective result.
	 */
	private boolean systemSetExtraConfig(int cmd, int subCmd, Bundle data) {
		boolean ret = false;
		if (zteAdvancedInterfaceSupported) {
			try {
				ret = (Boolean) setExtraConfig.invoke(mWifiManager, cmd, subCmd, data);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return ret;
	}
	
	/**
	 * The third argument is passed through unchanged; every getter here passes null.
	 */
	private Bundle systemGetExtraConfig(int cmd, int subCmd, Bundle data) {
		Bundle ret = new Bundle();

		if (zteAdvancedInterfaceSupported) {
			try {
				// Returns an empty bundle when the interface is unsupported or the call fails.
				ret = (Bundle) getExtraConfig.invoke(mWifiManager, cmd, subCmd, data);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return ret;
	}
	
	public boolean isHiddenSupported() {
		return hiddenSupported;
	}
	
	public boolean getHidden() {
		// Callers must check the matching is...Supported flag first; an empty bundle from a failed
		// systemGetExtraConfig reads as the default here and in the other getters.
		Bundle data = systemGetExtraConfig(CMD_AP, SUB_CMD_AP_HIDDEN_SSID, null);
		// getBoolean yields false when the key is absent, as it is in an empty bundle.
		return data.getBoolean(VALUE_AP_BOOLEAN_HIDDEN_SSID);
	}
		
	public boolean setHidden(boolean hidden) {
		// A fresh Bundle holding only this one key is sent under the hidden-SSID sub-command.
		Bundle data = new Bundle();
		data.putBoolean(VALUE_AP_BOOLEAN_HIDDEN_SSID, hidden);
		return systemSetExtraConfig(CMD_AP, SUB_CMD_AP_HIDDEN_SSID, data);
	}
	
	public boolean isChannelSupported() {
		return channelSupported;
	}
	
	public int getChannel() {
		Bundle data = systemGetExtraConfig(CMD_AP, SUB_CMD_AP_CHANNEL, null);
		// getInt yields 0 when the key is absent.
		return data.getInt(VALUE_AP_INTEGER_CHANNEL);
	}
	
	public boolean setChannel(int channel) {
		Bundle data = new Bundle();
		data.putInt(VALUE_AP_INTEGER_CHANNEL, channel);
		return systemSetExtraConfig(CMD_AP, SUB_CMD_AP_CHANNEL, data);
	}
	
	public boolean isMaxClientsSupported() {	
		return maxClientsSupported;
	}
	
	public int getMaxClients() {
		Bundle data = systemGetExtraConfig(CMD_AP, SUB_CMD_AP_MAX_CLIENTS, null);
		// A missing count reads as 1, the first entry of the one-based client list.
		return data.getInt(VALUE_AP_INTEGER_MAX_CLIENTS, 1);
	}
	
	public boolean setMaxClients(int clients) {
		Bundle data = new Bundle();
		data.putInt(VALUE_AP_INTEGER_MAX_CLIENTS, clients);
		return systemSetExtraConfig(CMD_AP, SUB_CMD_AP_MAX_CLIENTS, data);
	}
	
	public boolean isMaxPowerSupported() {
		return maxPowerSupported;
	}

	public boolean getMaxPower() {
		Bundle data = systemGetExtraConfig(CMD_AP, SUB_CMD_AP_TX_MAX_POWER, null);
		// An absent key reads as 0, which is not 24, so a failed read reports minimum power.
		int value = data.getInt(VALUE_AP_INTEGER_TX_MAX_POWER);
		//24 represent the maximum power.
		return value == 24;
	}
	
	public boolean setMaxPower(boolean power) {
		Bundle data = new Bundle();
		//24 represent the maximum power, while 8 represents the minimum power.
		int value = power ? 24:8;
		data.putInt(VALUE_AP_INTEGER_TX_MAX_POWER, value);
		return systemSetExtraConfig(CMD_AP, SUB_CMD_AP_TX_MAX_POWER, data);
	}
}
