/*
 * Shows the general settings screen and writes each change at once into the shared
 * MainActivity.mConfig, saving it through Storage. The activity hosts SystemFragment, which loads
 * the preference XML, fills it from the config and sends clicks and changes to its own two
 * listener methods. Unbinding posts the language and device id from a worker thread. mHttpHandler
 * then takes the reply on the UI thread: on success it resets and saves the config, drops
 * Bluetooth and closes every activity registered with Manager. Eight clicks on the version entry
 * turn on debug mode and open the log viewer.
 */
package com.beldenor.airllen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.alibaba.fastjson.JSON;
import com.beldenor.airllen.R;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.model.Result;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Manager;
import com.beldenor.airllen.utils.Storage;
import com.beldenor.airllen.utils.Url;
import com.weijiaxing.logviewer.LogcatActivity;

import java.util.Calendar;
import java.util.Date;

public class SystemActivity extends AppCompatActivity{
    /**
     * Static, so every fragment instance shares it; each handled change and the guide link set it
     * to true, and no shown line sets it back to false.
     */
    private static boolean mPreChangeResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        // Registering here puts this activity among those that Manager.finshAllActivity closes
        // after a successful unbind.
        Manager.getInstance().addActivity(this);

        // replace rather than add, so a recreated activity still ends up with a single fragment in
        // R.id.system.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.system, new SystemActivity.SystemFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow this shows is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle(R.string.activity_system_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both MainActivity flags are set before onBackPressed closes this screen; super is still
        // called for every item, including home.
        if(item.getItemId() == android.R.id.home) {
            MainActivity.mSettingState = false;
            MainActivity.mSettingRefresh = true;
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SystemFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        private ListPreference mPreFontColor = null;
        private ListPreference mPreBackColor = null;
        private SwitchPreference  mPreVibrator = null;
        private Preference mPreUntie = null;
        private Preference mPreDevice = null;
        private Preference mPreBook = null;
        private Preference mPreAbout = null;
        private Preference mPreVersion = null;
        private int mDebugCount = 0;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every key looked up below must exist in R.xml.system, because the results are used
            // without null checks.
            setPreferencesFromResource(R.xml.system, rootKey);
            // 获取各个类型的对象
            mPreFontColor = findPreference("list_font");
            mPreBackColor = findPreference("list_backlight");
            mPreVibrator = findPreference("switch_vibrator");
            mPreUntie = findPreference("btn_untie");
            mPreDevice = findPreference("btn_device");
            mPreBook = findPreference("btn_book");
            mPreAbout = findPreference("btn_about");
            mPreVersion = findPreference("btn_version");
            // 设置综合设置中的相关数据
            mPreFontColor.setValue(MainActivity.mConfig.getFontColor());
            mPreBackColor.setValue(MainActivity.mConfig.getBackColor());
            mPreVibrator.setChecked(MainActivity.mConfig.getVibrator());
            // The summary is the device name followed by its MAC in parentheses; a fresh Config
            // has both empty, giving " ()".
            mPreDevice.setSummary(MainActivity.mConfig.getName() + " (" + MainActivity.mConfig.getMac() + ")");
            // 更改关于中的年份
            String about = mPreAbout.getSummary().toString();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            about = about.replace("2020", String.valueOf(cal.get(Calendar.YEAR)));
            mPreAbout.setSummary(about);
            // 更改版本
            mPreVersion.setSummary("Version " + com.beldenor.airllen.utils.Package.getVersionName(getActivity()));
            // 设置监听
            mPreFontColor.setOnPreferenceChangeListener(this);
            mPreFontColor.setOnPreferenceClickListener(this);
            mPreBackColor.setOnPreferenceChangeListener(this);
            mPreBackColor.setOnPreferenceClickListener(this);
            mPreVibrator.setOnPreferenceChangeListener(this);
            mPreVibrator.setOnPreferenceClickListener(this);
            mPreUntie.setOnPreferenceChangeListener(this);
            mPreUntie.setOnPreferenceClickListener(this);
            mPreBook.setOnPreferenceChangeListener(this);
            mPreBook.setOnPreferenceClickListener(this);
            mPreVersion.setOnPreferenceChangeListener(this);
            mPreVersion.setOnPreferenceClickListener(this);
        }
        // 设置改变时立即保存设置值
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // The whole config is saved after each change so storage matches the screen. The
            // return value tells the framework whether to accept the new value: the three handled
            // keys set the flag to true first, and any other key returns whatever the static flag
            // already holds.
            switch (preference.getKey()) {
                case "list_font":
                    // For a list preference, o is the chosen entry value, kept as its string.
                    MainActivity.mConfig.setFontColor(o.toString());
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "list_backlight":
                    MainActivity.mConfig.setBackColor(o.toString());
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "switch_vibrator":
                    // For the switch, o is a Boolean, so its text is "true" or "false".
                    boolean state = o.toString().equals("true");
                    MainActivity.mConfig.setVibrator(state);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
            }
            return mPreChangeResult;
        }
        // 按钮点击以及调试暗码
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the unbind path returns true to mark the click handled; the other keys return
            // false and leave further handling to the framework.
            switch (preference.getKey()) {
                case "btn_untie":
                    // Not cancelable, so the dialog closes only through OK or Cancel; only OK
                    // sends the unbind request.
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
                    alert.setTitle(R.string.activity_all_tips);
                    alert.setMessage(getResources().getString(R.string.pre_sys_untie_tips));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.activity_all_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Http.post runs on its own thread, off the UI thread; its result
                            // string comes back to mHttpHandler inside a Message.
                            new Thread() {
                                @Override
                                public void run() {
                                    // 语言和设备ID的json
                                    String json = "{\"locale\":\"" + getResources().getConfiguration().locale.getLanguage() + "\",";
                                    json += "\"id\":\"" + MainActivity.mConfig.getId() + "\"";
                                    json += "}";
                                    String result = Http.post(Url.mUnBind, json);
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    // handleMessage reads the reply back under this same "result"
                                    // key.
                                    bundle.putString("result", result);
                                    msg.setData(bundle);
                                    mHttpHandler.sendMessage(msg);
                                }
                            }.start();
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    alert.show();
                    return true;
                case "btn_version":
                    // 点击八次进入调试模式
                    mDebugCount++;
                    if (mDebugCount >= 8) {
                        mDebugCount = 0;
                        MainActivity.mDebugState = true;
                        // The log viewer is started from MainActivity.mContent rather than from
                        // this fragment's activity.
                        LogcatActivity.launch(MainActivity.mContent);
                        Toast.makeText(getActivity(), "进入调试模式", Toast.LENGTH_LONG).show();
                    }
                    break;
                case "btn_book":
                    // Opens Url.mInstruction in whatever app handles ACTION_VIEW; startActivity
                    // throws ActivityNotFoundException if no app can.
                    Intent book = new Intent();
                    book.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(Url.mInstruction);
                    book.setData(uri);
                    startActivity(book);
                    mPreChangeResult = true;
                break;
            }
            return false;
        }

        /**
         * Built with the no-argument Handler constructor, so it runs on the looper of the thread
         * that creates the fragment. That lets it show toasts and finish activities after the
         * worker thread posts to it.
         */
        private final Handler mHttpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String json = bundle.getString("result");
                // fastjson maps the reply onto Result; a null reply parses to null and takes the
                // HTTP error branch below.
                Result result = JSON.parseObject(json, Result.class);
                if (result != null) {
                    // On success the config is replaced by a fresh instance, so font color,
                    // backlight color and vibration also go back to their defaults. It is saved
                    // before Bluetooth is dropped and all registered activities, this one
                    // included, are closed.
                    if (result.getState() == true) {
                        MainActivity.mConfig = new Config();
                        MainActivity.mConfig.setBind(false);
                        MainActivity.mConfig.setMac("");
                        MainActivity.mConfig.setName("");
                        MainActivity.mConfig.setId("");
                        Storage.getInstance().setConfig(MainActivity.mConfig);
                        Bluetooth.getInstance().disconnect();
                        Manager.getInstance().finshAllActivity();
                    }
                    else {
                        // On a refused unbind the server's message is shown and Bluetooth is still
                        // disconnected, but the config stays as it was.
                        Toast.makeText(MainActivity.mContent, result.getMsg(), Toast.LENGTH_LONG).show();
                        Bluetooth.getInstance().disconnect();
                    }
                }
                else {
                    Toast.makeText(MainActivity.mContent, R.string.activity_all_http_error, Toast.LENGTH_LONG).show();
                    Bluetooth.getInstance().disconnect();
                }
            }
        };
    }
}
