/*
 * Wraps the FastBle BleManager as a singleton for talking to one BLE device through a fixed
 * service and characteristic. Every library callback is turned into a Message whose what is one of
 * the MSG_ codes and is posted to the UI Handler. The expected order is init, then scan, then
 * connect with a MAC, and only after MSG_CONN_DONE call listen and send, because those use the
 * device stored by the connect callback. The callbacks also keep the scan and connection flags
 * read through isScan and isConn. change swaps the Handler so that a different screen receives
 * later events.
 */
package com.beldenor.airllen.utils;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beldenor.airllen.activity.MainActivity;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Bluetooth {

    /**
     * The same service and characteristic are used both for notifications and for writes.
     */
    private static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * These codes go into msg.what. Only MSG_SCAN_ING and MSG_CONN_DONE carry a BleDevice in obj,
     * and MSG_NOTIFY_CHANGE carries the received byte array. All other messages have no obj.
     */
    public static final int MSG_SCAN_START = 0;//开始扫描
    public static final int MSG_SCAN_ING = 1;//扫描中
    public static final int MSG_SCAN_END = 2;//扫描完成
    public static final int MSG_CONN_START = 3;//开始连接
    public static final int MSG_CONN_FAIL = 4;//连接失败
    public static final int MSG_CONN_DONE = 5;//连接成功
    public static final int MSG_CONN_DIS = 6;//连接断开
    public static final int MSG_NOTIFY_DONE = 7;//监听成功
    public static final int MSG_NOTIFY_FAIL = 8;//监听失败
    public static final int MSG_NOTIFY_CHANGE = 9;//接收数据
    public static final int MSG_SEND_DONE = 10;//发送成功
    public static final int MSG_SEND_FAIL = 11;//发送失败

    private static Bluetooth mInstance = null;
    private Context mContext = null;
    /**
     * Every callback sends through this Handler without a null check, so init or change must set
     * it before any scan, connect or write.
     */
    private Handler mHandler = null;//Ui 操作句柄
    /**
     * Set only in onConnectSuccess. listen, send and disconnect all use it.
     */
    private BleDevice mDevice = null;

    private boolean mIsScan = false;
    private boolean mIsConn = false;
    /**
     * Holds the MAC from the last connect call, which reConnect reuses. It is empty until connect
     * has been called.
     */
    private String mMac = "";

    private Bluetooth() {

    }

    //设置单例模式，双检锁/双重校验锁
    public static Bluetooth getInstance() {
        if (mInstance == null) {
            synchronized (Bluetooth.class) {
                if (mInstance == null) {
                    mInstance = new Bluetooth();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        // These settings are global to the BleManager singleton. With a split length of 20, a
        // 45-byte write goes out as packets of 20, 20 and 5 bytes.
        BleManager.getInstance()
                .enableLog(false)//日志开关
                .setReConnectCount(1, 5000)//重连次数，时间间隔 ms MaxConnectCount
                .setSplitWriteNum(20)//分包长度
                .setConnectOverTime(10000)//连接超时 ms
                .setOperateTimeout(5000);//操作超时 ms
    }

    /**
     * Unlike init, this leaves the BleManager settings alone and only redirects where later events
     * are delivered.
     */
    public void change(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    //扫描配置，超时 10秒
    public void scan() {
        //参数设置
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)// ms
                .build();
        // The rule is applied again before each scan. After the 10-second timeout the library
        // calls onScanFinished, which posts MSG_SCAN_END.
        BleManager.getInstance().initScanRule(scanRuleConfig);

        //扫描回调
        BleManager.getInstance().scan(mScanCallback);
    }

    //连接
    public void connect(String mac) {
        // The MAC is stored before connecting so that reConnect can repeat the attempt with the
        // same device.
        mMac = mac;
        BleManager.getInstance().connect(mac, mGattCallback);
    }

    //重新连接上次连接的设备
    public void reConnect() {
        BleManager.getInstance().connect(mMac, mGattCallback);
    }

    //Notify 监听
    public void listen() {
        //监听回调
        BleManager.getInstance().notify(
                mDevice,
                SERVICE_UUID,
                CHARACTERISTIC_UUID,
                mNotifyCallback);
    }

    //发送数据
    public void send(int[] data) {
        // Each int keeps only its low byte on the way out, so 0x1AB is sent as 0xAB.
        send(Format.intToByte(data));
    }

    public void send(byte[] data) {
        //写入回调
        BleManager.getInstance().write(
                mDevice,
                SERVICE_UUID,
                CHARACTERISTIC_UUID,
                data,
                mWriteCallback);

        // The write is asynchronous, so this log line means the data was queued, not that it
        // arrived. The result comes later as MSG_SEND_DONE or MSG_SEND_FAIL.
        if (MainActivity.mDebugState) {
            Log.d("CFS_TAG", "SEND:" + Format.byteToHex(data));
        }
    }

    //扫描回调
    private BleScanCallback mScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            //开始扫描
            mIsScan = true;
            // The success argument is not forwarded, so the receiver only learns that a scan
            // began.
            Message msg = new Message();
            msg.what = MSG_SCAN_START;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onScanning(BleDevice result) {
            //扫描中 每个找到的设备回调
            Message msg = new Message();
            // One message is posted per discovered device, with the BleDevice in obj.
            msg.what = MSG_SCAN_ING;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            //扫描完成
            mIsScan = false;
            // The final list is not forwarded, so receivers must collect devices from the
            // MSG_SCAN_ING messages.
            Message msg = new Message();
            msg.what = MSG_SCAN_END;
            mHandler.sendMessage(msg);
        }
    };

    //连接回调
    private BleGattCallback mGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {
            // A new attempt clears the flag, so isConn reports false until success.
            mIsConn = false;
            //开始连接
            Message msg = new Message();
            msg.what = MSG_CONN_START;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            mIsConn = false;
            //连接失败
            Message msg = new Message();
            msg.what = MSG_CONN_FAIL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // The device is stored before the message is posted, so a Handler reacting to
            // MSG_CONN_DONE can call listen or send straight away.
            mIsConn = true;
            mDevice = bleDevice;
            //连接成功
            Message msg = new Message();
            msg.what = MSG_CONN_DONE;
            msg.obj = bleDevice;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Active and passive disconnects both post MSG_CONN_DIS. mDevice keeps the old device.
            mIsConn = false;
            //连接断开
            Message msg = new Message();
            msg.what = MSG_CONN_DIS;
            mHandler.sendMessage(msg);
        }
    };

    //通讯回调
    private BleNotifyCallback mNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            //开启通知成功
            Message msg = new Message();
            // Received data arrives through onCharacteristicChanged only after notifications have
            // been enabled.
            msg.what = MSG_NOTIFY_DONE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            //开启通知失败
            Message msg = new Message();
            msg.what = MSG_NOTIFY_FAIL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            //接收数据
            Message msg = new Message();
            // The raw bytes go to the Handler unparsed, in obj.
            msg.what = MSG_NOTIFY_CHANGE;
            msg.obj = data;
            mHandler.sendMessage(msg);

            if (MainActivity.mDebugState) {
                Log.d("CFS_TAG", "READ:" + Format.byteToHex(data));
            }
        }
    };

    //发送回调
    private BleWriteCallback mWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            //BLE 写入成功
            Message msg = new Message();
            // Posted with no obj. The packet counters and bytes are not forwarded.
            msg.what = MSG_SEND_DONE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            //BLE 写入失败
            Message msg = new Message();
            msg.what = MSG_SEND_FAIL;
            mHandler.sendMessage(msg);
        }

    };

    public boolean isScan() {
        return mIsScan;
    }

    public boolean isConn() {
        return mIsConn;
    }

    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    public void disconnect() {
        // Acts on the device from the last successful connection.
        BleManager.getInstance().disconnect(mDevice);
    }

    /*获取WIFI MAC*/
    public String getMac() {
        // Reads the hardware address of the interface named wlan0. The result stays null when
        // there is no such interface, it has no address, or enumeration throws.
        String macAddress = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface inter : interfaces) {
                if (!inter.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] buffer = inter.getHardwareAddress();
                if (buffer != null) {
                    StringBuilder buf = new StringBuilder();
                    for (byte b : buffer) {
                        // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A
                        // and 0x1B give "0A:1B:" before the trim below.
                        buf.append(String.format("%02X:", b));
                    }
                    // Removes the trailing colon. The guard covers an empty address array.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }
}
