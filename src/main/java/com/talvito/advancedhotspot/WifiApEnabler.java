/*
 * Tracks and toggles the device's Wi-Fi access point through hidden WifiManager methods found by
 * reflection, keeping a checkbox and a warning text in step with it. The constructor asks
 * WifiConfigInterface whether hotspots are supported and whether the app may open one, and
 * prepares a receiver for access point state and airplane mode broadcasts. Each state broadcast
 * updates the checkbox, when toggling is allowed, and is forwarded to the caller's Handler as a
 * WIFI_AP_STATE_CHANGED message whose obj is the boxed state. resume() registers the receiver
 * and sets the initial checkbox and text; pause() unregisters it.
 */
package com.talvito.advancedhotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiApEnabler {
    private static final boolean DBG = false;
    private static final String TAG = "WifiApEnabler";

    public static final String WIFI_AP_STATE_CHANGED_ACTION =
        "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";

    /**
     * Compared against the broadcast state extra and the value returned by getWifiApState.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Message what code for the caller's Handler; MainActivity switches on it.
     */
    public static final int WIFI_AP_STATE_CHANGED = 1;

    private final Context mContext;
    private final CheckBox mCheckBox;
    private final TextView mText;

    /**
     * mNotSupport means no hotspot at all; mDisabled means the app may not open one itself.
     * MainActivity reads both to disable controls and choose messages.
     */
    private boolean           mNotSupport = false;
    private boolean           mDisabled = false;

    private WifiManager mWifiManager;
    private final IntentFilter mIntentFilter;
    private Method setWifiApEnabled = null;
    private Method getWifiApState = null;
    private Handler mHandler = null;
    private WifiConfigInterface mWifiConfigInterface = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                // A broadcast without the extra is treated as FAILED, which unchecks the box.
                handleWifiApStateChanged(intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_FAILED));
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                enableWifiCheckBox();
            }
        }
    };

    public WifiApEnabler(Context context, CheckBox checkBox, TextView textview, Handler handler) {
        mContext = context;
        mCheckBox = checkBox;
        mText = textview;
        mHandler = handler;

        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mWifiConfigInterface = new WifiConfigInterface(mWifiManager);
        mNotSupport = !(mWifiConfigInterface.ifHotspotSupported());
        mDisabled = !(mWifiConfigInterface.ifOpeningSupported());
        try{
            getWifiApState = WifiManager.class.getMethod("getWifiApState");
            setWifiApEnabled = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        }catch(NoSuchMethodException e)
        {
        }

        mIntentFilter = new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    /**
     * When toggling is allowed the checkbox follows airplane mode; otherwise it is disabled and
     * the text explains whether hotspots are unsupported or only cannot be opened.
     */
    public void resume() {
        mContext.registerReceiver(mReceiver, mIntentFilter);
        if(!mDisabled)
        {
            enableWifiCheckBox();
        }
        else
        {
            if(mNotSupport)
            {
                mText.setText(R.string.not_support_hotspot);
                mText.setTextColor(Color.RED);
            }
            else
            {
                mText.setText(R.string.unable_to_open);
                mText.setTextColor(Color.BLUE);
            }

            mCheckBox.setEnabled(false);
            mText.setVisibility(View.VISIBLE);
        }
    }

    public void pause() {
        mContext.unregisterReceiver(mReceiver);
    }

    public boolean getNotSupport() {
        return mNotSupport;
    }

    public boolean getDisabled() {
        return mDisabled;
    }

    /**
     * Airplane mode on disables the checkbox; a missing setting reads as off.
     */
    private void enableWifiCheckBox() {
        boolean isAirplaneMode = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        if (!isAirplaneMode) {
            mCheckBox.setEnabled(true);
        } else {
            mCheckBox.setEnabled(false);
        }
    }

    /**
     * Station Wi-Fi is switched off first when enabling, if it is on or turning on. The reflective
     * call passes a null configuration. A true result disables the checkbox until a state
     * broadcast re-enables it; reflection errors leave ret false and the checkbox untouched. Without
     * setWifiApEnabled nothing is done.
     */
    public void setSoftapEnabled(boolean enable) {
        if (setWifiApEnabled == null) {
            return;
        }
        /**
         * Disable Wifi if enabling tethering
         */
        boolean ret = false;
        int wifiState = mWifiManager.getWifiState();
        if (enable && ((wifiState == WifiManager.WIFI_STATE_ENABLING) ||
                    (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            mWifiManager.setWifiEnabled(false);
        }
        try{
            ret = (Boolean)setWifiApEnabled.invoke(mWifiManager, null, enable);
        }catch(InvocationTargetException e) {
        }catch(IllegalAccessException ee) {
        }

        if (ret) {
            mCheckBox.setEnabled(false);
        }
    }

    /**
     * The checkbox is updated only when toggling is allowed, but the state is always forwarded so
     * MainActivity can refresh its status and snapshot.
     */
    private void handleWifiApStateChanged(int state) {
        if(!mDisabled)
        {
            switch (state) {
                case WIFI_AP_STATE_ENABLING:
                    mCheckBox.setEnabled(false);
                    break;
                case WIFI_AP_STATE_ENABLED:
                    mCheckBox.setChecked(true);
                    /* Doesnt need the airplane check */
                    mCheckBox.setEnabled(true);
                    break;
                case WIFI_AP_STATE_DISABLING:
                    mCheckBox.setEnabled(false);
                    break;
                case WIFI_AP_STATE_DISABLED:
                    mCheckBox.setChecked(false);
                    enableWifiCheckBox();
                    break;
                default:
                    mCheckBox.setChecked(false);
                    enableWifiCheckBox();
                    break;
            }
        }
        
        mHandler.obtainMessage(WIFI_AP_STATE_CHANGED, Integer.valueOf(state)).sendToTarget();
    }

    /**
     * Any reflection error, a missing getWifiApState included, is reported as WIFI_AP_STATE_FAILED.
     */
    public int getWifiApState() {
        if (getWifiApState == null) {
            return WIFI_AP_STATE_FAILED;
        }
        try{
            return (Integer)getWifiApState.invoke(mWifiManager);
        }catch(InvocationTargetException e) {
            return WIFI_AP_STATE_FAILED;
        }catch(IllegalAccessException ee) {
            return WIFI_AP_STATE_FAILED;
        }
    }
}
