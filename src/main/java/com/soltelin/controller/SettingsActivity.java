/*
 * Hosts the app's settings screen. The activity places one preference fragment in its content
 * area, and finish() passes three static flags back to the caller in the result intent; the
 * fragment sets these flags while the user edits. The intent action steers the flow: FINISH closes
 * the activity at once, CHECK makes the fragment validate stored list values and close without
 * showing anything, and a preference-key action opens that list in the communication screen on
 * resume. The fragment builds its tree from several XML resources plus generated custom-command
 * screens, and mirrors stored values into summaries. It reacts to each change through a
 * shared-preferences listener that is registered in onResume. Clicks on help and about entries
 * launch mail, browser or store intents.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.BaseAdapter;

import com.soltelin.lib.MyAlertBox;

import java.lang.reflect.Method;
import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Set by the fragment and read only when finish() packs them into the result; the fragment's
     * onCreate resets all three to false, so a value from an earlier visit does not carry over.
     */
    static boolean flagChangeMenuButton;
    static boolean flagSetPreferenceDefaultValues;
    static boolean flagRequestPermissions;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later reads of getIntent(), here and in the fragment's
        // onResume, see the new action instead of the one the activity was started with.
        this.setIntent(intent);
        MainActivity.mLogSystem.write("onNewIntent() - action = " + getIntent().getAction(), this);
        // A reused instance only acts on FINISH; any other action is logged and the activity stays
        // open.
        if ((getIntent().getAction() != null)
                && (getIntent().getAction().equals(K.switchSettingsActivity.FINISH.toString())))
            this.finish();
        else
            MainActivity.mLogSystem.write("Error - onNewIntent() - called with action <> FINISH", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so it stays true for the whole life of the activity,
        // including while it is finishing.
        App.flagSettingsActivityCreated = true;
        setTheme(R.style.AppThemeSettings);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, new SettingsFragment());
        // commit() schedules the transaction rather than running it at once, so the fragment is
        // built after this method returns.
        ft.commit();
        MainActivity.mLogSystem.write("onCreate() - action = " + getIntent().getAction(), this);
        // A FINISH start closes straight after setup; finish() still sends the result with the
        // current flag values.
        if ((getIntent().getAction() != null)
                && (getIntent().getAction().equals(K.switchSettingsActivity.FINISH.toString())))
            this.finish();
    }

    @Override
    public void finish() {
        // The result is set before super.finish(), so every way of closing, including calls from
        // the fragment, reports the three flags as boolean extras under their own names for the
        // caller's onActivityResult.
        setResult(RESULT_OK,
                new Intent().putExtra("flagChangeMenuButton", flagChangeMenuButton).putExtra(
                        "flagSetPreferenceDefaultValues", flagSetPreferenceDefaultValues).putExtra(
                        "flagRequestPermissions", flagRequestPermissions));
        super.finish();
        MainActivity.mLogSystem.write("finish()" + (isFinishing() ? " - isFinishing=true" : ""), this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.flagSettingsActivityCreated = false;
        MainActivity.mLogSystem.write("onDestroy()", this);
    }

/* ---------------------- Settings Fragment  ------------------------------------------ */

    public static class SettingsFragment extends PreferenceFragment implements
            OnSharedPreferenceChangeListener {

        /**
         * Taken from the preference manager in onCreate and used for every read, write and
         * listener registration in the fragment, so it is the same store the XML preferences
         * persist to.
         */
        private SharedPreferences mSharedPreferences;

        // moves cursor to end of EditText (when EditText of preference is going to be opened)
        final Preference.OnPreferenceClickListener moveCursorToEnd_OnPreferenceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final EditTextPreference etp = (EditTextPreference) preference;
                // Places the caret after the existing text, so editing continues at the end. A
                // preference never set (such as an unused custom command) has no text yet.
                etp.getEditText().setSelection(etp.getText() == null ? 0 : etp.getText().length());
                return true;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reset each time the fragment is created, so the caller only sees requests made
            // during this visit.
            flagChangeMenuButton = false;
            flagSetPreferenceDefaultValues = false;
            flagRequestPermissions = false;
            mSharedPreferences = getPreferenceManager().getSharedPreferences();
            // load XML preference file
            addPreferencesFromResource(R.xml.pref_communication);
            addPreferencesFromResource(R.xml.pref_printer);
            addPreferencesFromResource(R.xml.pref_webserver);
            addPreferencesFromResource(R.xml.pref_customcommands);
            addPreferencesFromResource(R.xml.pref_orientation);
            addPreferencesFromResource(R.xml.pref_divider);
            // The permissions section appears only while storage write permission is missing;
            // tapping it hands the request back to the caller through flagRequestPermissions.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                addPreferencesFromResource(R.xml.pref_permissions);
            addPreferencesFromResource(R.xml.pref_help);
            addPreferencesFromResource(R.xml.pref_about);
            addPreferencesFromResource(R.xml.pref_divider);
            addPreferencesFromResource(R.xml.pref_rate);
            addPreferencesFromResource(R.xml.pref_issue);
            if (!K.PRO)
                addPreferencesFromResource(R.xml.pref_pro);
            addPreferencesFromResource(R.xml.pref_community);
            addPreferencesFromResource(R.xml.pref_lego);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_divider);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_hidden);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_debug);
            if (K.DEBUG_MODE) {
                addPreferencesFromResource(R.xml.pref_debugmode);
            }
            // A CHECK start only validates stored list values against the loaded XML entries and
            // closes; nothing below runs, so the device lists are not filled and no summaries are
            // set on this path.
            if ((getActivity().getIntent().getAction() != null)
                    && getActivity().getIntent().getAction().equals(
                    K.switchSettingsActivity.CHECK.toString())) {
                checkPreference(getPreferenceScreen());
                getActivity().finish();
            } else {
                // customize preferences
                Preference pref = findPreference("prefscreen_communication");
                // Connection settings are greyed out while a connection exists or is being made.
                if (pref != null)
                    pref.setEnabled(!(MainActivity.isConnected() || MainActivity.isConnecting()));
                if (findPreference("pref_deviceBt") != null) {
                    // Labels and values are the same array, so the stored value of a device list
                    // is the device name itself.
                    String[] entriesBt = MainActivity.mBluetoothService.getDeviceNames().toArray(new String[0]);
                    setEntries(entriesBt, entriesBt, "pref_deviceBt");
                }
                if (findPreference("pref_deviceUsb") != null) {
                    String[] entriesUsb = MainActivity.mUsbService.getDeviceNames().toArray(new String[0]);
                    setEntries(entriesUsb, entriesUsb, "pref_deviceUsb");
                }
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("prefscreen_customcommands");
                if (preferenceScreen != null) {
                    PreferenceScreen ps;
                    EditTextPreference cmdDesc;
                    EditTextPreference cmd;
                    // Builds one nested screen per custom command, numbered 1 to
                    // K.N_CUSTOM_COMMANDS, with keys pref_cmdN and pref_cmdNdesc;
                    // onSharedPreferenceChanged parses these keys back, so the pattern has to stay
                    // in step with it.
                    for (int n = 1; n <= K.N_CUSTOM_COMMANDS; n++) {
                        ps = getPreferenceManager().createPreferenceScreen(getActivity());
                        ps.setKey("prefscreen_customcommand" + n);
                        // The title is the number plus the stored description, for example 3 -
                        // Home all, or 3 -  when no description is stored yet.
                        ps.setTitle(n + " - "
                                + mSharedPreferences.getString("pref_cmd" + n + "desc", ""));
                        
                        preferenceScreen.addPreference(ps);
                        
                        cmdDesc = new EditTextPreference(getActivity());
                        cmdDesc.setKey("pref_cmd" + n + "desc");
                        cmdDesc.setTitle("Description");
                        cmdDesc.setDialogTitle("Custom command " + n + " - Description");
                        cmdDesc.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                        ps.addPreference(cmdDesc);
                        
                        cmd = new EditTextPreference(getActivity());
                        cmd.setKey("pref_cmd" + n);
                        cmd.setTitle("G-code");
                        cmd.setDialogTitle("Custom command " + n + " - G-code");
                        cmd.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                        ps.addPreference(cmd);
                    }
                }
                // These lookups have no null check, so the help and about XML files have to define
                // every key used here.
                findPreference("prefscreen_about_version")
                        .setSummary(MainActivity.versionName);
                findPreference("prefscreen_about_developer").setSummary(Html
                        .fromHtml(getString(R.string.about_developer)));
                findPreference("prefscreen_about_support").setSummary(Html
                        .fromHtml(getString(R.string.about_support)));
                findPreference("prefscreen_about_usbserial").setSummary(Html
                        .fromHtml(getString(R.string.about_usbserial)));
                findPreference("prefscreen_help_intro").setSummary(Html
                        .fromHtml(getString(R.string.help_intro)));
                findPreference("prefscreen_help_specialfeatures")
                        .setSummary(Html.fromHtml(getString(R.string.help_specialfeatures)));
                findPreference("prefscreen_help_notes").setSummary(Html
                        .fromHtml(getString(R.string.help_notes)));
                findPreference("prefscreen_help_notes2").setSummary(Html
                        .fromHtml(getString(R.string.help_notes2)));
                findPreference("prefscreen_help_usb").setSummary(Html
                        .fromHtml(getString(R.string.help_usb)));
                findPreference("prefscreen_help_wifi").setSummary(Html
                        .fromHtml(getString(R.string.help_wifi)));
                findPreference("prefscreen_help_bt").setSummary(Html
                        .fromHtml(getString(R.string.help_bt)));
                findPreference("prefscreen_help_free").setSummary(Html
                        .fromHtml(getString(R.string.help_free)));
                findPreference("prefscreen_help_support").setSummary(Html
                        .fromHtml(getString(R.string.about_support)));

                // In PRO builds the free-version help entry is removed from the help screen after
                // its summary was set.
                if (K.PRO) {
                    ((PreferenceScreen) findPreference("prefscreen_help")).removePreference(findPreference("prefscreen_help_free"));
                }

                // show current settings as summary below each preference
                initSummary(getPreferenceScreen());
                // Runs after initSummary so these summaries replace the generic ones; the
                // webserver switch would otherwise show only true or false instead of its address.
                initSummarySpecific("prefscreen_communication");
                initSummarySpecific("pref_webserver");
                pref = findPreference("pref_deviceWifiIp");
                if (pref != null)
                    pref.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                pref = findPreference("pref_deviceWifiPort");
                if (pref != null)
                    pref.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                pref = findPreference("pref_manualMoveSpeedXYZ");
                if (pref != null)
                    pref.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                pref = findPreference("pref_manualMoveSpeedE");
                if (pref != null)
                    pref.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // set the listener to watch for value changes
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // the intent action (see K.switchSettingsActivity) names the preference
            // that will be opened automatically; the action is consumed afterwards
            K.switchSettingsActivity action = K.switchSettingsActivity.valueOf((getActivity().getIntent().getAction() == null) ? "NULL" : getActivity().getIntent().getAction());
            // Clearing the action means a later resume, for example after returning from another
            // app, does not open the list again.
            getActivity().getIntent().setAction(null);
            // The five communication cases open their list and then fall through to the logging
            // shared with NULL and FINISH; any other value is reported as unhandled.
            switch (action) {
                case pref_connectionType:
                case pref_deviceBt:
                case pref_deviceUsb:
                case pref_deviceWifiIp:
                case pref_baudrateUsb:
                    clickListPreference("prefscreen_communication", action.toString());
                case NULL:
                case FINISH:
                    MainActivity.mLogSystem.write("onResume() - action = " + action, this);
                    break;
                default:
                    MainActivity.mLogSystem.write("Error - onResume() - Case '" + action + "' not handled", this);
                    if (K.DEBUG)
                        new MyAlertBox("Error", "Case '" + action + "' not handled in SettinsActivity().", 0, getActivity());
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Registration happens only in onResume, so changes made while the fragment is paused
            // or stopped do not update its summaries.
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        public void setEntries(String[] entries, String[] entryValues, String key) {
            // The key has to name a ListPreference in the current tree, since the result is cast
            // and used without a check.
            ListPreference lp = (ListPreference) findPreference(key);
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // the preference is changed (the user entered a value and clicked OK)
            // show the saved value as summary and set some flags based on key
            if (findPreference(key) == null) {
                MainActivity.mLogSystem.write("Error - onSharedPreferenceChanged() - Key " + key + " could not be found", this);
                if (K.DEBUG)
                    new MyAlertBox("Error", "onSharedPreferenceChanged()\nPreference key " + key
                            + " could not be found.", getActivity());
                return;
            }
            // Refreshes the changed leaf's summary first; the branches below then adjust titles,
            // group summaries and flags that depend on the key.
            initSummary(findPreference(key));
            if (key.contains("pref_cmd")) {
                // if a custom command description was changed update title of corresponding preference else update summary
                if (key.contains("desc")) {
                    // Strips the 8-character prefix pref_cmd and the 4-character suffix desc:
                    // pref_cmd12desc gives 12, which names the parent screen
                    // prefscreen_customcommand12.
                    final String preferenceN = key.substring(8, key.length() - 4);
                    findPreference("prefscreen_customcommand" + preferenceN).setTitle(
                            preferenceN + " - " + prefs.getString(key, ""));
                } else {
                    ((EditTextPreference) findPreference(key)).setText(prefs.getString(key, "")
                            .toUpperCase(Locale.getDefault()));
                    // setText above stores the upper-cased G-code back into the preferences, so
                    // the saved command itself is converted, for example g28 becomes G28, and the
                    // summary shows the same text.
                    findPreference(key).setSummary(
                            prefs.getString(key, "").toUpperCase(Locale.getDefault()));
                }
            } else if (key.equals("pref_connectionType")
                    | key.equals("pref_baudrateUsb")
                    | key.equals("pref_deviceWifiIp")
                    | key.equals("pref_deviceWifiPort")) {
                // Any of these keys changes the communication summary, for example a new baud rate
                // appears as USB, 115200 baud.
                initSummarySpecific("prefscreen_communication");
            } else if (key.equals("pref_webserver")) {
                initSummarySpecific("pref_webserver");
                // Starts or stops the web server to match the new switch value.
                MainActivity.actionWebserver(prefs.getBoolean(key, false));
            }

            if (key.equals("pref_connectionType") | key.equals("pref_webserver")) {
                // Both keys affect the main screen's menu button, so the caller is asked to
                // rebuild it.
                flagChangeMenuButton = true;
            } else if (key.equals("pref_deviceBt")) {
                // Any new Bluetooth device choice resets the stored reflection setting to auto
                // before anything else.
                mSharedPreferences.edit().putString("pref_hiddenConnectBtReflection", "auto").commit(); // reset reflection
                if (prefs.getString(key, "").equals(getString(R.string.discoverBluetoothDevices))) {
                    // clear the value so the 'discover' entry is not kept as selected device
                    ((ListPreference) findPreference(key)).setValue("");
                    // Discovery starts only when the Bluetooth admin permission is held; the
                    // system Bluetooth settings open either way, then the activity closes and the
                    // return skips the title refresh below.
                    if (MainActivity.mBluetoothService.hasPermissionBluetoothAdmin()) {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    }
                    startActivity(new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS));
                    getActivity().finish();
                    return;
                }
            } else if (key.equals("pref_debugMode")) {
                // Changes debug behaviour for the rest of the run, including whether this fragment
                // shows its error alert boxes.
                K.DEBUG = prefs.getBoolean(key, false);
            } else if (key.equals("pref_manualMoveSpeedXYZ")
                    && prefs.getString(key, "").equals("111222333")) {
                findPreference("aaa").setSummary("aaa");
            }
            if (findPreference("prefscreen_customcommands") != null) {
                // refresh titles
                // update summary of corresponding preference screen to perform changes of summary of preference above
                String title = findPreference("prefscreen_customcommands").getTitle().toString();
                // to refresh toggle string
                if (title.equals(title.trim()))
                    title += " ";
                else
                    title = title.trim();
                // Alternating a trailing space makes each new title differ from the previous one,
                // for example Custom commands, then Custom commands with a space, then back, so
                // the list redraws and nested summaries show their new values.
                findPreference("prefscreen_customcommands").setTitle(title);
                if (getView() != null)
                    getView().invalidate();
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Dispatches on the clicked key to alerts, mail, browser or store intents; the result is
         * always the superclass's, so normal navigation into nested screens still happens.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // onPreferenceTreeClick is called when the user click one of the preferences
            if (preference.getKey() != null) {
                // display warning message if bluetooth is not turned on
                if (preference.getKey().equals("pref_deviceBt")
                        && !MainActivity.mBluetoothService.isBluetoothEnabled()) {
                    if (preference.getKey().equals("pref_deviceBt"))
                        new MyAlertBox("Info", "Turn ON Bluetooth to see paired devices.",
                                0, getActivity());
                } else if (preference.getKey().equals("prefscreen_about_developer") | preference.getKey().equals("prefscreen_about_support") | preference.getKey().equals("prefscreen_help_support")) {
                    // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the issue
                    // entry further down adds a subject line.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.app_email))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (preference.getKey().equals("prefscreen_about_usbserial")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://github.com/felHR85/UsbSerial")));
                } else if (preference.getKey().equals("prefscreen_help_usb")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/USB_On-The-Go")));
                } else if (preference.getKey().equals("prefscreen_help_wifi")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.thingiverse.com/thing:1665680")));
                } else if (preference.getKey().equals("prefscreen_help_bt")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://reprap.org/mediawiki/index.php?title=Jy-mcu#A_simple_way_to_change_BT_module_settings_-_apparently_using_ftdi_chip.2C_but_not_recommended")));
                } else if (preference.getKey().equals("prefscreen_permissions")) {
                    // The caller learns from the result flag that it should request permissions;
                    // the activity closes right away.
                    flagRequestPermissions = true;
                    getActivity().finish();
                } else if (preference.getKey().equals("prefscreen_pro")) {
                    // if there is no google play installed, this fallback opens a browser and opens www.play.google.com
                    try {
                        // startActivity throws when no app handles the market scheme, and the
                        // catch then opens the same listing over https in a browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.packageName + ".pro")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.packageName + ".pro")));
                    }
                } else if (preference.getKey().equals("prefscreen_community")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/1/communities/112853764412760878303")));
                } else if (preference.getKey().equals("prefscreen_lego")) {
                    // if there is no google play installed, this fallback opens a browser and opens www.play.google.com
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + K.ID_3DFOXBRICKS)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + K.ID_3DFOXBRICKS)));
                    }
                } else if (preference.getKey().equals("prefscreen_rate")) {
                    // if there is no google play installed, this fallback opens a browser and opens www.play.google.com
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.packageName)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.packageName)));
                    }
                } else if (preference.getKey().equals("prefscreen_issue")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.app_email))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Intent.EXTRA_SUBJECT, "3DFox - Issue report / Feature request"));
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Walks the whole tree depth first; a ListPreference whose stored value, such as a removed
         * baud rate, is missing from its entry values has its stored key deleted.
         */
        private void checkPreference(Preference p) {
            // check if value of each ListPreference is allowed
            if (p instanceof PreferenceGroup) {
                for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++)
                    checkPreference(((PreferenceGroup) p).getPreference(i));
            } else if (p instanceof ListPreference) {
                // check if the stored value is present within the entry values
                if (((ListPreference) findPreference(p.getKey())).findIndexOfValue(
                        mSharedPreferences.getString(p.getKey(), "")) < 0) {
                    // Device lists are exempt, so a stored device name is kept even though it is
                    // judged here only against the XML entries.
                    if (!p.getKey().equals("pref_deviceBt") && !p.getKey().equals("pref_deviceUsb")) {
                        MainActivity.mLogSystem.write("Error - checkPreference() - Value '"
                                        + mSharedPreferences.getString(p.getKey(), "") + "' of preference '"
                                        + p.getKey() + "' is not allowed anymore.",
                                this);
                        // commit() writes synchronously, so the removal is saved before the
                        // activity closes and reports the flag.
                        mSharedPreferences.edit().remove(p.getKey()).commit();
                        // flag for MainActivity to set the preference default values again
                        flagSetPreferenceDefaultValues = true;
                    }
                }
            }
        }

        /**
         * Recurses through groups, so only leaves get a summary here; booleans show as true or
         * false, lists as their label, and every other leaf as its stored string, empty when
         * unset.
         */
        private void initSummary(Preference p) {
            // show preference value as summary
            if (p instanceof PreferenceGroup) {
                for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++) {
                    initSummary(((PreferenceGroup) p).getPreference(i));
                }
            } else if ((p instanceof CheckBoxPreference) | (p instanceof SwitchPreference)) {
                p.setSummary("" + mSharedPreferences.getBoolean(p.getKey(), false));
            } else if (p instanceof ListPreference) {
                p.setSummary(getListPreferenceEntry((ListPreference) p));
            } else {
                p.setSummary(mSharedPreferences.getString(p.getKey(), ""));
            }

        }

        /**
         * Unlike initSummary, reads the preference's own current entry or text rather than the
         * shared preferences; other types keep their summary.
         */
        private void updateSummary(Preference p) {
            // show preference value as summary
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            } else if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                p.setSummary(editTextPref.getText());
            }

        }

        private void initSummarySpecific(String key) {
            // show current value only for selected connection type and webserver state
            boolean checkCommunication = key.equals("prefscreen_communication");
            if ((findPreference("prefscreen_communication") != null) & checkCommunication) { // communication
                PreferenceGroup pg = (PreferenceGroup) findPreference("prefscreen_communication");
                String value = mSharedPreferences.getString("pref_connectionType", "");
                String desc = getListPreferenceEntry((ListPreference) findPreference("pref_connectionType"));
                // USB adds the baud rate and WiFi adds address and port to the type label; other
                // types show only the label, and missing values show as 0.
                if (value.equalsIgnoreCase("usb"))
                    desc += ", " + mSharedPreferences.getString("pref_baudrateUsb", "0") + " baud";
                else if (value.equalsIgnoreCase("wifi"))
                    desc += ", " + mSharedPreferences.getString("pref_deviceWifiIp", "0") + " : " + mSharedPreferences.getString("pref_deviceWifiPort", "0");
                pg.setSummary(desc);
                for (int i = 0; i < pg.getPreferenceCount(); i++) {
                    // A child stays enabled when its key contains the connection type: with usb,
                    // pref_deviceUsb and pref_baudrateUsb stay on while pref_deviceBt is disabled;
                    // the type selector and upload queue limit are always on, and an empty type,
                    // contained in every key, enables all.
                    String k = pg.getPreference(i).getKey();
                    // enable only preferences of the selected connection type
                    boolean enabled = k.toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US)) || k.equalsIgnoreCase("pref_connectionType")
                            || k.equalsIgnoreCase("pref_uploadQueueMax");
                    pg.getPreference(i).setEnabled(enabled);
                }
            }
            if (key.equals("pref_webserver")) { // webserver
                WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ipString = "";
                boolean apEnabled = false;

                try {
                    // The hotspot state method is looked up by reflection; any failure, including
                    // a missing method, leaves apEnabled false.
                    Method method = wm.getClass().getMethod("getWifiApState");
                    // access point (hotspot) state 13 means enabled
                    if ((Integer) method.invoke(wm) == 13)
                        apEnabled = true;
                } catch (Exception e) {
                    apEnabled = false;
                }

                if (apEnabled) {
                    // address of the device as hotspot
                    ipString = "192.168.43.1";
                } else {
                    int ip = wm.getConnectionInfo().getIpAddress();
                    ipString = String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff,
                            ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
                }

                // The web server address always uses port K.WEBSERVER_PORT.
                String desc = "http://" + ipString + ":" + K.WEBSERVER_PORT;
                findPreference("pref_webserver").setSummary(desc);
            }
        }

        private String getListPreferenceEntry(ListPreference p) {
            // Device lists use the name as both label and value, so the stored string is returned
            // directly.
            if (p.getKey().equals("pref_deviceBt") || p.getKey().equals("pref_deviceUsb"))
                return mSharedPreferences.getString(p.getKey(), ""); // list of devices
            boolean test = false;
            String s;
            // The stored value is checked against the entry values before the entry label is read;
            // an unknown value yields the text Invalid value instead of a label.
            if (((ListPreference) findPreference(p.getKey())).findIndexOfValue(
                    mSharedPreferences.getString(p.getKey(), "")) >= 0) {
                s = ((ListPreference) findPreference(p.getKey())).getEntry()
                        .toString();
            } else { // should not happen
                MainActivity.mLogSystem.write("Error - getListPreferenceEntry()"
                                + " - Value '"
                                + mSharedPreferences.getString(p.getKey(), "")
                                + "' of preference '" + p.getKey()
                                + "' is not allowed anymore.", this);
                if (K.DEBUG && test)
                    MainActivity.mLogSystem.write("getListPreferenceEntry() - return 'Invalid value'", this);
                s = "Invalid value";
            }
            return s;
        }

        /**
         * Deletes the stored value of every leaf under the named preference; the recursion goes by
         * key, so each child is found again through findPreference.
         */
        private void forceDefaultValues(String prefscreen) {
            Preference p = findPreference(prefscreen);
            if (p instanceof PreferenceGroup) {
                for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++)
                    forceDefaultValues(((PreferenceGroup) p).getPreference(i).getKey());
            } else {
                // removing the key entry
                mSharedPreferences.edit().remove(p.getKey()).commit();
            }
        }

        public void clickListPreference(String screen, String key) {
            PreferenceScreen ps = (PreferenceScreen) findPreference(screen);
            Preference p = findPreference(key);
            if (p == null | ps == null) {
                MainActivity.mLogSystem.write("Error - clickListPreference() - screen '" + screen + "' or key '" + key + "' could not be found", this);
                if (K.DEBUG)
                    new MyAlertBox("Error", "clickListPreference()\nPreference screen '" + screen + "' or key '" + key + "' could not be found", 0, getActivity());
            } else {
                // The preference's order is used as the row index, so this relies on that order
                // matching the preference's position in the screen's list.
                int position = p.getOrder();
                // Making the sub-screen the root before simulating a row click opens the chosen
                // list as if the user had tapped it.
                setPreferenceScreen(ps);
                ps.onItemClick(null, null, position, 0);
            }
        }
    }
}
