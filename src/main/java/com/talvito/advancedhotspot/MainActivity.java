/*
 * Shows and edits the device's Wi-Fi hotspot settings (SSID, security type, pre-shared key) and
 * saves them through hidden WifiManager methods looked up by reflection. onResume loads the stored
 * configuration into the fields first and only then attaches listeners. From then on the text
 * watcher and the spinner callback keep a BitSet of which of SSID, security and password differ
 * from that stored configuration. showChange turns those bits, the access point state from
 * WifiApEnabler and validate() into a status message and decides which save button is shown and
 * enabled. WifiApEnabler reports state changes through mHandler on the main thread.
 */
package com.talvito.advancedhotspot;

import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

/**
 * The Activity to provide overall setting
 */
public class MainActivity extends ActionBarActivity
        implements View.OnClickListener, TextWatcher,
        AdapterView.OnItemSelectedListener
{
    private final static String TAG = "AdvancedHotspot";

    private static final boolean DBG = false;

    private CheckBox mEnableWifiAp;
    private Spinner mSecurity;
    private EditText mPassword;
    private TextView mSsid;
    private CheckBox mShowPassword;
    private TextView mChange;
    private Button mSave;
    private Button mSaveAndRestart;
    private Button mWireless;
    private Button mLan;

    private WifiApEnabler mWifiApEnabler;
    private TextView mWarningText;

    /**
     * Stored configuration the fields are compared against; loaded in onResume and replaced by the
     * edited one on save. When null, any non-empty field or any spinner choice counts as a change.
     */
    WifiConfiguration mWifiConfig;
    /**
     * Configuration read at resume and again on each start or stop while the app cannot open the
     * hotspot itself; showChange compares it with mWifiConfig to tell whether the running network
     * still matches what is saved.
     */
    WifiConfiguration mWifiConfigEffective = null;

    private WifiManager mWifiManager;
    /**
     * Hidden WifiManager accessors resolved in onCreate; they stay null if the lookup fails.
     */
    private Method getWifiApConfiguration = null;
    private Method setWifiApConfiguration = null;

    /**
     * Current spinner position; the three indexes below must match the order of the security
     * spinner's entries.
     */
    private int mSecurityTypeIndex = 0;
    private static final int OPEN_INDEX = 0;
    private static final int WPA_INDEX = 1;
    private static final int WPA2_INDEX = 2;

    // Bits for changed ssid, security and password
    private BitSet configChanged = new BitSet();
    /**
     * Bit indexes into configChanged; showChange reads bits 0 through 2 as one range, so these
     * three must stay contiguous.
     */
    private static final int CONFIG_CHANGED_SSID = 0;
    private static final int CONFIG_CHANGED_SECURITY = 1;
    private static final int CONFIG_CHANGED_PASSWORD = 2;
    /**
     * Bit index in allowedKeyManagement written for the WPA2 choice in getConfig and tested when
     * reading a configuration back.
     */
    private static final int WPA2_PSK = 4;

    /**
     * Runs on the main looper so it may touch views; obj carries the boxed state sent by
     * WifiApEnabler. When the app cannot toggle the hotspot, each enabling or disabling transition
     * re-reads the stored configuration into mWifiConfigEffective before the status is redrawn.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message inputMessage) {
            switch(inputMessage.what)
            {
            case WifiApEnabler.WIFI_AP_STATE_CHANGED:
                int state = ((Integer)inputMessage.obj).intValue();
                if(mWifiApEnabler.getDisabled() && (state == WifiApEnabler.WIFI_AP_STATE_ENABLING || state == WifiApEnabler.WIFI_AP_STATE_DISABLING))
                {
                    try{
                        mWifiConfigEffective = (WifiConfiguration)getWifiApConfiguration.invoke(mWifiManager);
                    }catch(InvocationTargetException e) {
                    }catch(IllegalAccessException ee) {
                    }
                }
                showChange();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        mEnableWifiAp = (CheckBox)findViewById(R.id.onoff);
        mWarningText = (TextView)findViewById(R.id.warning_text);
        // The enabler registers its broadcast receiver and reports state through mHandler; the
        // checkbox only gets a click handler when the app may toggle the hotspot.
        mWifiApEnabler = new WifiApEnabler(this, mEnableWifiAp, mWarningText, mHandler);
        if(!mWifiApEnabler.getDisabled())
        {
            mEnableWifiAp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWifiApEnabler.setSoftapEnabled(((CheckBox)v).isChecked());
                    }
                }
            );
        }

        // If either lookup fails the exception is swallowed and the field stays null.
        try{
            getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
            setWifiApConfiguration = WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class);
        }catch(NoSuchMethodException e)
        {
        }
        mSecurity = (Spinner)findViewById(R.id.security);
        mSsid = (TextView)findViewById(R.id.ssid);
        mPassword = (EditText)findViewById(R.id.password);
        mShowPassword = (CheckBox)findViewById(R.id.show_password);
        mChange = (TextView)findViewById(R.id.change);
        mSave = (Button)findViewById(R.id.save);
        mSaveAndRestart = (Button)findViewById(R.id.save_and_restart);
        mWireless = (Button)findViewById(R.id.wireless);
        mLan = (Button)findViewById(R.id.lan);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mWifiApEnabler != null)
        {
            mWifiApEnabler.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mWifiApEnabler != null)
        {
            mWifiApEnabler.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no hotspot support every control is disabled and no listeners are attached, so the
        // removals in onPause have nothing to remove.
        if(mWifiApEnabler.getNotSupport())
        {
            disableAllControl();
        }
        else
        {
            // Reflection failures are ignored, leaving the previous values in place (null on the
            // first resume).
            try{
                mWifiConfig = (WifiConfiguration)getWifiApConfiguration.invoke(mWifiManager);
                mWifiConfigEffective = (WifiConfiguration)getWifiApConfiguration.invoke(mWifiManager);
            }catch(InvocationTargetException e) {
            }catch(IllegalAccessException ee) {
            }

            if (mWifiConfig != null) {
                mSecurityTypeIndex = getSecurityTypeIndex(mWifiConfig);
            }

            if (mWifiConfig != null) {
                mSsid.setText(mWifiConfig.SSID);
                mSecurity.setSelection(mSecurityTypeIndex);
                // Open networks leave the password field as it was.
                if (mSecurityTypeIndex == WPA_INDEX || mSecurityTypeIndex == WPA2_INDEX) {
                    mPassword.setText(mWifiConfig.preSharedKey);
                }
            }

            // Listeners are attached only after the fields are filled, so loading stored values
            // does not mark them changed; onPause removes them again, which keeps repeated resumes
            // from stacking duplicate text watchers.
            mWarningText.setOnClickListener(this);
            mSsid.addTextChangedListener(this);
            mPassword.addTextChangedListener(this);
            mShowPassword.setOnClickListener(this);
            mSecurity.setOnItemSelectedListener(this);
            mSave.setOnClickListener(this);
            mSaveAndRestart.setOnClickListener(this);
            mWireless.setOnClickListener(this);
            mLan.setOnClickListener(this);

            showSecurityFields();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        mWarningText.setOnClickListener(null);
        mSsid.removeTextChangedListener(this);
        mPassword.removeTextChangedListener(this);
        mShowPassword.setOnClickListener(null);
        mSecurity.setOnItemSelectedListener(null);
        mSave.setOnClickListener(null);
        mSaveAndRestart.setOnClickListener(null);
        mWireless.setOnClickListener(null);
        mLan.setOnClickListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Used when hotspots are unsupported; leaves the fields showing whatever they held.
     */
    private void disableAllControl()
    {
        mSecurity.setEnabled(false);
        mSsid.setEnabled(false);
        mPassword.setEnabled(false);
        mShowPassword.setEnabled(false);
        mSave.setEnabled(false);
        mSaveAndRestart.setEnabled(false);
        mWireless.setEnabled(false);
        mLan.setEnabled(false);
    }

    /**
     * Builds a fresh configuration from the current field values; returns null only if
     * mSecurityTypeIndex is outside 0..2. An empty password field leaves preSharedKey unset.
     */
    private WifiConfiguration getConfig() {
        WifiConfiguration config = new WifiConfiguration();

        config.SSID = mSsid.getText().toString();

        switch (mSecurityTypeIndex) {
        case OPEN_INDEX:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;

        case WPA_INDEX:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            if (mPassword.length() != 0) {
                String password = mPassword.getText().toString();
                config.preSharedKey = password;
            }
            break;

        case WPA2_INDEX:
            config.allowedKeyManagement.set(WPA2_PSK);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            if (mPassword.length() != 0) {
                String password = mPassword.getText().toString();
                config.preSharedKey = password;
            }
            break;
        default:
            return null;
        }

        return config;
    }

    /**
     * Marks the security bit when the chosen type's key-management bit is missing from the stored
     * configuration and clears it when present. Example: stored config has WPA_PSK, user picks
     * Open; NONE is not set there, so the bit is set and showChange reports a change.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        mSecurityTypeIndex = position;
        showSecurityFields();
        if (mWifiConfig != null) {
            switch (mSecurityTypeIndex) {
                case OPEN_INDEX:
                    if(!mWifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
                    {
                        configChanged.set(CONFIG_CHANGED_SECURITY);
                    }
                    else
                    {
                        configChanged.clear(CONFIG_CHANGED_SECURITY);
                    }
                    break;

                case WPA_INDEX:
                    if(!mWifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                    {
                        configChanged.set(CONFIG_CHANGED_SECURITY);
                    }
                    else
                    {
                        configChanged.clear(CONFIG_CHANGED_SECURITY);
                    }
                    break;
            
                case WPA2_INDEX:
                    if(!mWifiConfig.allowedKeyManagement.get(WPA2_PSK))
                    {
                        configChanged.set(CONFIG_CHANGED_SECURITY);
                    }
                    else
                    {
                        configChanged.clear(CONFIG_CHANGED_SECURITY);
                    }
                    break;
            
                default:
                    break;
            }
        }
        else
        {
            // Without a stored configuration any selection counts as a change.
            configChanged.set(CONFIG_CHANGED_SECURITY);
        }
        showChange();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.warning_text:
            Intent intent = new Intent();  
            // Opens the system hotspot settings screen by explicit component name.
            intent.setClassName("com.android.settings","com.android.settings.wifi.HotspotSettings");  
            startActivity(intent);
            break;
        case R.id.show_password:
            // Keeps the text class and switches only the variation, which shows or masks the
            // password.
            mPassword.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                    (((CheckBox) view).isChecked() ?
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                            InputType.TYPE_TEXT_VARIATION_PASSWORD));
            break;
        
        case R.id.save:
            saveCurrentConfiguration();
            break;

        // Saves, then turns the access point off and back on; the enable request is issued
        // immediately, without waiting for the disable transition to finish.
        case R.id.save_and_restart:
            saveCurrentConfiguration();
            mWifiApEnabler.setSoftapEnabled(false);
            mWifiApEnabler.setSoftapEnabled(true);
            break;

        case R.id.wireless:
            Intent wirelessSettingIntent = new Intent();
            wirelessSettingIntent.setClassName("com.talvito.advancedhotspot","com.talvito.advancedhotspot.WirelessSettingsActivity");
            startActivity(wirelessSettingIntent);
            break;
        default:
            break;
        }
    }

    /**
     * WPA_PSK is tested first, so a configuration with both bits reads as WPA; one with neither
     * reads as Open.
     */
    private static int getSecurityTypeIndex(WifiConfiguration wifiConfig) {
        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WPA_INDEX;
        } else if (wifiConfig.allowedKeyManagement.get(WPA2_PSK)) {
            return WPA2_INDEX;
        }
        return OPEN_INDEX;
    }

    // Null-safe string comparison
    private static boolean sameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    
    /**
     * The password block is hidden for Open and shown for both WPA choices.
     */
    private void showSecurityFields() {
        if (mSecurityTypeIndex == OPEN_INDEX) {
            findViewById(R.id.fields).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.fields).setVisibility(View.VISIBLE);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * One watcher serves both fields, so each edit re-evaluates SSID and password together. With a
     * stored configuration a field counts as changed when it differs from the stored value, a
     * missing key reading as empty; without one, when it is non-empty. Example: stored SSID
     * "Home", user types "Home2": bit 0 is set; deleting the "2" clears it again.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String ssid = mSsid.getText().toString();
        String password = mPassword.getText().toString();

        if (mWifiConfig != null)
        {
            if(ssid != null && !ssid.equals(mWifiConfig.SSID))
            {
                configChanged.set(CONFIG_CHANGED_SSID);
            }
            else
            {
                configChanged.clear(CONFIG_CHANGED_SSID);
            }

            if(password != null && !password.equals(mWifiConfig.preSharedKey == null ? "" : mWifiConfig.preSharedKey))
            {
                configChanged.set(CONFIG_CHANGED_PASSWORD);
            }
            else
            {
                configChanged.clear(CONFIG_CHANGED_PASSWORD);
            }
        }
        else
        {
            if(ssid != null && !ssid.equals(""))
            {
                configChanged.set(CONFIG_CHANGED_SSID);
            }
            else
            {
                configChanged.clear(CONFIG_CHANGED_SSID);
            }

            if(password != null && !password.equals(""))
            {
                configChanged.set(CONFIG_CHANGED_PASSWORD);
            }
            else
            {
                configChanged.clear(CONFIG_CHANGED_PASSWORD);
            }
        }
        showChange();
    }

    private void showChange()
    {
        // get(0, 3) copies bits 0..2; an empty result means nothing has been edited.
        if(configChanged.get(CONFIG_CHANGED_SSID, CONFIG_CHANGED_PASSWORD + 1).isEmpty())
        {
            // With nothing edited, the only warning case is when the app cannot open the hotspot
            // and it is running: if the running snapshot differs from the stored configuration in
            // SSID, key or security type, the red message is shown.
            if(mWifiApEnabler.getDisabled() && mWifiApEnabler.getWifiApState() == WifiApEnabler.WIFI_AP_STATE_ENABLED)
            {
                if(mWifiConfigEffective != null && mWifiConfig != null)
                {
                    if(sameString(mWifiConfig.SSID, mWifiConfigEffective.SSID))
                    {
                        if(sameString(mWifiConfig.preSharedKey, mWifiConfigEffective.preSharedKey))
                        {
                            if(getSecurityTypeIndex(mWifiConfig) == getSecurityTypeIndex(mWifiConfigEffective))
                            {
                                mChange.setText(R.string.config_change_no_change);
                                mChange.setTextColor(Color.BLUE);
                            }
                            else
                            {
                                mChange.setText(R.string.config_change_no_change_unable_openning);
                                mChange.setTextColor(Color.RED);
                            }
                        }
                        else
                        {
                            mChange.setText(R.string.config_change_no_change_unable_openning);
                            mChange.setTextColor(Color.RED);
                        }
                    }
                    else
                    {
                        mChange.setText(R.string.config_change_no_change_unable_openning);
                        mChange.setTextColor(Color.RED);
                    }
                }
                else
                {
                    mChange.setText(R.string.config_change_no_change);
                    mChange.setTextColor(Color.BLUE);
                }
            }
            else
            {
                mChange.setText(R.string.config_change_no_change);
                mChange.setTextColor(Color.BLUE);
            }
            // No edits, so neither save button is offered.
            mSave.setVisibility(View.INVISIBLE);
            mSaveAndRestart.setVisibility(View.INVISIBLE);
        }
        else
        {
            mChange.setText(R.string.config_change_main);
            mChange.setTextColor(Color.RED);
            int apState = mWifiApEnabler.getWifiApState();
            if(!mWifiApEnabler.getDisabled())
            {
                switch(apState)
                {
                // While the access point is up or starting only Save-and-restart is shown; while
                // it is down or stopping only Save; a failed or unknown state falls back to
                // Save-and-restart.
                case WifiApEnabler.WIFI_AP_STATE_ENABLED:
                case WifiApEnabler.WIFI_AP_STATE_ENABLING:
                    mSave.setVisibility(View.INVISIBLE);
                    mSaveAndRestart.setVisibility(View.VISIBLE);
                    break;

                case WifiApEnabler.WIFI_AP_STATE_DISABLED:
                case WifiApEnabler.WIFI_AP_STATE_DISABLING:
                    mSave.setVisibility(View.VISIBLE);
                    mSaveAndRestart.setVisibility(View.INVISIBLE);
                    break;
                    
                case WifiApEnabler.WIFI_AP_STATE_FAILED:
                default:
                    mSave.setVisibility(View.INVISIBLE);
                    mSaveAndRestart.setVisibility(View.VISIBLE);
                    break;
                }
            }
            else
            {
               // When the app cannot toggle the hotspot, restart is never offered.
               mSave.setVisibility(View.VISIBLE);
               mSaveAndRestart.setVisibility(View.INVISIBLE);
            }
            // Buttons stay visible but are greyed out until the fields pass validate().
            if(validate())
            {
                mSave.setEnabled(true);
                mSaveAndRestart.setEnabled(true);
            }
            else
            {
                mSave.setEnabled(false);
                mSaveAndRestart.setEnabled(false);
            }
        }
    }

    /**
     * Rejects an empty SSID, and a WPA or WPA2 password shorter than 8 characters. Example: WPA2
     * with "abc" (length 3) returns false; Open returns true whatever the password, as long as the
     * SSID is non-empty.
     */
    private boolean validate() {
        return (mSsid != null && (mSsid.length() == 0)) ? false :
               ((mSecurityTypeIndex == WPA_INDEX || mSecurityTypeIndex == WPA2_INDEX) && mPassword.length() < 8) ? false :
                true;
    }

    /**
     * Returns false without saving when validation fails or the reflective call throws, and then
     * the change bits and mWifiConfig stay as they were. Otherwise mWifiConfig becomes the edited
     * configuration, the bits are cleared whatever the setter returned, and the setter's boolean
     * is returned.
     */
    private boolean saveCurrentConfiguration()
    {
        if(!validate())
        {
            return false;
        }

        boolean ret = false;
        
        WifiConfiguration config = getConfig();

        if (config != null) {
            try{
                ret = (Boolean)setWifiApConfiguration.invoke(mWifiManager, config);
            }catch(InvocationTargetException e) {
                return false;
            }catch(IllegalAccessException ee) {
                return false;
            }
            mWifiConfig = config;
        
            configChanged.clear(CONFIG_CHANGED_SSID);
            configChanged.clear(CONFIG_CHANGED_SECURITY);
            configChanged.clear(CONFIG_CHANGED_PASSWORD);
        }
        
        // Redraws the status so the save buttons hide once the bits are cleared.
        showChange();
        
        return ret;
    }
}
