package com.beldenor.airllen.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.beldenor.airllen.R;
import com.beldenor.airllen.control.BitmapChecker;
import com.beldenor.airllen.control.PicButton;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.model.Result;
import com.beldenor.airllen.model.Version;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Encrypt;
import com.beldenor.airllen.utils.Format;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Manager;
import com.beldenor.airllen.utils.Position;
import com.beldenor.airllen.utils.Storage;
import com.beldenor.airllen.utils.Url;
import com.clj.fastble.BleManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Shared device settings. initConfig replaces this object with the one from Storage, and every
     * change parsed from a device frame is written straight back through Storage.setConfig. Other
     * screens that read this static field therefore see the values from the latest frame.
     */
    public static Config mConfig = new Config();
    /**
     * One-shot request flag. mProRunnable checks it every 10 ms while the loading bar runs. When
     * it is set, the runnable clears it, reloads Config, points Bluetooth back at mBleHandler and
     * connects to the stored MAC.
     */
    public static boolean mIsBind = false;
    /**
     * While true, mBleHandler forwards each notify payload to mSettingHandler and parses nothing
     * itself. skipSetting sets it just before opening SettingActivity. It is cleared on
     * disconnect, by volume-up and whenever a maintenance byte arrives.
     */
    public static boolean mSettingState = false;
    /**
     * One-shot flag that onResume consumes to reload Config, reapply the skin, reset the mode
     * buttons and hide the arrows. The frame handlers set it and then call onResume themselves, so
     * the refresh happens without a lifecycle change.
     */
    public static boolean mSettingRefresh = false;
    /**
     * Target for forwarded notify messages while mSettingState is true. Each message is copied
     * before it is sent. When this is null, forwarded data is dropped.
     */
    public static Handler mSettingHandler = null;
    /**
     * When true, touchHandler ignores every button and onResume shows mIcH. It follows the
     * maintenance byte of 0xDE and 0xDB 'k' frames, and volume-up or a disconnect clears it.
     */
    public static boolean mMaintainState = false;
    public static Context mContent = null;
    /**
     * When true, onResume shows the wait dialog and starts mSendRunnable in its bind branch. The
     * first valid 0xDD frame clears it and stops that loop.
     */
    public static boolean mBindState = false;
    public static boolean mDebugState = false;

    /**
     * Filled in initView by looking up each mBtnNameList entry as a field of R.id, so every key
     * here must match a layout id. All later code fetches buttons by these same string keys.
     */
    private Map<String, PicButton> mBtnMap = new HashMap<String, PicButton>();
    private ImageView mIcBle = null;
    private ImageView mIcT = null;
    private ImageView mIcSys = null;
    private RelativeLayout mLayoutLoad = null;
    private RelativeLayout mLayoutData = null;
    private TextView mTxtLoad = null;
    private ProgressBar mProBar = null;
    private TextView mTxtUnit = null;
    private TextView mTxtAir = null;
    private TextView mTxtLF = null;
    private TextView mTxtRF = null;
    private TextView mTxtLR = null;
    private TextView mTxtRR = null;
    private View mViewLine1 = null;
    private View mViewLine2 = null;
    private View mViewLine3 = null;
    private View mViewLine4 = null;
    private ImageView mIcH = null;
    private TextView mTxtLFAr = null;
    private TextView mTxtRFAr = null;
    private TextView mTxtLRAr = null;
    private TextView mTxtRRAr = null;
    private ProgressDialog mProDialog = null;
    private boolean mSettingBtnState = false;

    /**
     * R.drawable and R.id are read through reflection so that drawables can be chosen by building
     * names such as "ic_" + tag + suffix. mField is scratch storage reused by every lookup and is
     * only meaningful right after it is assigned.
     */
    private Class mDrawable = R.drawable.class;
    private Class mId = R.id.class;
    private Field mField = null;

    /**
     * Progress bar value. mProRunnable advances it by one per tick and wraps it from 101 back to
     * 0.
     */
    private int mProValue = 0;
    /**
     * These three flags record whether each runnable is currently posted. They are set before
     * postDelayed and cleared where the callbacks are removed, which keeps a second copy of a loop
     * from being posted.
     */
    private boolean mProHandlerState = false;
    private boolean mSendHandlerState = false;
    private boolean mBtnHandlerState = false;
    /**
     * Step counter for the startup sweep in mBtnRunnable, advanced once per 200 ms tick. At -8 all
     * buttons light, at -4 all go dark, from 0 to 11 the buttons light one at a time, and at 12
     * the sweep ends. Starting at -12, the tick that sees 12 is the 25th, about 5 s after initApp.
     */
    private int mBtnHandlerIndex = -12;
    /**
     * Order matters: mBtnRunnable lights the buttons in this order, and its 0..11 index range
     * assumes exactly twelve entries.
     */
    private String[] mBtnNameList = {"btn_1f", "btn_2a", "btn_3r", "btn_adn", "btn_up", "btn_lup", "btn_rup", "btn_ldn", "btn_rdn", "btn_dn", "btn_m", "btn_s"};

    /**
     * Set just before the app-details settings screen opens. onResume then reruns loadAuth once on
     * return, so permissions are checked again.
     */
    private boolean RETURN_FLAG = false;

    /**
     * Indexed by Config.getUint, so the stored unit must be 0, 1 or 2 wherever it is displayed.
     */
    private String[] mUnitText = {"Psi", "Bar", "Mpa"};
    /**
     * Text and line color taken from the font-color suffix in initConfig.
     */
    private int mSkinColor = 0;
    /**
     * Suffix for lit buttons. The value "_n" is also the unlit suffix, so lit buttons use "_w"
     * instead whenever this is "_n".
     */
    private String mSkinBtnIcon = "_n";
    /**
     * Suffix for status icons and the progress drawable. setSkin appends it to base names such as
     * "ic_t".
     */
    private String mSkinViewIcon = "_n";

    /**
     * True while the 'm' button is checked. In this state the mode buttons send a frame and show
     * the stored Config.getModeN values instead of only selecting a group, and every arrow button
     * does nothing.
     */
    private boolean mMemModel = false;
    /**
     * Pending memory action: 0 means none, 1 to 3 mean the 1f, 2a or 3r button, and 4 means adn.
     * It is set when a memory frame is sent and cleared by a valid 0xDF frame. While it is above 0
     * in memory mode, the mode and adn buttons are ignored.
     */
    private int mMemFlag = 0;
    /**
     * When false, live 0xDC readings are not drawn, so the stored values just shown stay on screen
     * until the 0xDF result arrives.
     */
    private boolean mIsShowData = true;

    /**
     * Selected group: 0 means none, and 1, 2 and 3 mean 1f, 2a and 3r. It picks which command
     * bytes the arrow buttons send, and with 0 the arrows send nothing.
     */
    private int mModelType = 0;
    /**
     * adn toggle. With group 1 or 3 outside memory mode it switches lup, rup, ldn and rdn to a
     * single frame sent on release. It also blocks 2a outside memory mode.
     */
    private boolean mAdnModel = false;

    private Vibrator mVibrator = null;

    /**
     * Last four corner values as unsigned ints, taken either from a 0xDC frame or from the stored
     * values just shown. The mode buttons compare them with the stored values to decide whether to
     * send.
     */
    private int[] mData = {0, 0, 0, 0};
    /**
     * Handshake stages that mSendRunnable walks in order. The device's "ok" text sets
     * mIsInitDevice, 0xDE sets mIsGetConfig, and 0xDD sets mIsGetSetting and, in the bind flow,
     * mIsInitSetting. A disconnect resets all four.
     */
    private boolean mIsInitDevice = false;
    private boolean mIsGetConfig = false;
    private boolean mIsGetSetting = false;
    private boolean mIsInitSetting = false;

    /**
     * Time of the last resend. mSendRunnable ticks every 10 ms but sends only when at least
     * mSendRetryTimer (1000 ms) has passed since this value, so each stage transmits about once
     * per second.
     */
    private long mSendTimer = System.currentTimeMillis();
    private long mSendRetryTimer = 1000;

    /**
     * False until the startup sweep finishes. Until then touchHandler ignores input, and 0xDC
     * readings and 'u' unit changes are not drawn.
     */
    private boolean mIsBtnLight = false;
    /**
     * Lets only one button be held at a time: a press is ignored while another is down, and any
     * release clears the flag.
     */
    private boolean mBtnPressState = false;
    /**
     * Sleep lengths in ms used by touchHandler: 30 ms before each send, and 100 ms between the two
     * release bursts.
     */
    private int mBtnSendDelay = 30;
    private int mBtnTowSendDelay = 100;

    /**
     * Read by update: when false, the server request is skipped and initApp runs at once.
     */
    public static boolean mIsNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Registers this screen with Manager so finshAllActivity can close it when the update
        // button is chosen.
        Manager.getInstance().addActivity(this);
        mContent = this;
        // Starts the permission chain. Everything else, including BLE setup and the handlers,
        // waits until permissions are granted and update has finished.
        loadAuth();
    }

    private void update() {
        // The server request runs on a worker thread. Its raw reply goes back through
        // mHttpHandler, so initApp and any dialogs run on the main thread.
        if (mIsNetwork) {
            try {
                new Thread() {
                    @Override
                    public void run() {
                        // The JSON body is built by string concatenation from the UI language, two
                        // fixed integers and the app version name from the package info.
                        String param = "{\"locale\":\"" + getResources().getConfiguration().locale.getLanguage() + "\",";
                        param += "\"type\":1,";
                        param += "\"phoneType\":1,";
                        param += "\"sn\":\"" + com.beldenor.airllen.utils.Package.getVersionName(MainActivity.this) + "\"";
                        param += "}";
                        // Http.post is given Url.mUpdate and the body. Whatever string it returns
                        // is passed on unchanged in the bundle under "result", and mHttpHandler
                        // treats a reply that fastjson cannot turn into a Result as an HTTP error.
                        String result = Http.post(Url.mUpdate, param);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("result", result);
                        msg.setData(data);
                        mHttpHandler.sendMessage(msg);
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no network flag, the version check is skipped and the app starts directly.
            initApp();
        }
    }

    /**
     * Order matters: initUtils hands mBleHandler to Bluetooth before checkBind connects, and
     * initView must have found every view before setSkin colors them. The loading-bar loop starts
     * after 10 ms and the light sweep after 200 ms.
     */
    private void initApp() {
        initBle();
        initPos();
        initUtils();
        initView();
        initConfig();
        checkBind();
        setSkin();
        mBtnHandlerState = true;
        mProHandlerState = true;
        mProHandler.postDelayed(mProRunnable, 10);
        mBtnHandler.postDelayed(mBtnRunnable, 200);
    }

    /**
     * Reloads Config from Storage and derives the skin. A font-color suffix of "_b", "_y" or "_w"
     * picks the matching color, and any other value, "_n" included, falls back to gray.
     */
    private void initConfig() {
        mConfig = Storage.getInstance().getConfig();
        mSkinBtnIcon = mConfig.getBackColor();
        mSkinViewIcon = mConfig.getFontColor();
        switch (mSkinViewIcon) {
            case "_b":
                mSkinColor = getResources().getColor(R.color.color_blue);
                break;
            case "_y":
                mSkinColor = getResources().getColor(R.color.color_yellow);
                break;
            case "_w":
                mSkinColor = getResources().getColor(R.color.color_white);
                break;
            default:
                mSkinColor = getResources().getColor(R.color.color_gray);
                break;
        }
    }

    private void checkBind() {
        // A device counts as bound only when the bind flag is set and the MAC is non-null and
        // non-empty. Otherwise a non-cancelable dialog offers BindActivity or closes this screen.
        if (!mConfig.getBind() || mConfig.getMac() == null || mConfig.getMac().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
            AlertDialog temp = builder.create();
            temp.setTitle(R.string.activity_all_tips);
            temp.setMessage(getResources().getString(R.string.activity_main_bind));
            temp.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.activity_bind_btn_bind), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MainActivity.this, BindActivity.class);
                    toActivity(intent);
                }
            });
            temp.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            temp.show();
        } else {
            // Connect results arrive on mBleHandler as MSG_CONN_DONE, MSG_CONN_FAIL or
            // MSG_CONN_DIS.
            Bluetooth.getInstance().connect(mConfig.getMac());
        }
    }

    private void initUtils() {
        // Each singleton is initialised with this activity. Bluetooth also gets mBleHandler, which
        // becomes the single entry point for connection and notify events.
        Encrypt.getInstance().init(this);
        Storage.getInstance().init(this);
        Position.getInstance().init(this);
        Bluetooth.getInstance().init(this, mBleHandler);
    }

    private void initBle() {
        // BleManager is initialised with the Application context. Without BLE support the screen
        // shows a toast and finishes.
        BleManager.getInstance().init(getApplication());
        if (!BleManager.getInstance().isSupportBle()) {
            Toast.makeText(this, R.string.activity_main_not_support, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Asks the adapter to turn on. If it is still off, the system enable dialog is shown, but
        // only when BLUETOOTH_CONNECT is already granted, and PERMISS_FLAG is used as the request
        // code.
        BleManager.getInstance().enableBluetooth();
        if (!BleManager.getInstance().isBlueEnable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(intent, PERMISS_FLAG);
        }
    }

    private void initPos() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network location provider must be on. With both off, a toast is
        // shown and the screen finishes.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(this, R.string.activity_main_not_open, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initView() {
        try {
            mProBar = findViewById(R.id.pro_bar);
            // Resolves each button name to its R.id value by reflection. Field.getInt ignores its
            // argument for a static field, so passing the name is harmless. A missing name throws
            // and skips every lookup after it in this try.
            for (int i = 0; i < mBtnNameList.length; i++) {
                String btnName = mBtnNameList[i];
                mField = mId.getField(btnName);
                int btnId = mField.getInt(mField.getName());
                PicButton btn = findViewById(btnId);
                mBtnMap.put(btnName, btn);
            }
            mIcBle = findViewById(R.id.ic_ble);
            mIcT = findViewById(R.id.ic_t);
            mIcSys = findViewById(R.id.ic_sys);
            mLayoutLoad = findViewById(R.id.layout_load);
            mLayoutData = findViewById(R.id.layout_data);
            mTxtLoad = findViewById(R.id.txt_load);

            mTxtUnit = findViewById(R.id.txt_unit);
            mTxtAir = findViewById(R.id.txt_air);
            mTxtLF = findViewById(R.id.txt_lf);
            mTxtRF = findViewById(R.id.txt_rf);
            mTxtLR = findViewById(R.id.txt_lr);
            mTxtRR = findViewById(R.id.txt_rr);

            mViewLine1 = findViewById(R.id.view_line1);
            mViewLine2 = findViewById(R.id.view_line2);
            mViewLine3 = findViewById(R.id.view_line3);
            mViewLine4 = findViewById(R.id.view_line4);
            mIcH = findViewById(R.id.ic_h);
            mTxtLFAr = findViewById(R.id.txt_lf_ar);
            mTxtRFAr = findViewById(R.id.txt_rf_ar);
            mTxtLRAr = findViewById(R.id.txt_lr_ar);
            mTxtRRAr = findViewById(R.id.txt_rr_ar);

            // Shared wait dialog that the user cannot cancel. It is shown while a query is being
            // resent and dismissed by the 0xDD handling or skipSetting.
            mProDialog = new ProgressDialog(this);
            mProDialog.setTitle(R.string.activity_all_tips);
            mProDialog.setMessage(getResources().getString(R.string.activity_all_wait));
            mProDialog.setCancelable(false);

            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // The system icon opens SystemActivity with the fade-in transition.
            mIcSys.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SystemActivity.class);
                    toActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after layout, when button sizes are known. Each button's current background bitmap is
     * scaled to the button and wrapped in a BitmapChecker that onTouch uses to accept presses.
     * Touch listeners are attached only here, and the checkers are rebuilt on every focus change.
     * Each background must be a BitmapDrawable for the cast to succeed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (String key : mBtnMap.keySet()) {
            PicButton btn = mBtnMap.get(key);
            Bitmap temp = ((BitmapDrawable) btn.getBackground()).getBitmap();
            Bitmap src = Format.scaleBitmap(temp, btn.getWidth(), btn.getHeight());
            btn.setTouchChecker(new BitmapChecker(src));
            btn.setOnTouchListener(this);
        }
    }

    private void setSkin() {
        try {
            // The Bluetooth icon is reskinned only after the device has answered "ok", so a
            // disconnected "_d" icon is not overwritten.
            setImage(mIcT, "ic_t", mSkinViewIcon);
            setImage(mIcSys, "ic_sys", mSkinViewIcon);
            setImage(mIcH, "ic_h", mSkinViewIcon);

            if (mIsInitDevice) {
                setImage(mIcBle, "ic_ble", mSkinViewIcon);
            }

            // Requires the stored unit to be 0, 1 or 2. For example, a unit of 1 shows "Bar".
            mTxtUnit.setText(mUnitText[mConfig.getUint()]);
            mTxtAir.setTextColor(mSkinColor);
            mTxtLoad.setTextColor(mSkinColor);

            // The progress drawable name uses the font suffix, so "_y" gives
            // layer_progress_drawable_y.
            String draName = "layer_progress_drawable" + mSkinViewIcon;
            mField = mDrawable.getField(draName);
            int drawable = mField.getInt(mField.getName());
            mProBar.setProgressDrawable(getResources().getDrawable(drawable));

            mTxtUnit.setTextColor(mSkinColor);
            mTxtLF.setTextColor(mSkinColor);
            mTxtRF.setTextColor(mSkinColor);
            mTxtLR.setTextColor(mSkinColor);
            mTxtRR.setTextColor(mSkinColor);

            mViewLine1.setBackgroundColor(mSkinColor);
            mViewLine2.setBackgroundColor(mSkinColor);
            mViewLine3.setBackgroundColor(mSkinColor);
            mViewLine4.setBackgroundColor(mSkinColor);
            mTxtLFAr.setTextColor(mSkinColor);
            mTxtRFAr.setTextColor(mSkinColor);
            mTxtLRAr.setTextColor(mSkinColor);
            mTxtRRAr.setTextColor(mSkinColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every button to its lit or unlit drawable and clears its checked and pressed state. Lit
     * uses the button-skin suffix, with "_n" swapped for "_w"; for example, tag "up" gives
     * "ic_up_b" with skin "_b" and "ic_up_w" with skin "_n". Unlit is always "ic_<tag>_n".
     */
    private void setLightState(boolean isLight) {
        try {
            for (String key : mBtnMap.keySet()) {
                PicButton btn = mBtnMap.get(key);
                String tag = "ic_" + btn.getTag().toString() + (isLight == true ? ("_n".equals(mSkinBtnIcon) ? "_w" : mSkinBtnIcon) : "_n");
                mField = mDrawable.getField(tag);
                int drawable = mField.getInt(mField.getName());
                btn.setCheck(false);
                btn.setPress(false);
                btn.setBackground(getResources().getDrawable(drawable));
            }

            // After the sweep has finished, dimming also stops the sweep handler, which otherwise
            // keeps reposting every 200 ms.
            if (isLight == false && mIsBtnLight == true) {
                if (mBtnHandlerState) {
                    mBtnHandlerState = false;
                    mBtnHandler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears memory mode, the selected group, adn and any pending memory action before dimming, so
     * no stale mode survives a refresh.
     */
    private void resetLightState() {
        mMemModel = false;
        mModelType = 0;
        mAdnModel = false;
        mMemFlag = 0;
        setLightState(false);
    }

    /**
     * Every screen change from here uses a fade-in with no exit animation.
     */
    private void toActivity(Intent intent) {
        ActivityOptionsCompat res = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, 0);
        startActivity(intent, res.toBundle());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing, so the connection and
        // handlers stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mIcH != null) {
            // Volume-up clears maintenance on screen and in Storage, hides the arrows, leaves any
            // setting session and then sends a frame to the device.
            mMaintainState = false;
            mIcH.setVisibility(View.GONE);
            cancelFault();
            mConfig.setMaintain(0);
            Storage.getInstance().setConfig(mConfig);
            mSettingState = false;
            mSettingBtnState = false;

            // The frame is 0xFB, two command bytes and a trailing byte that Format.getXor computes
            // over those two command bytes.
            byte temp = Format.getXor(new byte[]{0x6B, 0x00});
            int[] source = {0xFB, 0x6B, 0x00, Format.byteToInt(temp)};
            Bluetooth.getInstance().send(source);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Also called directly from mBleHandler after a disconnect and after maintenance changes, so
     * each block is driven by its flag rather than by the lifecycle.
     */
    @Override
    protected void onResume() {
        // Set only when the user was sent to app settings. Rechecking permissions here restarts
        // the chain that leads to update and initApp.
        if (RETURN_FLAG) {
            loadAuth();
            RETURN_FLAG = false;
        }

        // mIcH must already exist, so initView has to have run before this refresh.
        if (mSettingRefresh) {
            initConfig();
            setSkin();
            resetLightState();
            if (mMaintainState) {
                mIcH.setVisibility(View.VISIBLE);
            } else {
                mIcH.setVisibility(View.GONE);
            }
            cancelFault();
            mSettingRefresh = false;
        }

        // In the bind flow, the query frame is resent until the first valid 0xDD frame clears
        // mBindState and dismisses the dialog.
        if (mBindState) {
            mProDialog.show();
            mIsInitSetting = false;
            mSendHandlerState = true;
            mSendHandler.postDelayed(mSendRunnable, 10);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the three polling loops so they stop touching views after this screen is
        // destroyed.
        mProHandler.removeCallbacksAndMessages(null);
        mBtnHandler.removeCallbacksAndMessages(null);
        mSendHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Loads the drawable named name + color into an ImageView. If the lookup fails, the trace is
     * printed and the image is left as it was.
     */
    private void setImage(ImageView img, String name, String color) {
        try {
            String tag = name + color;
            mField = mDrawable.getField(tag);
            int temp = mField.getInt(mField.getName());
            img.setImageDrawable(getResources().getDrawable(temp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as the ImageView overload but sets the button background. For example, ("ic_up",
     * "_n") loads ic_up_n.
     */
    private void setImage(PicButton btn, String name, String color) {
        try {
            String tag = name + color;
            mField = mDrawable.getField(tag);
            int temp = mField.getInt(mField.getName());
            btn.setBackground(getResources().getDrawable(temp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        PicButton btn = (PicButton) view;
        String tag = btn.getTag().toString();
        PicButton.TouchChecker checker = btn.getTouchChecker();
        if (checker != null) {
            // A press counts only when the BitmapChecker accepts the point; otherwise this returns
            // false and the pressed flag stays off.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (checker.isInTouchArea((int) event.getX(), (int) event.getY(), btn.getWidth(), btn.getHeight())) {
                    btn.setPress(true);
                    touchHandler(btn, tag, true);
                } else {
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release is forwarded only if the matching press was accepted, so a press
                // outside the shape never produces a release command.
                if (btn.getPress()) {
                    btn.setPress(false);
                    touchHandler(btn, tag, false);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private final Handler mHttpHandler = new Handler() {
        // Handles the server reply on the main thread, and every branch except a shown update
        // dialog continues into initApp. An unparseable reply shows an HTTP error, and a Result
        // with state false shows its message.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String value = data.getString("result");
            Result result = JSON.parseObject(value, Result.class);
            if (result != null) {
                if (result.getState()) {
                    // A successful Result with a null value means there is no update to offer.
                    if (result.getValue() == null) {
                        initApp();
                    } else {
                        Version version = JSON.parseObject(result.getValue().toString(), Version.class);
                        if (version != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setCancelable(false);
                            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_update, null);
                            TextView txtName = view.findViewById(R.id.txt_name);
                            TextView txtDate = view.findViewById(R.id.txt_date);
                            TextView txtSha1 = view.findViewById(R.id.txt_sha1);
                            TextView txtRemark = view.findViewById(R.id.txt_remark);
                            // The file name is built from the Version's sn, and the date, hash and
                            // remark are shown as received.
                            txtName.setText("Airllen-release_v" + version.getSn() + ".apk");
                            txtDate.setText(version.getDate());
                            txtSha1.setText(version.getSha1());
                            txtRemark.setText(version.getRemark());
                            AlertDialog temp = builder.create();
                            temp.setTitle(R.string.activity_main_update_title);
                            temp.setView(view);
                            temp.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.activity_update_btn_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the update URL in an external viewer and closes every
                                    // registered activity.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(version.getUrl());
                                    intent.setData(uri);
                                    startActivity(intent);
                                    Manager.getInstance().finshAllActivity();
                                }
                            });
                            temp.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Declining the update continues the normal startup.
                                        initApp();
                                        Field filed = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        filed.setAccessible(true);
                                        filed.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            temp.show();
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, result.getMsg(), Toast.LENGTH_LONG).show();
                    initApp();
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.activity_all_http_error, Toast.LENGTH_LONG).show();
                initApp();
            }
        }
    };

    /**
     * Buzzes for 50 ms only when Config enables it. API 26 and later use a one-shot
     * VibrationEffect, and older releases use the deprecated duration call.
     */
    private void vibrator() {
        if (mConfig.getVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                mVibrator.vibrate(50);
            }
        }
    }

    private void touchHandler(PicButton btn, String tag, boolean touchState) {
        // Input is ignored until the device has answered "ok", Config has arrived from 0xDE and
        // the sweep is over. Maintenance mode also blocks all buttons.
        if (mIsInitDevice == false || mIsGetConfig == false || mMaintainState || mIsBtnLight == false) {
            return;
        }

        // A second press while one button is held is dropped. Any release clears the lock, even
        // for a button whose press was dropped.
        if (touchState && mBtnPressState) {
            return;
        }

        if (touchState) {
            mBtnPressState = true;
        } else {
            mBtnPressState = false;
        }

        switch (tag) {
            case "m":
                // The 'm' press toggles memory mode and always clears the 1f, 2a, 3r and adn
                // buttons and the selected group, so a fresh choice is needed afterwards.
                if (touchState) {
                    vibrator();
                    mModelType = 0;
                    mBtnMap.get("btn_1f").setBackground(getResources().getDrawable(R.drawable.ic_1f_n));
                    mBtnMap.get("btn_1f").setCheck(false);
                    mBtnMap.get("btn_2a").setBackground(getResources().getDrawable(R.drawable.ic_2a_n));
                    mBtnMap.get("btn_2a").setCheck(false);
                    mBtnMap.get("btn_3r").setBackground(getResources().getDrawable(R.drawable.ic_3r_n));
                    mBtnMap.get("btn_3r").setCheck(false);
                    mBtnMap.get("btn_adn").setBackground(getResources().getDrawable(R.drawable.ic_adn_n));
                    mBtnMap.get("btn_adn").setCheck(false);
                    mAdnModel = false;
                    if (btn.getCheck()) {
                        setImage(btn, "ic_" + tag, "_n");
                        btn.setCheck(false);
                        // Leaving memory mode with an action still pending sends a three-byte
                        // frame and resumes live readings.
                        if (mMemModel) {
                            if (mMemFlag > 0) {
                                Bluetooth.getInstance().send(new int[]{0x74, 0x74, 0x74});
                                mIsShowData = true;
                            }
                            cancelFault();
                        }
                        mMemModel = false;
                    } else {
                        setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        btn.setCheck(true);
                        mMemModel = true;
                        cancelFault();
                    }
                    // Any pending memory action is forgotten whichever way the toggle went.
                    mMemFlag = 0;
                }
                break;
            case "s":
                // The 's' press lights the button, shows the wait dialog and clears mIsGetSetting,
                // so mSendRunnable's last stage resends the query until a 0xDD frame arrives and
                // calls skipSetting.
                if (touchState) {
                    vibrator();
                    mSettingBtnState = true;
                    setImage(btn, "ic_" + tag, mSkinBtnIcon);
                    mProDialog.show();
                    mIsGetSetting = false;
                    mSendHandlerState = true;
                    mSendHandler.postDelayed(mSendRunnable, 10);
                }
                break;
            case "1f":
                if (touchState) {
                    // While a memory action is pending, the mode buttons do nothing.
                    if (mMemModel && mMemFlag > 0) {
                        return;
                    }
                    vibrator();
                    mBtnMap.get("btn_2a").setBackground(getResources().getDrawable(R.drawable.ic_2a_n));
                    mBtnMap.get("btn_2a").setCheck(false);
                    mBtnMap.get("btn_3r").setBackground(getResources().getDrawable(R.drawable.ic_3r_n));
                    mBtnMap.get("btn_3r").setCheck(false);
                    // Pressing an already-selected group deselects it and also turns adn off,
                    // because adn only applies to a selected group.
                    if (btn.getCheck()) {
                        setImage(btn, "ic_" + tag, "_n");
                        btn.setCheck(false);
                        mModelType = 0;
                        //单独气压
                        mBtnMap.get("btn_adn").setBackground(getResources().getDrawable(R.drawable.ic_adn_n));
                        mBtnMap.get("btn_adn").setCheck(false);
                        mAdnModel = false;
                    } else {
                        if (mMemModel) {
                            // If all four stored values for mode 1 are zero, the frame ending 0x04
                            // 0x69 is sent (the same one adn uses in memory mode) and the zeros
                            // are shown.
                            if (mConfig.getMode1()[0] == 0 && mConfig.getMode1()[1] == 0 && mConfig.getMode1()[2] == 0 && mConfig.getMode1()[3] == 0) {
                                setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                btn.setCheck(true);
                                mModelType = 1;
                                mMemFlag = 1;
                                mIsShowData = false;
                                Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x04, 0x69});
                                mTxtLF.setText(String.valueOf(mConfig.getMode1()[0]));
                                mTxtRF.setText(String.valueOf(mConfig.getMode1()[1]));
                                mTxtLR.setText(String.valueOf(mConfig.getMode1()[2]));
                                mTxtRR.setText(String.valueOf(mConfig.getMode1()[3]));
                                mData[0] = mConfig.getMode1()[0];
                                mData[1] = mConfig.getMode1()[1];
                                mData[2] = mConfig.getMode1()[2];
                                mData[3] = mConfig.getMode1()[3];
                            } else {
                                // If every stored value is within 4 of the current reading,
                                // nothing is sent and the button stays off. For example, stored
                                // {30,30,32,32} against readings {28,31,35,30} gives differences
                                // 2, 1, 3 and 2, so this returns. A single difference of 5 would
                                // send instead.
                                if (Math.abs(mConfig.getMode1()[0] - mData[0]) < 5 && Math.abs(mConfig.getMode1()[1] - mData[1]) < 5
                                        && Math.abs(mConfig.getMode1()[2] - mData[2]) < 5 && Math.abs(mConfig.getMode1()[3] - mData[3]) < 5) {
                                    return;
                                } else {
                                    setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                    btn.setCheck(true);
                                    mModelType = 1;
                                    mMemFlag = 1;
                                    mIsShowData = false;
                                    // Sends the mode-1 frame, shows the stored values and copies
                                    // them into mData. Live readings stay hidden until the 0xDF
                                    // result clears mMemFlag.
                                    Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x01, 0x6C});
                                    mTxtLF.setText(String.valueOf(mConfig.getMode1()[0]));
                                    mTxtRF.setText(String.valueOf(mConfig.getMode1()[1]));
                                    mTxtLR.setText(String.valueOf(mConfig.getMode1()[2]));
                                    mTxtRR.setText(String.valueOf(mConfig.getMode1()[3]));
                                    mData[0] = mConfig.getMode1()[0];
                                    mData[1] = mConfig.getMode1()[1];
                                    mData[2] = mConfig.getMode1()[2];
                                    mData[3] = mConfig.getMode1()[3];
                                }
                            }
                        } else {
                            // Outside memory mode, selecting a group only changes which commands
                            // the arrow buttons send.
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            btn.setCheck(true);
                            mModelType = 1;
                        }
                    }
                }
                break;
            case "2a":
                if (touchState) {
                    // Outside memory mode, 2a cannot be chosen while adn is on. Inside memory
                    // mode, adn does not block it.
                    if (mAdnModel && mMemModel == false) {
                        return;
                    }

                    if (mMemModel && mMemFlag > 0) {
                        return;
                    }
                    vibrator();
                    mBtnMap.get("btn_1f").setBackground(getResources().getDrawable(R.drawable.ic_1f_n));
                    mBtnMap.get("btn_1f").setCheck(false);
                    mBtnMap.get("btn_3r").setBackground(getResources().getDrawable(R.drawable.ic_3r_n));
                    mBtnMap.get("btn_3r").setCheck(false);
                    if (btn.getCheck()) {
                        setImage(btn, "ic_" + tag, "_n");
                        btn.setCheck(false);
                        mModelType = 0;
                        //单独气压
                        mBtnMap.get("btn_adn").setBackground(getResources().getDrawable(R.drawable.ic_adn_n));
                        mBtnMap.get("btn_adn").setCheck(false);
                        mAdnModel = false;
                    } else {
                        if (mMemModel) {
                            // Same handling as 1f, but using the Config.getMode2 values and flag
                            // 2.
                            if (mConfig.getMode2()[0] == 0 && mConfig.getMode2()[1] == 0 && mConfig.getMode2()[2] == 0 && mConfig.getMode2()[3] == 0) {
                                setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                btn.setCheck(true);
                                mModelType = 2;
                                mMemFlag = 2;
                                mIsShowData = false;
                                Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x04, 0x69});
                                mTxtLF.setText(String.valueOf(mConfig.getMode2()[0]));
                                mTxtRF.setText(String.valueOf(mConfig.getMode2()[1]));
                                mTxtLR.setText(String.valueOf(mConfig.getMode2()[2]));
                                mTxtRR.setText(String.valueOf(mConfig.getMode2()[3]));
                                mData[0] = mConfig.getMode2()[0];
                                mData[1] = mConfig.getMode2()[1];
                                mData[2] = mConfig.getMode2()[2];
                                mData[3] = mConfig.getMode2()[3];
                            } else {
                                if (Math.abs(mConfig.getMode2()[0] - mData[0]) < 5 && Math.abs(mConfig.getMode2()[1] - mData[1]) < 5
                                        && Math.abs(mConfig.getMode2()[2] - mData[2]) < 5 && Math.abs(mConfig.getMode2()[3] - mData[3]) < 5) {
                                    return;
                                } else {
                                    setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                    btn.setCheck(true);
                                    mModelType = 2;
                                    mMemFlag = 2;
                                    mIsShowData = false;
                                    // Mode-2 frame, sent only when at least one stored value
                                    // differs by 5 or more from mData.
                                    Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x02, 0x6F});
                                    mTxtLF.setText(String.valueOf(mConfig.getMode2()[0]));
                                    mTxtRF.setText(String.valueOf(mConfig.getMode2()[1]));
                                    mTxtLR.setText(String.valueOf(mConfig.getMode2()[2]));
                                    mTxtRR.setText(String.valueOf(mConfig.getMode2()[3]));
                                    mData[0] = mConfig.getMode2()[0];
                                    mData[1] = mConfig.getMode2()[1];
                                    mData[2] = mConfig.getMode2()[2];
                                    mData[3] = mConfig.getMode2()[3];
                                }
                            }
                        } else {
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            btn.setCheck(true);
                            mModelType = 2;
                        }
                    }
                }
                break;
            case "3r":
                if (touchState) {
                    if (mMemModel && mMemFlag > 0) {
                        return;
                    }
                    vibrator();
                    mBtnMap.get("btn_1f").setBackground(getResources().getDrawable(R.drawable.ic_1f_n));
                    mBtnMap.get("btn_1f").setCheck(false);
                    mBtnMap.get("btn_2a").setBackground(getResources().getDrawable(R.drawable.ic_2a_n));
                    mBtnMap.get("btn_2a").setCheck(false);
                    if (btn.getCheck()) {
                        setImage(btn, "ic_" + tag, "_n");
                        btn.setCheck(false);
                        mModelType = 0;
                        //单独气压
                        mBtnMap.get("btn_adn").setBackground(getResources().getDrawable(R.drawable.ic_adn_n));
                        mBtnMap.get("btn_adn").setCheck(false);
                        mAdnModel = false;
                    } else {
                        if (mMemModel) {
                            // Same handling as 1f, but using the Config.getMode3 values and flag
                            // 3.
                            if (mConfig.getMode3()[0] == 0 && mConfig.getMode3()[1] == 0 && mConfig.getMode3()[2] == 0 && mConfig.getMode3()[3] == 0) {
                                setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                btn.setCheck(true);
                                mModelType = 3;
                                mMemFlag = 3;
                                mIsShowData = false;
                                Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x04, 0x69});
                                mTxtLF.setText(String.valueOf(mConfig.getMode3()[0]));
                                mTxtRF.setText(String.valueOf(mConfig.getMode3()[1]));
                                mTxtLR.setText(String.valueOf(mConfig.getMode3()[2]));
                                mTxtRR.setText(String.valueOf(mConfig.getMode3()[3]));
                                mData[0] = mConfig.getMode3()[0];
                                mData[1] = mConfig.getMode3()[1];
                                mData[2] = mConfig.getMode3()[2];
                                mData[3] = mConfig.getMode3()[3];
                            } else {
                                if (Math.abs(mConfig.getMode3()[0] - mData[0]) < 5 && Math.abs(mConfig.getMode3()[1] - mData[1]) < 5
                                        && Math.abs(mConfig.getMode3()[2] - mData[2]) < 5 && Math.abs(mConfig.getMode3()[3] - mData[3]) < 5) {
                                    return;
                                } else {
                                    setImage(btn, "ic_" + tag, mSkinBtnIcon);
                                    btn.setCheck(true);
                                    mModelType = 3;
                                    mMemFlag = 3;
                                    mIsShowData = false;
                                    // Mode-3 frame, sent only when at least one stored value
                                    // differs by 5 or more from mData.
                                    Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x03, 0x6E});
                                    mTxtLF.setText(String.valueOf(mConfig.getMode3()[0]));
                                    mTxtRF.setText(String.valueOf(mConfig.getMode3()[1]));
                                    mTxtLR.setText(String.valueOf(mConfig.getMode3()[2]));
                                    mTxtRR.setText(String.valueOf(mConfig.getMode3()[3]));
                                    mData[0] = mConfig.getMode3()[0];
                                    mData[1] = mConfig.getMode3()[1];
                                    mData[2] = mConfig.getMode3()[2];
                                    mData[3] = mConfig.getMode3()[3];
                                }
                            }
                        } else {
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            btn.setCheck(true);
                            mModelType = 3;
                        }
                    }
                }
                break;
            case "adn":
                if (touchState) {
                    if (mMemModel && mMemFlag > 0) {
                        return;
                    }

                    // Outside memory mode, adn is accepted only with group 1 or 3 selected, since
                    // only those groups have adn branches in the arrow handlers.
                    if (mModelType != 1 && mModelType != 3 && mMemModel == false) {
                        return;
                    }
                    vibrator();
                    if (btn.getCheck()) {
                        setImage(btn, "ic_" + tag, "_n");
                        btn.setCheck(false);
                        mAdnModel = false;
                    } else {
                        setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        btn.setCheck(true);
                        mAdnModel = true;
                        // In memory mode, checking adn sends a frame, sets flag 4 and shows zeros
                        // for all four corners until the 0xDF result arrives.
                        if (mMemModel) {
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x6D, 0x04, 0x69});
                            mMemFlag = 4;
                            mData[0] = 0;
                            mData[1] = 0;
                            mData[2] = 0;
                            mData[3] = 0;
                            mIsShowData = false;
                            mTxtLF.setText(String.valueOf(0));
                            mTxtRF.setText(String.valueOf(mData[1]));
                            mTxtLR.setText(String.valueOf(mData[2]));
                            mTxtRR.setText(String.valueOf(mData[3]));
                        }
                    }
                }
                break;
            case "up":
                // Arrow buttons act only outside memory mode. The group and adn flag pick the
                // command, and with group 0 nothing is sent.
                if (mMemModel == false) {
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            // A press sleeps 30 ms and sends one four-byte frame. A release sleeps
                            // 30 ms, sends a 20-byte burst of five copies of the group's four-byte
                            // frame, sleeps 100 ms and sends the same burst again.
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x02, 0x07});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05});
                        }
                        // Any arrow action hides the arrow indicators. The device reports fresh
                        // ones in 0xDA or 0xDF frames.
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x02, 0x05});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x02, 0x04});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06});
                        }
                        cancelFault();
                    }
                }
                break;
            case "lup":
                // The lup, rup, ldn and rdn buttons send a second command byte that depends on the
                // group when adn is off. With adn on and group 1 or 3, the press only lights the
                // button.
                if (mMemModel == false) {
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x02, 0xF3});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1});
                        }
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x02, 0xF7});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x02, 0xF1});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3});
                        }
                        cancelFault();
                    } else if (mModelType == 1 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x01, 0x02, 0x03});
                            cancelFault();
                        }
                    } else if (mModelType == 3 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x03, 0x02, 0x01});
                            cancelFault();
                        }
                    }
                }
                break;
            case "rup":
                if (mMemModel == false) {
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x02, 0xF0});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2});
                        }
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x02, 0xF4});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x02, 0xF6});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4});
                        }
                        cancelFault();
                    } else if (mModelType == 1 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x02, 0x02, 0x00});
                            cancelFault();
                        }
                    } else if (mModelType == 3 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x04, 0x02, 0x06});
                            cancelFault();
                        }
                    }
                }
                break;
            case "ldn":
                if (mMemModel == false) {
                    // Same timing as "up": one frame after 30 ms on press, and two repeated bursts
                    // 100 ms apart on release.
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x01, 0xF0});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1, 0xFA, 0xF1, 0x00, 0xF1});
                        }
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x01, 0xF4});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5, 0xFA, 0xF5, 0x00, 0xF5});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x01, 0xF2});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3, 0xFA, 0xF3, 0x00, 0xF3});
                        }
                        cancelFault();
                    } else if (mModelType == 1 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x01, 0x01, 0x00});
                            cancelFault();
                        }
                    } else if (mModelType == 3 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x03, 0x01, 0x02});
                            cancelFault();
                        }
                    }
                }
                break;
            case "rdn":
                // Mirrors "rup" with a different third byte, and the adn branches again send only
                // on release.
                if (mMemModel == false) {
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x01, 0xF3});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2, 0xFA, 0xF2, 0x00, 0xF2});
                        }
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x01, 0xF7});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6, 0xFA, 0xF6, 0x00, 0xF6});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x01, 0xF5});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4, 0xFA, 0xF4, 0x00, 0xF4});
                        }
                        cancelFault();
                    } else if (mModelType == 1 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x02, 0x01, 0x03});
                            cancelFault();
                        }
                    } else if (mModelType == 3 && mAdnModel == true) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x04, 0x01, 0x05});
                            cancelFault();
                        }
                    }
                }
                break;
            case "dn":
                // Mirrors "up" with a different third byte. There is no adn branch here, so with
                // adn on the button does nothing.
                if (mMemModel == false) {
                    if (mModelType == 1 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x01, 0x04});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05, 0xFA, 0x05, 0x00, 0x05});
                        }
                        cancelFault();
                    } else if (mModelType == 2 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x01, 0x06});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07, 0xFA, 0x07, 0x00, 0x07});
                        }
                        cancelFault();
                    } else if (mModelType == 3 && mAdnModel == false) {
                        if (touchState) {
                            vibrator();
                            setImage(btn, "ic_" + tag, mSkinBtnIcon);
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x01, 0x07});
                        } else {
                            setImage(btn, "ic_" + tag, "_n");
                            delay(mBtnSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06});
                            delay(mBtnTowSendDelay);
                            Bluetooth.getInstance().send(new int[]{0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06, 0xFA, 0x06, 0x00, 0x06});
                        }
                        cancelFault();
                    }
                }
                break;
        }
    }

    /**
     * Hides all four arrow indicators. A space and INVISIBLE are used rather than GONE so the
     * layout keeps its spacing.
     */
    private void cancelFault() {
        mTxtLFAr.setText(" ");
        mTxtLFAr.setVisibility(View.INVISIBLE);
        mTxtRFAr.setText(" ");
        mTxtRFAr.setVisibility(View.INVISIBLE);
        mTxtLRAr.setText(" ");
        mTxtLRAr.setVisibility(View.INVISIBLE);
        mTxtRRAr.setText(" ");
        mTxtRRAr.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the setting screen only when the 's' button was pressed, the 0xDD reply has arrived
     * and no setting session is open. It stops the resend loop and sets mSettingState so later
     * notify data is forwarded.
     */
    private void skipSetting() {
        if (mSettingBtnState && mIsGetSetting && mSettingState == false) {
            mProDialog.dismiss();
            setImage(mBtnMap.get("btn_s"), "ic_" + mBtnMap.get("btn_s").getTag().toString(), "_n");
            mSettingState = true;
            mSettingBtnState = false;
            mSendHandlerState = false;
            mSendHandler.removeCallbacksAndMessages(null);
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            toActivity(intent);
        }
    }

    /**
     * Sleeps the calling thread for the given ms. Values of zero or less return at once.
     */
    private void delay(int delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three handlers are created on the main thread, so each runnable posted to them runs
     * there and may touch views.
     */
    private final Handler mProHandler = new Handler();
    private final Handler mBtnHandler = new Handler();
    private final Handler mSendHandler = new Handler();

    private final Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Once connected, notifications are turned on. The MSG_NOTIFY_DONE that follows
                // starts the send loop.
                case Bluetooth.MSG_CONN_DONE: {
                    Bluetooth.getInstance().listen();
                    break;
                }
                case Bluetooth.MSG_CONN_FAIL:
                case Bluetooth.MSG_CONN_DIS: {
                    // A failed or lost link resets every handshake stage and forces a refresh
                    // through a direct onResume. It also marks the icon as disconnected, shows the
                    // loading layout and restarts the loading bar if it had stopped.
                    mIsInitDevice = false;
                    mIsGetConfig = false;
                    mIsGetSetting = false;
                    mIsInitSetting = false;
                    mMaintainState = false;
                    mSettingRefresh = true;
                    mSettingState = false;
                    onResume();
                    // Resetting the timer makes the first handshake resend wait a full second
                    // after the reconnect attempt.
                    mSendTimer = System.currentTimeMillis();
                    setImage(mIcBle, "ic_ble", "_d");
                    mLayoutLoad.setVisibility(View.VISIBLE);
                    mLayoutData.setVisibility(View.GONE);
                    if (mProHandlerState == false) {
                        mProHandlerState = true;
                        mProHandler.postDelayed(mProRunnable, 10);
                    }
                    Bluetooth.getInstance().reConnect();
                    break;
                }
                case Bluetooth.MSG_NOTIFY_DONE: {
                    // Starts the resend loop unless it is already posted.
                    if (mSendHandlerState == false) {
                        mSendHandlerState = true;
                        mSendHandler.postDelayed(mSendRunnable, 10);
                    }
                    break;
                }
                case Bluetooth.MSG_NOTIFY_CHANGE: {
                    // During a setting session the payload goes to mSettingHandler and is not
                    // parsed here.
                    if (mSettingState) {
                        Message temp = new Message();
                        temp.what = msg.what;
                        temp.obj = msg.obj;
                        if (mSettingHandler != null) {
                            mSettingHandler.sendMessage(temp);
                        }
                    } else {
                        byte[] data = (byte[]) msg.obj;
                        String s = new String(data);
                        // The device's first text reply "ok", compared after trimming and in lower
                        // case, marks it ready. The data layout replaces the loading bar, and the
                        // next send-loop stage asks for the config.
                        if (s.trim().toLowerCase().equals("ok") && mIsInitDevice == false) {
                            mIsInitDevice = true;
                            setImage(mIcBle, "ic_ble", mSkinViewIcon);
                            mLayoutLoad.setVisibility(View.GONE);
                            mLayoutData.setVisibility(View.VISIBLE);
                            mProHandlerState = false;
                            mProHandler.removeCallbacksAndMessages(null);
                        } else {
                            // Binary frames are chosen by their first byte. Each type checks its
                            // length and a trailing byte against Format.getXor of the bytes before
                            // it and is ignored on mismatch.
                            switch (Format.byteToInt(data[0])) {
                                case 0xDA: //故障信号
                                    // This frame is read up to data[4], so it needs at least five
                                    // bytes. Besides the checksum, data[1] must equal 69.
                                    byte f1 = Format.getXor(new byte[]{data[1], data[2], data[3]});
                                    if (Format.byteToInt(data[1]) == 69 && f1 == data[4]) {
                                        // data[2] picks the corner (1 LF, 2 RF, 3 LR, 4 RR).
                                        // data[3] gives 0 to hide, 1 for ▼ and 2 for ▲, and other
                                        // values leave the indicator unchanged.
                                        int sr = Format.byteToInt(data[2]);
                                        int val = Format.byteToInt(data[3]);
                                        switch (sr) {
                                            case 1:
                                                switch (val) {
                                                    case 0:
                                                        mTxtLFAr.setText(" ");
                                                        mTxtLFAr.setVisibility(View.INVISIBLE);
                                                        break;
                                                    case 1:
                                                        mTxtLFAr.setText("▼");
                                                        mTxtLFAr.setVisibility(View.VISIBLE);
                                                        break;
                                                    case 2:
                                                        mTxtLFAr.setText("▲");
                                                        mTxtLFAr.setVisibility(View.VISIBLE);
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                switch (val) {
                                                    case 0:
                                                        mTxtRFAr.setText(" ");
                                                        mTxtRFAr.setVisibility(View.INVISIBLE);
                                                        break;
                                                    case 1:
                                                        mTxtRFAr.setText("▼");
                                                        mTxtRFAr.setVisibility(View.VISIBLE);
                                                        break;
                                                    case 2:
                                                        mTxtRFAr.setText("▲");
                                                        mTxtRFAr.setVisibility(View.VISIBLE);
                                                        break;
                                                }
                                                break;
                                            case 3:
                                                switch (val) {
                                                    case 0:
                                                        mTxtLRAr.setText(" ");
                                                        mTxtLRAr.setVisibility(View.INVISIBLE);
                                                        break;
                                                    case 1:
                                                        mTxtLRAr.setText("▼");
                                                        mTxtLRAr.setVisibility(View.VISIBLE);
                                                        break;
                                                    case 2:
                                                        mTxtLRAr.setText("▲");
                                                        mTxtLRAr.setVisibility(View.VISIBLE);
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                switch (val) {
                                                    case 0:
                                                        mTxtRRAr.setText(" ");
                                                        mTxtRRAr.setVisibility(View.INVISIBLE);
                                                        break;
                                                    case 1:
                                                        mTxtRRAr.setText("▼");
                                                        mTxtRRAr.setVisibility(View.VISIBLE);
                                                        break;
                                                    case 2:
                                                        mTxtRRAr.setText("▲");
                                                        mTxtRRAr.setVisibility(View.VISIBLE);
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 0xDB: //设置信号
                                    // This frame is checked against data[3] and then data[1] picks
                                    // the Config field. Each change is stored to Storage.
                                    byte f2 = Format.getXor(new byte[]{data[1], data[2]});
                                    if (data[3] == f2) {
                                        switch (Format.byteToInt(data[1])) {
                                            case 82: //R
                                                // 'R' resets these six fields to fixed values, with
                                                // light set to 1 and the rest to 0, and shows the
                                                // unit "Psi".
                                                mConfig.setAccStart(0);
                                                mConfig.setAccDown(0);
                                                mConfig.setLight(1);
                                                mConfig.setMaintain(0);
                                                mConfig.setAccuracy(0);
                                                mConfig.setUint(0);
                                                mTxtUnit.setText(mUnitText[mConfig.getUint()]);
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                            case 117: //u
                                                // The new unit is shown only after the sweep. It
                                                // must be 0 to 2 because it is used as an index into
                                                // mUnitText.
                                                mConfig.setUint(data[2]);
                                                if (mIsBtnLight) {
                                                    mTxtUnit.setText(mUnitText[mConfig.getUint()]);
                                                }
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                            case 107: //k
                                                mConfig.setMaintain(data[2]);
                                                Storage.getInstance().setConfig(mConfig);
                                                // A maintenance byte of 1 turns maintenance mode on,
                                                // and any other value turns it off. Both paths leave
                                                // the setting session and refresh through onResume.
                                                if (Format.byteToInt(data[2]) == 1) {
                                                    mSettingState = false;
                                                    mSettingRefresh = true;
                                                    mMaintainState = true;
                                                    onResume();
                                                } else {
                                                    mSettingState = false;
                                                    mSettingRefresh = true;
                                                    mMaintainState = false;
                                                    onResume();
                                                }
                                                break;
                                            case 108: //l
                                                mConfig.setLight(data[2]);
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                            case 111: //o
                                                mConfig.setAccDown(data[2]);
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                            case 112: //p
                                                mConfig.setAccuracy(data[2]);
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                            case 97: //a
                                                mConfig.setAccStart(data[2]);
                                                Storage.getInstance().setConfig(mConfig);
                                                break;
                                        }
                                    }
                                    break;
                                case 0xDC: //气压值信号
                                    // The frame must be seven bytes with a checksum over
                                    // data[1..5]. The five values pass through Format.unitFormat
                                    // in the current unit. The corner values are also kept raw in
                                    // mData for the mode-button comparison.
                                    if (data.length == 7) {
                                        byte f3 = Format.getXor(new byte[]{data[1], data[2], data[3], data[4], data[5]});
                                        if (data[6] == f3) {
                                            if (mIsShowData && mIsBtnLight) {
                                                mTxtAir.setText(Format.unitFormat(data[1], mConfig.getUint()));
                                                mTxtLF.setText(Format.unitFormat(data[2], mConfig.getUint()));
                                                mTxtRF.setText(Format.unitFormat(data[3], mConfig.getUint()));
                                                mTxtLR.setText(Format.unitFormat(data[4], mConfig.getUint()));
                                                mTxtRR.setText(Format.unitFormat(data[5], mConfig.getUint()));
                                                mData[0] = Format.byteToInt(data[2]);
                                                mData[1] = Format.byteToInt(data[3]);
                                                mData[2] = Format.byteToInt(data[4]);
                                                mData[3] = Format.byteToInt(data[5]);
                                            }
                                        }
                                    }
                                    break;
                                case 0xDD: //读取数据信号
                                    // The frame must be 14 bytes. Its twelve payload bytes form
                                    // three groups of four, one group each for mode 1, 2 and 3, as
                                    // unsigned values.
                                    if (data.length == 14) {
                                        byte f4 = Format.getXor(new byte[]{data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11], data[12]});
                                        if (f4 == data[13]) {
                                            mConfig.setMode1(new int[]{Format.byteToInt(data[1]), Format.byteToInt(data[2]), Format.byteToInt(data[3]), Format.byteToInt(data[4])});
                                            mConfig.setMode2(new int[]{Format.byteToInt(data[5]), Format.byteToInt(data[6]), Format.byteToInt(data[7]), Format.byteToInt(data[8])});
                                            mConfig.setMode3(new int[]{Format.byteToInt(data[9]), Format.byteToInt(data[10]), Format.byteToInt(data[11]), Format.byteToInt(data[12])});
                                            // A valid frame is acknowledged with one two-byte
                                            // reply. A bad checksum zeroes all three modes and
                                            // sends a different reply, and the result is stored
                                            // either way.
                                            Bluetooth.getInstance().send(new int[]{0x6F, 0x6F});
                                        } else {
                                            mConfig.setMode1(new int[]{0, 0, 0, 0});
                                            mConfig.setMode2(new int[]{0, 0, 0, 0});
                                            mConfig.setMode3(new int[]{0, 0, 0, 0});
                                            Bluetooth.getInstance().send(new int[]{0x65, 0x72});
                                        }
                                        Storage.getInstance().setConfig(mConfig);

                                        // The first 0xDD after a bind or resume closes the wait
                                        // dialog and stops the resend loop.
                                        if (mIsInitSetting == false) {
                                            mProDialog.dismiss();
                                            mBindState = false;
                                            mIsInitSetting = true;
                                            mSendHandlerState = false;
                                            mSendHandler.removeCallbacksAndMessages(null);
                                        }

                                        // Marking the data as received lets skipSetting open the
                                        // setting screen when the 's' button started this query.
                                        if (mIsGetSetting == false) {
                                            mIsGetSetting = true;
                                            skipSetting();
                                        }
                                    }
                                    break;
                                case 0xDE: //读取配置信号
                                    // The frame must be eight bytes, and it is accepted once per
                                    // connection: only after "ok" and only while mIsGetConfig is
                                    // false.
                                    if (data.length == 8 && mIsInitDevice && mIsGetConfig == false) {
                                        byte f5 = Format.getXor(new byte[]{data[1], data[2], data[3], data[4], data[5], data[6]});
                                        if (data[7] == f5) {
                                            // The six payload bytes fill Config in this order, and
                                            // data[6] must be a unit from 0 to 2.
                                            mConfig.setAccStart(data[1]);
                                            mConfig.setAccDown(data[2]);
                                            mConfig.setLight(data[3]);
                                            mConfig.setMaintain(data[4]);
                                            mConfig.setAccuracy(data[5]);
                                            mConfig.setUint(data[6]);
                                            mTxtUnit.setText(mUnitText[mConfig.getUint()]);
                                            Storage.getInstance().setConfig(mConfig);
                                            mIsGetConfig = true;
                                            // Stopping the loop here means the last stage (the
                                            // 0xDD query) runs only when the loop is started
                                            // again, for example by the 's' button or a bound
                                            // resume.
                                            mSendHandlerState = false;
                                            mSendHandler.removeCallbacksAndMessages(null);
                                            Bluetooth.getInstance().send(new int[]{0x6F, 0x6F});
                                            if (Format.byteToInt(data[4]) == 1) {
                                                mSettingState = false;
                                                mSettingRefresh = true;
                                                mMaintainState = true;
                                                onResume();
                                            } else {
                                                mSettingState = false;
                                                mSettingRefresh = true;
                                                mMaintainState = false;
                                                onResume();
                                            }
                                        }
                                    }
                                    break;
                                case 0xDF: //操作结果
                                    // The frame must be six bytes. It settles any pending memory
                                    // action: the button that started it is unlit and live
                                    // readings resume.
                                    if (data.length == 6) {
                                        byte temp = Format.getXor(new byte[]{data[1], data[2], data[3], data[4]});
                                        if (temp == data[5]) {
                                            switch (mMemFlag) {
                                                case 1:
                                                    mMemFlag = 0;
                                                    mBtnMap.get("btn_1f").setBackground(getResources().getDrawable(R.drawable.ic_1f_n));
                                                    mBtnMap.get("btn_1f").setCheck(false);
                                                    mIsShowData = true;
                                                    break;
                                                case 2:
                                                    mMemFlag = 0;
                                                    mBtnMap.get("btn_2a").setBackground(getResources().getDrawable(R.drawable.ic_2a_n));
                                                    mBtnMap.get("btn_2a").setCheck(false);
                                                    mIsShowData = true;
                                                    break;
                                                case 3:
                                                    mMemFlag = 0;
                                                    mBtnMap.get("btn_3r").setBackground(getResources().getDrawable(R.drawable.ic_3r_n));
                                                    mBtnMap.get("btn_3r").setCheck(false);
                                                    mIsShowData = true;
                                                    break;
                                                case 4:
                                                    mAdnModel = false;
                                                    mMemFlag = 0;
                                                    mBtnMap.get("btn_adn").setBackground(getResources().getDrawable(R.drawable.ic_adn_n));
                                                    mBtnMap.get("btn_adn").setCheck(false);
                                                    mIsShowData = true;
                                                    break;
                                            }
                                            // data[1] to data[4] give the LF, RF, LR and RR
                                            // arrows, using the same 0/1/2 coding as the 0xDA
                                            // frame.
                                            switch (data[1]) {
                                                case 0:
                                                    mTxtLFAr.setText(" ");
                                                    mTxtLFAr.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 1: //lDn
                                                    mTxtLFAr.setText("▼");
                                                    mTxtLFAr.setVisibility(View.VISIBLE);
                                                    break;
                                                case 2: //lUp
                                                    mTxtLFAr.setText("▲");
                                                    mTxtLFAr.setVisibility(View.VISIBLE);
                                                    break;
                                            }

                                            switch (data[2]) {
                                                case 0:
                                                    mTxtRFAr.setText(" ");
                                                    mTxtRFAr.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 1: //rDn
                                                    mTxtRFAr.setText("▼");
                                                    mTxtRFAr.setVisibility(View.VISIBLE);
                                                    break;
                                                case 2: //rUp
                                                    mTxtRFAr.setText("▲");
                                                    mTxtRFAr.setVisibility(View.VISIBLE);
                                                    break;
                                            }

                                            switch (data[3]) {
                                                case 0:
                                                    mTxtLRAr.setText(" ");
                                                    mTxtLRAr.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 1: //lDn
                                                    mTxtLRAr.setText("▼");
                                                    mTxtLRAr.setVisibility(View.VISIBLE);
                                                    break;
                                                case 2: //lUp
                                                    mTxtLRAr.setText("▲");
                                                    mTxtLRAr.setVisibility(View.VISIBLE);
                                                    break;
                                            }

                                            switch (data[4]) {
                                                case 0:
                                                    mTxtRRAr.setText(" ");
                                                    mTxtRRAr.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 1: //rDn
                                                    mTxtRRAr.setText("▼");
                                                    mTxtRRAr.setVisibility(View.VISIBLE);
                                                    break;
                                                case 2: //rUp
                                                    mTxtRRAr.setText("▲");
                                                    mTxtRRAr.setVisibility(View.VISIBLE);
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private Runnable mSendRunnable = new Runnable() {
        // Reposts itself every 10 ms until it is removed. Each tick resends at most one frame, and
        // only when 1000 ms have passed since mSendTimer.
        @Override
        public void run() {
            // In the bind flow, only the setting query is resent until the first 0xDD sets
            // mIsInitSetting.
            if (mBindState) {
                if (mIsInitSetting == false) {
                    if (System.currentTimeMillis() - mSendTimer >= mSendRetryTimer) {
                        Bluetooth.getInstance().send(new int[]{0xFA, 0xF8, 0x8F, 0x77});
                        mSendTimer = System.currentTimeMillis();
                    }
                }
            } else {
                // Otherwise the first unmet stage decides the frame: the handshake until "ok",
                // then the config query until 0xDE, then the setting query until 0xDD. Once all
                // are met, the loop keeps ticking without sending.
                if (mIsInitDevice == false) {
                    if (System.currentTimeMillis() - mSendTimer >= mSendRetryTimer) {
                        Bluetooth.getInstance().send(new int[]{0xFB, 0x42, 0x54, 0x16});
                        mSendTimer = System.currentTimeMillis();
                    }
                } else if (mIsGetConfig == false) {
                    if (System.currentTimeMillis() - mSendTimer >= mSendRetryTimer) {
                        Bluetooth.getInstance().send(new int[]{0xFA, 0xA0, 0x75, 0xD5});
                        mSendTimer = System.currentTimeMillis();
                    }
                } else if (mIsGetSetting == false) {
                    if (System.currentTimeMillis() - mSendTimer >= mSendRetryTimer) {
                        Bluetooth.getInstance().send(new int[]{0xFA, 0xF8, 0x8F, 0x77});
                        mSendTimer = System.currentTimeMillis();
                    }
                }

            }
            mSendHandler.postDelayed(mSendRunnable, 10);
        }
    };

    private Runnable mProRunnable = new Runnable() {
        @Override
        public void run() {
            // One step per 10 ms, so a full 0 to 100 pass takes about one second.
            mProBar.setProgress(mProValue);
            mProValue++;
            if (mProValue > 100) {
                mProValue = 0;
            }

            if (mIsBind) {
                mIsBind = false;
                initConfig();
                // A new bind points Bluetooth back at this screen's handler before connecting to
                // the freshly loaded MAC.
                Bluetooth.getInstance().change(MainActivity.this, mBleHandler);
                Bluetooth.getInstance().connect(mConfig.getMac());
            }

            mProHandler.postDelayed(mProRunnable, 10);
        }
    };

    private Runnable mBtnRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Once mIsBtnLight is true the counter stops moving, but the runnable keeps
                // reposting until setLightState(false) removes it.
                if (mIsBtnLight == false) {
                    if (mBtnHandlerIndex == -8) {
                        setLightState(true);
                    }

                    if (mBtnHandlerIndex == -4) {
                        setLightState(false);
                    }

                    // The sweep ends by dimming every button. From then on touchHandler accepts
                    // input and readings are shown.
                    if (mBtnHandlerIndex >= 12) {
                        mIsBtnLight = true;
                        setLightState(false);
                    }

                    if (mBtnHandlerIndex >= 0 && mBtnHandlerIndex < 12) {
                        String btnName = mBtnNameList[mBtnHandlerIndex];
                        PicButton btn = mBtnMap.get(btnName);
                        // Lights one button per tick with the same suffix rule as setLightState.
                        // Buttons lit earlier stay lit until the final dim.
                        String tag = "ic_" + btn.getTag().toString() + ("_n".equals(mSkinBtnIcon) ? "_w" : mSkinBtnIcon);
                        mField = mDrawable.getField(tag);
                        int drawable = mField.getInt(mField.getName());
                        btn.setBackground(getResources().getDrawable(drawable));
                    }

                    mBtnHandlerIndex += 1;
                }
                mBtnHandler.postDelayed(mBtnRunnable, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Request code shared by the permission request and the Bluetooth enable intent.
     */
    private static final int PERMISS_FLAG = 1;

    private void loadAuth() {
        // Location, Bluetooth and network permissions are always requested. Android 12 and later
        // add the three runtime Bluetooth permissions.
        List<String> permissList = new ArrayList<>();
        permissList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissList.add(Manifest.permission.BLUETOOTH);
        permissList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissList.add(Manifest.permission.INTERNET);
        permissList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissList.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        String[] permissStr = permissList.toArray(new String[permissList.size()]);
        addPermitsByPermissionList(this, permissStr, PERMISS_FLAG);
    }

    /**
     * Only permissions that are not yet granted are requested. When none are missing, update runs
     * at once without a system prompt.
     */
    private void addPermitsByPermissionList(Activity context, String[] permissList, int code) {
        List<String> noPermitsPermissList = new ArrayList<String>();
        for (int i = 0; i < permissList.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissList[i]) != PackageManager.PERMISSION_GRANTED) {
                noPermitsPermissList.add(permissList[i]);
            }
        }
        if (noPermitsPermissList.isEmpty()) {
            update();
        } else {
            String[] PermitsPermissStr = noPermitsPermissList.toArray(new String[noPermitsPermissList.size()]);
            ActivityCompat.requestPermissions(context, PermitsPermissStr, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial routes to the explanation dialog. An empty result array leaves
        // isAllGranted true and continues to update.
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                break;
            }
        }
        if (isAllGranted) {
            update();
        } else {
            // Passes the first permission of the request, and its rationale flag decides between
            // asking again and opening settings.
            dealingPermits(this, permissions[0]);
        }
    }

    private void dealingPermits(Activity context, final String mNoPermitsStr) {
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).create();
        dialog.setTitle(R.string.activity_all_tips);
        dialog.setMessage(getResources().getString(R.string.activity_all_permission));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.activity_all_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When no rationale would be shown, asking again would not prompt the user, so the
                // app-details settings page opens and RETURN_FLAG makes onResume check again.
                // Otherwise the request is simply repeated.
                boolean noremind = ActivityCompat.shouldShowRequestPermissionRationale(context, mNoPermitsStr);
                if (!noremind) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    RETURN_FLAG = true;
                    context.startActivity(intent);
                } else {
                    loadAuth();
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing in this dialog closes the screen.
                finish();
            }
        });
        dialog.show();
    }
}
