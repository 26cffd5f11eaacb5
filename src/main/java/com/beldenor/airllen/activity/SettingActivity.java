/*
 * Settings screen that pushes each changed option to a Bluetooth device and keeps resending it
 * until the device answers "ok". A preference change builds a frame (header, command byte, value,
 * checksum), and sendData stores it in static fields and shows a blocking progress dialog.
 * mSendRunnable polls every 10 ms and resends the pending frame at most once a second. mBleHandler
 * matches the reply against the pending command byte and calls stopSend. onCreate must create
 * mProDialog and register mBleHandler before any send. Memory-page edits are only marked, and the
 * up button sends all three modes in one frame.
 */
package com.beldenor.airllen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.beldenor.airllen.R;
import com.beldenor.airllen.preference.MemPreference;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Format;
import com.beldenor.airllen.utils.Manager;
import com.beldenor.airllen.utils.Storage;

public class SettingActivity extends AppCompatActivity {
    /**
     * Value that onPreferenceChange returns, so it decides whether the new value is kept. It is
     * static so the dialog listeners can set it, but they run after that method has already
     * returned.
     */
    private static boolean mPreChangeResult = false;//是否修改成功
    private static boolean mMaintainState = false;//持续发送维持连接
    private static boolean mSendHandlerState = false;//初始状态
    /**
     * True while the memory page is shown, set by the btn_mem click; the up button reads it to
     * decide between leaving the memory page and leaving the screen.
     */
    private static boolean mMemState = false;//是否是记忆页
    /**
     * Set by any MemFragment edit and cleared once sendMode has queued the modes, so leaving an
     * unedited memory page sends nothing.
     */
    private static boolean mMemChange = false;//记忆是否修改
    private static ProgressDialog mProDialog = null;//弹框
    /**
     * Time of the last transmission. With mSendRetryTimer at 1000 ms, a frame queued at t=5400
     * after a send at t=5000 first goes out on the tick at or after t=6000.
     */
    private long mSendTimer = System.currentTimeMillis();//开始记录时间
    private long mSendRetryTimer = 1000;//发送间隔
    /**
     * Frame awaiting an "ok"; sendData replaces it and stopSend empties it, so only one command
     * can be pending at a time.
     */
    private static int[] mSendData = new int[] {};//发送数据
    /**
     * Command byte (frame element 1) of the pending frame. It is 0 when idle, and since the reply
     * switch has no case 0, an "ok" with nothing pending is ignored.
     */
    private static int mSendFlag = 0;//用于效验返回ok
    private final Handler mSendHandler = new Handler();
    /**
     * Poll loop started in onCreate and removed in onDestroy. Each tick resends only while a frame
     * is pending and the retry interval has passed.
     */
    private Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendHandlerState) {
                if (System.currentTimeMillis() - mSendTimer >= mSendRetryTimer) {
                    Bluetooth.getInstance().send(mSendData);
                    mSendTimer = System.currentTimeMillis();
                }
            }
            // Reposts on every tick, armed or not, so the loop keeps running between commands and
            // a later sendData needs no restart.
            mSendHandler.postDelayed(mSendRunnable,10);
        }
    };
    /**
     * Gets Bluetooth replies once onCreate has set it as MainActivity.mSettingHandler.
     * MSG_NOTIFY_CHANGE carries the received bytes.
     */
    public final Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == Bluetooth.MSG_NOTIFY_CHANGE) {//蓝牙接收数据
                final byte[] receiveData = (byte[]) msg.obj;
                // The default charset decodes the bytes, and trim plus lowercase make a reply such
                // as "OK\r\n" compare equal to "ok".
                String receiveMessage = new String(receiveData).trim().toLowerCase();
                // The reply does not say which command it acknowledges, so the pending command
                // byte picks the case. Replies that arrive while an unlisted command is pending
                // are dropped.
                switch (mSendFlag) {
                    case 0x52://恢复初始设置
                    case 0x61://加速度启动
                    case 0x75://单位
                    case 0x6F://加速度斜插
                    case 0x70://精度
                    case 0x6C://灯
                        if (receiveMessage.equals("ok")) {
                            stopSend();
                        }
                        break;
                    case 0x6D://强制发送记忆
                        if (receiveMessage.equals("ok")) {
                            stopSend();
                        }
                        break;
                    case 0x6B://维持连接
                        // Acknowledging the maintain-connection change also closes the screen. The
                        // flags tell MainActivity that settings ended, need a refresh and that the
                        // connection should be kept.
                        if (receiveMessage.equals("ok")) {
                            stopSend();
                            MainActivity.mSettingState = false;
                            MainActivity.mSettingRefresh = true;
                            MainActivity.mMaintainState = true;
                            finish();
                        }
                        break;
                }
            }
        }
    };
    /**
     * Main settings page: each change is sent to the device, written into MainActivity.mConfig and
     * saved through Storage.
     */
    public static class SettingFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener{
        private Preference mPreMem = null;
        private SwitchPreference mPreStart = null;
        private SwitchPreference mPreDown = null;
        private ListPreference mPreLight = null;
        private SwitchPreference mPreMaintain = null;
        private ListPreference mPreAccuracy = null;
        private ListPreference mPreUnits = null;
        private Preference mPreReset = null;
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            // findPreference returns null for a key missing from R.xml.setting, so every key below
            // must exist in that XML or the next lines throw.
            setPreferencesFromResource(R.xml.setting,rootKey);
            mPreMem = findPreference("btn_mem");
            mPreStart = findPreference("switch_start");
            mPreDown = findPreference("switch_down");
            mPreLight = findPreference("list_light");
            mPreMaintain = findPreference("switch_maintain");
            mPreAccuracy = findPreference("list_accuracy");
            mPreUnits = findPreference("list_units");
            mPreReset = findPreference("btn_reset");
            // setValueIndex uses the stored number as an index into the entries, while a change
            // stores the chosen entry value parsed as an int. The two agree only if each list
            // entry value is the decimal form of its own index.
            mPreStart.setChecked((MainActivity.mConfig.getAccStart() == 1));//赋值P10加速度启动
            mPreDown.setChecked((MainActivity.mConfig.getAccDown() == 1));//P10加速度斜插
            mPreLight.setValueIndex(MainActivity.mConfig.getLight());//赋值P14灯光
            mPreMaintain.setChecked((MainActivity.mConfig.getMaintain() == 1));//赋值P20维持连接
            mPreAccuracy.setValueIndex(MainActivity.mConfig.getAccuracy());//赋值P22精度
            mPreUnits.setValueIndex(MainActivity.mConfig.getUint());//赋值P24单位
            // Both listeners are set on every preference, including the two buttons, so one
            // onPreferenceChange and one onPreferenceClick dispatch on the key.
            mPreMem.setOnPreferenceChangeListener(this);
            mPreMem.setOnPreferenceClickListener(this);
            mPreStart.setOnPreferenceChangeListener(this);
            mPreStart.setOnPreferenceClickListener(this);
            mPreDown.setOnPreferenceChangeListener(this);
            mPreDown.setOnPreferenceClickListener(this);
            mPreLight.setOnPreferenceChangeListener(this);
            mPreLight.setOnPreferenceClickListener(this);
            mPreMaintain.setOnPreferenceChangeListener(this);
            mPreMaintain.setOnPreferenceClickListener(this);
            mPreAccuracy.setOnPreferenceChangeListener(this);
            mPreAccuracy.setOnPreferenceClickListener(this);
            mPreUnits.setOnPreferenceChangeListener(this);
            mPreUnits.setOnPreferenceClickListener(this);
            mPreReset.setOnPreferenceChangeListener(this);
            mPreReset.setOnPreferenceClickListener(this);
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AlertDialog alertDialog;
            switch (preference.getKey()) {
                case "switch_start":
                    // A SwitchPreference passes a Boolean, so toString yields "true" or "false".
                    boolean startSwitch = newValue.toString().equals("true");
                    // Frame layout is 0xFB, command, value, checksum over {command, value}.
                    // Enabling sends 0xFB, 0x61, 0x01 and the checksum of {0x61, 0x01}.
                    byte[] cmdStart = new byte[] {0x61,(byte) (startSwitch ? 0x01: 0x00)};
                    sendData(new int[] {0xFB,cmdStart[0],cmdStart[1],
                            Format.byteToInt(Format.getXor(cmdStart))});
                    // Config and storage change as soon as the frame is queued, without waiting
                    // for the device's "ok".
                    MainActivity.mConfig.setAccStart(startSwitch ? 0x01: 0x00);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "switch_down":
                    boolean downSwitch = newValue.toString().equals("true");
                    byte[] cmdDown = new byte[] {0x6F,(byte) (downSwitch ? 0x01: 0x00)};
                    sendData(new int[] {0xFB,cmdDown[0],cmdDown[1],
                            Format.byteToInt(Format.getXor(cmdDown))});
                    MainActivity.mConfig.setAccDown(downSwitch ? 0x01: 0x00);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "list_light":
                    // A ListPreference passes the chosen entry value as a String; a non-numeric
                    // entry makes Integer.valueOf throw NumberFormatException.
                    int light = Integer.valueOf(newValue.toString());
                    // The cast keeps only the low 8 bits. The frame carries the int itself, so the
                    // checksummed byte and the sent value match only for 0–127.
                    byte[] cmdLight = new byte[] {0x6C,(byte) light};
                    sendData(new int[] {0xFB,cmdLight[0],light,
                            Format.byteToInt(Format.getXor(cmdLight))});
                    MainActivity.mConfig.setLight(light);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "switch_maintain":
                    // Kept in a static field so the OK listener can read the requested state after
                    // this method has returned.
                    mMaintainState = newValue.toString().equals("true");
                    // The dialog is non-cancelable, so only OK or Cancel can close it.
                    alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
                    alertDialog.setTitle(R.string.activity_all_tips);
                    alertDialog.setMessage(getResources().getString(R.string.pre_base_maintain_tips));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.activity_all_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            byte[] cmdMaintain = new byte[]{(byte) 0x6B, mMaintainState ? (byte)0x01: (byte)0x00};
                            sendData(new int[]{0xFB,cmdMaintain[0],cmdMaintain[1],
                                    Format.byteToInt(Format.getXor(cmdMaintain))});
                            MainActivity.mConfig.setMaintain(mMaintainState ? 0x01: 0x00);
                            Storage.getInstance().setConfig(MainActivity.mConfig);
                            // The change was refused when the dialog opened, so the switch is
                            // updated here by hand.
                            mPreMaintain.setChecked(mMaintainState);
                            mPreChangeResult = true;
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mPreChangeResult = false;
                        }
                    });
                    // show() returns at once, so the switch keeps its state on this tap: OK sets it
                    // and sends the change (the screen closes on the device's "ok"), Cancel
                    // changes nothing.
                    mPreChangeResult = false;
                    alertDialog.show();
                    break;
                case "list_accuracy":
                    int accuracy = Integer.valueOf(newValue.toString());
                    byte[] cmdAccuracy = new byte[] {0x70, (byte) accuracy};
                    sendData(new int[]{0xFB,cmdAccuracy[0],accuracy,
                            Format.byteToInt(Format.getXor(cmdAccuracy))});
                    MainActivity.mConfig.setAccuracy(accuracy);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
                case "list_units":
                    int units = Integer.valueOf(newValue.toString());
                    byte[] cmdUnit = new byte[] {0x75, (byte) units};
                    sendData(new int[]{0xFB,cmdUnit[0],units,
                            Format.byteToInt(Format.getXor(cmdUnit))});
                    MainActivity.mConfig.setUint(units);
                    Storage.getInstance().setConfig(MainActivity.mConfig);
                    mPreChangeResult = true;
                    break;
            }
            return mPreChangeResult;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "btn_mem":
                    // Only marks the memory page as open; the up button uses the mark to send
                    // pending mode edits.
                    mMemState = true;
                    break;
                case "btn_reset":
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
                    alertDialog.setTitle(R.string.activity_all_tips);
                    alertDialog.setMessage(getResources().getString(R.string.pre_reset_reset_tips));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.activity_all_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Fixed reset frame: 0x53 equals 0x52 XOR 0x01, the same layout that
                            // the other 0xFB frames build.
                            sendData(new int[]{0xFB,0x52,0x01,0x53});
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    alertDialog.show();
                    return true;
            }
            return false;
        }
    }
    /**
     * Memory page for three modes of four numbers each. Edits change MainActivity.mConfig in
     * memory only, and nothing is sent or saved until sendMode runs.
     */
    public static class MemFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener{
        private MemPreference mPre1f = null;
        private MemPreference mPre2a = null;
        private MemPreference mPre3r = null;
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.mem,rootKey);
            mPre1f = findPreference("mem_1f");
            mPre2a = findPreference("mem_2a");
            mPre3r = findPreference("mem_3r");
            int[] mode1 = MainActivity.mConfig.getMode1();
            int[] mode2 = MainActivity.mConfig.getMode2();
            int[] mode3 = MainActivity.mConfig.getMode3();
            // Each mode is shown as four numbers joined by ";", e.g. {10,20,30,40} becomes
            // "10;20;30;40", so every mode array needs at least four entries.
            mPre1f.setValue(String.valueOf(mode1[0]) + ";" + String.valueOf(mode1[1]) + ";" + String.valueOf(mode1[2]) + ";" + String.valueOf(mode1[3]));
            mPre2a.setValue(String.valueOf(mode2[0]) + ";" + String.valueOf(mode2[1]) + ";" + String.valueOf(mode2[2]) + ";" + String.valueOf(mode2[3]));
            mPre3r.setValue(String.valueOf(mode3[0]) + ";" + String.valueOf(mode3[1]) + ";" + String.valueOf(mode3[2]) + ";" + String.valueOf(mode3[3]));
            mPre1f.setOnPreferenceChangeListener(this);
            mPre1f.setOnPreferenceClickListener(this);
            mPre2a.setOnPreferenceChangeListener(this);
            mPre2a.setOnPreferenceClickListener(this);
            mPre3r.setOnPreferenceChangeListener(this);
            mPre3r.setOnPreferenceClickListener(this);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Parses the value the MemPreference holds at this call, not newValue. Fewer than four
            // parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
            // NumberFormatException.
            String[] value = ((MemPreference) preference).getValue().split(";");
            boolean res = true;
            switch (preference.getKey()) {
                case "mem_1f":
                    int[] mode1 = MainActivity.mConfig.getMode1();
                    mode1[0] = Integer.valueOf(value[0]);
                    mode1[1] = Integer.valueOf(value[1]);
                    mode1[2] = Integer.valueOf(value[2]);
                    mode1[3] = Integer.valueOf(value[3]);
                    MainActivity.mConfig.setMode1(mode1);
                    mMemChange = true;
                    break;
                case "mem_2a":
                    int[] mode2 = MainActivity.mConfig.getMode2();
                    mode2[0] = Integer.valueOf(value[0]);
                    mode2[1] = Integer.valueOf(value[1]);
                    mode2[2] = Integer.valueOf(value[2]);
                    mode2[3] = Integer.valueOf(value[3]);
                    MainActivity.mConfig.setMode2(mode2);
                    mMemChange = true;
                    break;
                case "mem_3r":
                    int[] mode3 = MainActivity.mConfig.getMode3();
                    mode3[0] = Integer.valueOf(value[0]);
                    mode3[1] = Integer.valueOf(value[1]);
                    mode3[2] = Integer.valueOf(value[2]);
                    mode3[3] = Integer.valueOf(value[3]);
                    MainActivity.mConfig.setMode3(mode3);
                    mMemChange = true;
                    break;
                default:
                    // Unknown keys refuse the change and leave mMemChange untouched.
                    res = false;
                    break;
            }
            return res;
        }
    }
    /**
     * Queues a frame rather than sending it: the poll loop transmits it, and the ack clears it. It
     * needs mProDialog from onCreate, and it replaces any frame still pending.
     */
    private static void sendData(int[] data) {
        mProDialog.show();
        mSendHandlerState = true;
        mSendData = data;
        mSendFlag = data[1];
    }
    /**
     * Called once the matching "ok" arrives: disarms the loop, resets the flag to the idle value 0
     * and closes the dialog, which the user cannot close.
     */
    private static void stopSend() {
        mSendHandlerState = false;
        mSendData = new int[] {};
        mSendFlag = 0;
        mProDialog.dismiss();
    }
    /**
     * Sends all three modes in one 15-int frame: 0xFD, command 0x6D, twelve values and a checksum.
     * The checksum covers only the twelve values, not the command byte as in the 0xFB frames.
     */
    private static void sendMode() {
        int[] mode1 = MainActivity.mConfig.getMode1();
        int[] mode2 = MainActivity.mConfig.getMode2();
        int[] mode3 = MainActivity.mConfig.getMode3();
        int xor = Format.getXor(new byte[] {
                (byte) mode1[0],(byte) mode1[1],(byte) mode1[2],(byte) mode1[3],
                (byte) mode2[0],(byte) mode2[1],(byte) mode2[2],(byte) mode2[3],
                (byte) mode3[0],(byte) mode3[1],(byte) mode3[2],(byte) mode3[3],
        });
        sendData(new int[] {
                0xFD, 0x6D,
                mode1[0], mode1[1], mode1[2], mode1[3],
                mode2[0], mode2[1], mode2[2], mode2[3],
                mode3[0], mode3[1], mode3[2], mode3[3],
                xor
        });
        // Memory edits are saved only here, when the modes are queued for sending.
        Storage.getInstance().setConfig(MainActivity.mConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Manager.getInstance().addActivity(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.setting, new SettingFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.activity_setting_title);
        // Registers this screen to receive the Bluetooth replies; without it no "ok" reaches
        // mBleHandler and a queued frame would resend forever.
        MainActivity.mSettingHandler = mBleHandler;
        // Stored in a static field so the static sendData and stopSend can reach it.
        // Non-cancelable, so only stopSend dismisses it.
        mProDialog = new ProgressDialog(this);
        mProDialog.setTitle(R.string.activity_all_tips);
        mProDialog.setMessage(getResources().getString(R.string.activity_all_wait));
        mProDialog.setCancelable(false);
        // Starts the poll loop; it runs for the life of the activity.
        mSendHandler.postDelayed(mSendRunnable,10);
    }
    @Override
    protected void onDestroy() {
        // Stops the self-reposting loop so it does not outlive the activity.
        mSendHandler.removeCallbacks(mSendRunnable);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button serves both pages. On the memory page it queues any mode edits and returns
        // to settings. On the settings page it tells MainActivity to leave settings and refresh.
        if (item.getItemId() == android.R.id.home) {
            if (mMemState) {
                mMemState = false;
                if (mMemChange) {
                    sendMode();
                    mMemChange = false;
                }
            } else {
                MainActivity.mSettingState = false;
                MainActivity.mSettingRefresh = true;
            }
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
