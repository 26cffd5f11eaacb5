/*
 * Scans for BLE devices, connects to the one the user taps, reads its serial code and registers
 * the binding with a server; it can also write a new serial code to a device. mHandler receives
 * the Bluetooth events: scan results fill mDeviceList, a finished notify subscription starts the
 * send timer, and incoming data is interpreted by the pending command in mSendFlag. sendData and
 * stopSend set the state that mSendRunnable polls every 10 ms, resending mSendData once per
 * mSendRetryTimer until a reply stops it. A valid serial reply opens the bind dialog, which posts
 * to the server on a worker thread. mHttpHandler handles that reply on the UI thread, saving the
 * config and sending the serial's CRC to the device on success.
 */
package com.beldenor.airllen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.beldenor.airllen.R;
import com.beldenor.airllen.model.Location;
import com.beldenor.airllen.model.Result;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Encrypt;
import com.beldenor.airllen.utils.Format;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Manager;
import com.beldenor.airllen.utils.Position;
import com.beldenor.airllen.utils.Storage;
import com.beldenor.airllen.utils.Url;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 *
 *      device connect & bind
 *
 * ******************************************************************************/
public class BindActivity extends AppCompatActivity {
    private SimpleAdapter mListAdapter = null;   // device list adapter
    private List mDeviceList = new ArrayList();  // device list
    private ProgressBar mProBar = null;  // search device, running animation progress bar
    /**
     * Set to true as soon as a connection is started in onItemClick, before the Bluetooth helper
     * reports a connection, so a second tap during connecting shows a wait toast instead of
     * starting another connect.
     */
    private boolean mIsConn = false;    // connect state
    private AlertDialog mDialog = null; // bind dialog
    private AlertDialog mEditDialog = null; // edit sn code dialog
    private ProgressDialog mProDialog = null;   // connect device, running animation

    // send timer control
    private final Handler mSendHandler = new Handler();
    /**
     * While false, mSendRunnable keeps rescheduling itself but sends nothing.
     */
    private boolean mSendHandlerState = false;
    /**
     * Time of the last send. A pending command goes out on the first tick at least mSendRetryTimer
     * ms after this, so the first command after a long idle is sent on the next tick.
     */
    private long mSendTimer = System.currentTimeMillis();
    /**
     * Resend interval in ms: a command repeats every 1000 ms until a matching reply or stopSend
     * clears it.
     */
    private long mSendRetryTimer = 1000;
    private int[] mSendData = new int[0];
    /**
     * First value of the last command sent. Incoming data (MSG_NOTIFY_CHANGE) is interpreted by
     * it, and 0 means no reply is expected.
     */
    private int mSendFlag = 0;

    // bind edit information
    private String mSn = "";
    /**
     * Id returned by the server on a successful bind, stored into MainActivity.mConfig.
     */
    private String mId = "";
    private Location mLocation = null;
    private EditText mTxtPhone = null;
    private EditText mTxtSn = null;
    private EditText mTxtAddress = null;
    private Button mBtnRefresh = null;

    // edit sn code
    private EditText mTxtEditSn = null;
    /**
     * Serial accepted by the edit dialog after its CRC check. Empty means the next connection
     * reads the serial; non-empty means it writes mEditStr instead.
     */
    private String mEditSn = "";
    /**
     * Upper-cased 20 hex characters: 12 for the serial followed by 8 for its CRC.
     * Format.hexToBytes turns them into the 10 bytes sent after 207.
     */
    private String mEditStr = "";

    /**
     * Counts sends of the write command; after ten the write is treated as finished even without
     * an "ok" reply.
     */
    private int mSendCount = 0;

    // activity message handler
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case Bluetooth.MSG_SCAN_ING: // search result
                    BleDevice device = (BleDevice) msg.obj;
                    // Devices without an advertised name are not listed. There is no check for a
                    // MAC already in the list.
                    if (device.getName() != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", device.getName().trim());
                        map.put("mac", device.getMac().trim());
                        mDeviceList.add(map);
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;

                case Bluetooth.MSG_SCAN_END: // search over
                    stopSearch();
                    break;
                case Bluetooth.MSG_CONN_FAIL: // connect failure
                    Toast.makeText(BindActivity.this, R.string.activity_bind_failure, Toast.LENGTH_LONG)
                            .show();
                    mIsConn = false;
                    mProDialog.dismiss();
                    break;
                case Bluetooth.MSG_NOTIFY_DONE: // notify success
                    // The notify subscription is active, so replies can arrive; the 10 ms tick is
                    // started and the first command is queued for it.
                    mIsConn = true;
                    // read sn code
                    mSendHandler.postDelayed(mSendRunnable, 10);
                    // The read command is queued unless an edited serial is pending. In that case
                    // 207 and the 10 bytes from mEditStr are queued; byte values above 0x7F widen
                    // to negative ints in this array.
                    if (mEditSn.equals("")) {
                        sendData(new int[]{252, 250, 83, 78, 231});
                    } else { // send edit sn code
                        mSendCount = 0;
                        byte[] bytes = Format.hexToBytes(mEditStr);
                        sendData(new int[]{207, bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7], bytes[8], bytes[9]});
                    }
                    break;
                case Bluetooth.MSG_CONN_DIS: // disconnected
                    mIsConn = false;
                    mProDialog.dismiss();
                    break;

                case Bluetooth.MSG_CONN_DONE: // start listen
                    // listen starts the notify subscription whose success comes back as
                    // MSG_NOTIFY_DONE.
                    Bluetooth.getInstance().listen();
                    break;
                case Bluetooth.MSG_NOTIFY_CHANGE:  // receive data
                    byte[] data = (byte[]) msg.obj;
                    // With mSendFlag at 0, nothing is pending and the data is dropped.
                    switch (mSendFlag) {
                        case 252:
                            String str = Format.byteToHex(data).replace(",", "");
                            // A reply that is not 12 characters once commas are removed is
                            // ignored, and the read command keeps repeating.
                            if (str == null || str.length() != 12) {
                                break;
                            } else {
                                // A pending edited serial takes precedence over what the device
                                // reported.
                                if (mEditSn.equals("")) {
                                    mSn = str;
                                } else {
                                    mSn = mEditSn;
                                }
                            }
                            stopSend();
                            mProDialog.dismiss();
                            // The resend is stopped and the progress dialog closed before the bind
                            // dialog opens.
                            bindDevice();
                            break;
                        case 207:
                            // The write is acknowledged by the text "ok" in any case, after
                            // trimming; any other reply leaves the command repeating.
                            String str1 = new String(data).trim().toLowerCase();
                            if (str1.equals("ok")) {
                                stopSend();
                                Toast.makeText(BindActivity.this, R.string.activity_bind_edit_ok, Toast.LENGTH_LONG)
                                        .show();
                                mSendHandler.postDelayed(mFinishRunnable, 3000);
                            }
                            break;
                        default:
                    }
                    break;
                default:
            }
        }
    };

    // send timer
    private Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendHandlerState) {
                long now = System.currentTimeMillis();
                long dif = now - mSendTimer;
                // Example: last send at 5000 ms, a tick at 5990 does nothing, the first tick at or
                // after 6000 resends.
                if (dif >= mSendRetryTimer) {
                    Bluetooth.getInstance().send(mSendData);
                    mSendTimer = System.currentTimeMillis();

                    // The count is reset only before a write. Counts 0 to 10 give eleven sends
                    // about 1000 ms apart, so after roughly ten seconds the write stops and
                    // reports success exactly as an "ok" reply would.
                    if (mSendCount >= 10 && mSendFlag == 207) {
                        stopSend();
                        Toast.makeText(BindActivity.this, R.string.activity_bind_edit_ok, Toast.LENGTH_LONG)
                                .show();
                        mSendHandler.postDelayed(mFinishRunnable, 3000);
                    }
                    mSendCount++;
                }
            }
            mSendHandler.postDelayed(this, 10);
        }
    };

    // closes the app three seconds after a serial write ends, while the toast shows
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            Manager.getInstance().finshAllActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);

        Manager.getInstance().addActivity(this);

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);  //设置返回键可用
        }

        setTitle(R.string.activity_bind_title);

        mProBar = findViewById(R.id.pro_bar);

        // connect device running animation control
        mProDialog = new ProgressDialog(this);
        mProDialog.setTitle(R.string.activity_all_tips);
        mProDialog.setMessage(getResources().getString(R.string.activity_all_wait));
        // The user cannot dismiss it. MSG_CONN_FAIL, MSG_CONN_DIS, a valid serial reply or the
        // HTTP result close it.
        mProDialog.setCancelable(false);

        initList();
        // Registered before startSearch so the scan results reach mHandler.
        Bluetooth.getInstance().change(this, mHandler);
        startSearch();
    }

    /*****************************************************************************
     *
     *      send data
     *
     * @param buf : data
     * ***************************************************************************/

    private void sendData(int[] buf) {
        // Nothing is sent here: mSendRunnable sends on a later tick. Any pending command is
        // replaced. buf must not be empty, since its first value becomes the flag.
        mSendHandlerState = true;
        mSendData = buf;
        mSendFlag = buf[0];
    }

    /*****************************************************************************
     *
     *      stop send
     *
     * **************************************************************************/

    private void stopSend() {
        // With the flag back at 0, later incoming data is ignored.
        mSendHandlerState = false;
        mSendData = new int[0];
        mSendFlag = 0;
    }

    /*****************************************************************************
     *
     *      initial list
     *
     * **************************************************************************/

    private void initList() {
        // Rows map "name" to text1 and "mac" to text2. The adapter reads mDeviceList directly, so
        // changes to the list need notifyDataSetChanged.
        mListAdapter = new SimpleAdapter(this, mDeviceList, android.R.layout.simple_expandable_list_item_2, new String[]{"name", "mac"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = findViewById(R.id.list_device);
        list.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) {
                    return;
                }

                Object obj = mListAdapter.getItem(position);
                if (obj == null) {
                    return;
                } else {
                    if (Bluetooth.getInstance().isScan()) {
                        stopSearch();
                    }
                }

                // Three cases: idle starts a connection; connecting without a link yet shows a
                // wait toast; already connected offers to disconnect.
                if (!Bluetooth.getInstance().isConn() && !mIsConn) {
                    // Set before connectDevice, so a tap that comes while the connect is in flight
                    // lands in the wait branch.
                    mIsConn = true;
                    HashMap<String, String> map = (HashMap<String, String>) obj;
                    connectDevice(map.get("name").toString(), map.get("mac").toString());
                } else if (!Bluetooth.getInstance().isConn() && mIsConn) {
                    Toast.makeText(BindActivity.this, R.string.activity_bind_wait, Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(BindActivity.this).setTitle(R.string.activity_all_tips)
                            .setMessage(R.string.activity_bind_disconn)
                            .setPositiveButton(R.string.activity_all_disconn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bluetooth.getInstance().disconnect();
                                        }
                                    })
                            .setNegativeButton(R.string.activity_all_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialoginterface, int i) {
                                }
                            }).setCancelable(false).create().show();
                }
            }
        });
    }

    /*****************************************************************************
     *
     *      connect device process
     *
     * @param name : device name
     * @param mac  : device mac
     * ***************************************************************************/

    private void connectDevice(String name, String mac) {
        mProDialog.setMessage(getResources().getString(R.string.activity_bind_wait));
        mProDialog.show();
        // The config is marked unbound and takes the new name and MAC before connecting.
        // setBind(true) happens only in mHttpHandler after the server accepts.
        MainActivity.mConfig.setBind(false);
        MainActivity.mConfig.setName(name);
        MainActivity.mConfig.setMac(mac);
        Bluetooth.getInstance().connect(mac);
    }

    /*****************************************************************************
     *
     *      bind device process
     *
     * ***************************************************************************/

    private void bindDevice() {
        mLocation = Position.getInstance().getAddress();
        String location = "";
        // Address text is "country-province-city(code)". For example, country A, province B, city
        // C and code 123 give "A-B-C(123)". With no location, or a country of 中国 with no city
        // code, the prompt string is shown instead.
        if (mLocation != null && mLocation.getCountry().length() > 0) {
            if (mLocation.getCountry().equals("中国") && mLocation.getCityCode().length() <= 0) {
                location = getResources().getString(R.string.activity_bind_location);
            } else {
                location = mLocation.getCountry() + "-" + mLocation.getProvince() + "-" + mLocation.getCity() + "(" + mLocation.getCityCode() + ")";
            }
        } else {
            location = getResources().getString(R.string.activity_bind_location);
        }

        View view = LayoutInflater.from(this).inflate(R.layout.layout_bind, null);

        mTxtPhone = view.findViewById(R.id.txt_phone);
        mTxtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mTxtPhone.setText("");

        mTxtSn = view.findViewById(R.id.txt_sn);
        mTxtSn.setText(mSn);

        mTxtAddress = view.findViewById(R.id.txt_address);
        mTxtAddress.setText(location);

        mBtnRefresh = view.findViewById(R.id.btn_refresh);
        // Refresh reads the position again and replaces mLocation, which is what the bind button
        // checks, not the text field.
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocation = Position.getInstance().getAddress();
                String location = "";
                if (mLocation != null && mLocation.getCountry().length() > 0) {
                    if (mLocation.getCountry().equals("中国") && mLocation.getCityCode().length() <= 0) {
                        location = getResources().getString(R.string.activity_bind_location);
                    } else {
                        location = mLocation.getCountry() + "-" + mLocation.getProvince() + "-" + mLocation.getCity() + "(" + mLocation.getCityCode() + ")";
                    }
                } else {
                    location = getResources().getString(R.string.activity_bind_location);
                }

                mTxtAddress.setText(location);
            }
        });

        // next, run the binding http process
        mDialog = new AlertDialog.Builder(this).setCancelable(false).create();
        mDialog.setTitle(R.string.activity_bind_title);
        mDialog.setView(view);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.activity_bind_btn_bind), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (mLocation == null || mLocation.getCountry().length() <= 0) {
                        Toast.makeText(BindActivity.this, R.string.activity_bind_location, Toast.LENGTH_LONG)
                                .show();
                        // An AlertDialog button click is followed by a dismiss. Dialog's dismiss
                        // does nothing while its private mShowing field is false, so clearing it
                        // keeps the dialog open for another try. Setting it back to true lets the
                        // dismiss close the dialog.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } else {
                        if (mLocation.getCountry().equals("中国") && mLocation.getCityCode().length() <= 0) {
                            Toast.makeText(BindActivity.this, R.string.activity_bind_location, Toast.LENGTH_LONG)
                                    .show();
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } else {
                            // Location updates stop once a usable location is present, before the
                            // phone number is checked.
                            Position.getInstance().stopLocation();
                            final String phone = mTxtPhone.getText().toString();
                            if (phone == null || phone.equals("")) {
                                Toast.makeText(BindActivity.this, R.string.activity_bind_phone_empty, Toast.LENGTH_LONG)
                                        .show();
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, false);
                            } else {
                                if (mLocation.getCountry().equals("中国")) {

                                    // Only the length is checked, 11 characters, not whether they
                                    // are digits.
                                    if (phone.length() != 11) {
                                        Toast.makeText(BindActivity.this, R.string.activity_bind_phone_error, Toast.LENGTH_LONG)
                                                .show();
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, false);
                                        return;
                                    }

                                    // For China, serial characters 4 to 7 must equal the city code
                                    // when both are read as integers, so leading zeros do not
                                    // matter: "0755" matches "755". Serial characters that are
                                    // not all digits never match.
                                    mSn = mSn.trim();
                                    // Characters at indexes 4 to 7 of the serial. A read serial
                                    // has 12 characters, so this range exists.
                                    String sn = mSn.substring(4, 8);

                                    // A city code that is not all digits throws
                                    // NumberFormatException, which the catch below logs.
                                    int cityCode = Integer.valueOf(mLocation.getCityCode().trim());
                                    int snCityCode = sn.trim().matches("[0-9]+") ? Integer.valueOf(sn.trim()) : -1;
                                    if (cityCode != snCityCode) {
                                        Toast.makeText(BindActivity.this, R.string.activity_bind_city_error, Toast.LENGTH_LONG)
                                                .show();
                                        // The same four values are sent when the server rejects
                                        // the bind.
                                        Bluetooth.getInstance().send(new int[]{69, 82, 79, 82});
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, false);
                                        return;
                                    }
                                }
                                // The progress dialog stays up until mHttpHandler gets the result.
                                mProDialog.show();
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        // The body is built by concatenation. phone and mLocation
                                        // go through JSON.toJSONString so they are quoted and
                                        // escaped, while the MACs and mSn are inserted as they
                                        // are. phoneType is always 1.
                                        String data = "{\"locale\":\"" + getResources().getConfiguration().locale.getLanguage() + "\",";
                                        data += "\"phone\":" + JSON.toJSONString(phone) + ",";
                                        data += "\"phoneType\":1,";
                                        data += "\"deviceMac\":\"" + MainActivity.mConfig.getMac() + "\",";
                                        data += "\"phoneMac\":\"" + Bluetooth.getInstance().getMac() + "\",";
                                        data += "\"sn\":\"" + mSn + "\",";
                                        data += "\"location\":" + JSON.toJSONString(mLocation);
                                        data += "}";
                                        // Http.post blocks this worker thread. Its result goes
                                        // back to the UI thread under the key "result", because
                                        // views cannot be touched here.
                                        String result = Http.post(Url.mBind, data);
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("result", result);
                                        msg.setData(bundle);
                                        mHttpHandler.sendMessage(msg);
                                    }
                                };
                                thread.start();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Cancel disconnects, and mShowing is set to true so the dialog closes even if
                    // an earlier failed check had cleared it.
                    Bluetooth.getInstance().disconnect();
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mDialog.show();
    }

    /*****************************************************************************
     *
     *      http messager handler
     *
     * ***************************************************************************/

    private final Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String result = bundle.getString("result");
            // A result that fastjson parses to null takes the HTTP error branch below.
            Result value = JSON.parseObject(result, Result.class);

            if (value != null) {    // process data
                if (value.getState()) { // result is true
                    mId = value.getValue().toString();

                    // create device crc sn
                    byte[] buf = HexUtil.hexStringToBytes(Encrypt.getInstance().crcSn(mSn));
                    Bluetooth.getInstance().send(buf);  // send device crc sn
                    // The bound config with its id is saved before finish. The static MainActivity
                    // flags tell it that a binding happened.
                    MainActivity.mConfig.setBind(true);
                    MainActivity.mConfig.setId(mId);
                    Storage.getInstance().setConfig(MainActivity.mConfig);

                    MainActivity.mIsBind = true;
                    MainActivity.mBindState = true;
                    mProDialog.dismiss();
                    BindActivity.this.finish();
                } else {    // result is error
                    Toast.makeText(BindActivity.this, value.getMsg(), Toast.LENGTH_LONG)
                            .show();
                    // The server's message is shown, the device gets the four rejection values and
                    // the link is dropped so another device can be picked.
                    Bluetooth.getInstance().send(new int[]{69, 82, 79, 82});
                    Bluetooth.getInstance().disconnect();
                    mProDialog.dismiss();
                }
            } else {    // process error
                Toast.makeText(BindActivity.this, R.string.activity_all_http_error, Toast.LENGTH_LONG)
                        .show();
                Bluetooth.getInstance().disconnect();
                mProDialog.dismiss();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bind, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                startSearch();
                break;
            case R.id.menu_edit:
                editSn();
                break;
            // The up button only shows a toast here. The call to super below still receives the
            // item.
            case android.R.id.home:// 返回键的id
                Toast.makeText(BindActivity.this, R.string.activity_main_bind, Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*****************************************************************************
     *
     *      edit sn code
     *
     * ***************************************************************************/

    private void editSn() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_edit, null);

        mTxtEditSn = view.findViewById(R.id.txt_edit_sn);
        mTxtEditSn.setInputType(InputType.TYPE_CLASS_TEXT);
        mTxtEditSn.setText("");

        // edit sn code dialog
        mEditDialog = new AlertDialog.Builder(this).setCancelable(false).create();
        mEditDialog.setTitle(R.string.activity_edit_title);
        mEditDialog.setView(view);
        mEditDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.activity_bind_btn_edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mEditStr = mTxtEditSn.getText().toString();
                    mEditStr = mEditStr.toUpperCase();
                    // For example, the input must be 12 serial characters followed by 8 that equal
                    // crcSn of those 12 in upper case. Any other length is refused at once.
                    if (mEditStr.length() != 20) {
                        Toast.makeText(BindActivity.this, R.string.activity_bind_edit_error, Toast.LENGTH_LONG)
                                .show();
                        // Cleared mShowing keeps the dialog open, as in the bind dialog.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                        return;
                    }

                    String sn = mEditStr.substring(0, 12);
                    String crc = mEditStr.substring(12, 20);

                    String temp = Encrypt.getInstance().crcSn(sn).toUpperCase();
                    if (!temp.equals(crc)) {
                        Toast.makeText(BindActivity.this, R.string.activity_bind_edit_tips, Toast.LENGTH_LONG)
                                .show();
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                        return;
                    } else {
                        // Only stored here. The write happens on the next successful connection
                        // (MSG_NOTIFY_DONE).
                        mEditSn = sn;
                        Toast.makeText(BindActivity.this, R.string.activity_bind_edit_ok, Toast.LENGTH_LONG)
                                .show();
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // Set to true so the dialog closes after a valid entry.
                        field.set(dialog, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mEditDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.activity_all_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // Set to true so Cancel closes the dialog even after a refused entry cleared
                    // mShowing.
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mEditDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves the whole task to the background instead of finishing this activity.
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*****************************************************************************
     *
     *      start search device process
     *
     * ***************************************************************************/

    private void startSearch() {
        // A reload during a running scan is ignored. Otherwise the list is cleared and fills again
        // from MSG_SCAN_ING.
        if (Bluetooth.getInstance().isScan()) { // already searching
            return;
        }
        mDeviceList.clear();
        mProBar.setVisibility(View.VISIBLE);
        setTitle(R.string.activity_bind_search);
        Bluetooth.getInstance().scan();
    }

    /*****************************************************************************
     *
     *      finish search device process
     *
     * ***************************************************************************/

    private void stopSearch() {
        if (Bluetooth.getInstance().isScan()) {
            Bluetooth.getInstance().cancelScan();
        }

        mProBar.setVisibility(View.GONE);
        setTitle(R.string.activity_bind_title);
        // Refreshes the list so that clearing it shows even when no device was found.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Stops the 10 ms tick so it no longer runs after the activity is gone.
        mSendHandler.removeCallbacks(mSendRunnable);
        super.onDestroy();
    }
}
