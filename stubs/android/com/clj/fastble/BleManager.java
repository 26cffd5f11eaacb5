/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves: a small working
 * replacement on the platform's android.bluetooth API, with only the members this app calls. It
 * scans, connects one device (with reconnect count, interval and connect timeout), enables
 * notifications, writes data split into packets one after another, and disconnects. Every
 * callback comes on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Application mContext;
    private boolean mLog = false;
    private int mReConnectCount = 0;
    private long mReConnectInterval = 5000;
    private int mSplitWriteNum = 20;
    private long mConnectOverTime = 10000;
    private long mOperateTimeout = 5000;
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();

    // scan state
    private BleScanCallback mScanCallback;
    private boolean mScanning = false;
    private final List<BleDevice> mScanResults = new ArrayList<>();

    // the one connection
    private BleDevice mDevice;
    private BluetoothGatt mGatt;
    private BleGattCallback mGattCallback;
    private BleNotifyCallback mNotifyCallback;
    private boolean mConnected = false;
    private boolean mActiveDisconnect = false;
    private int mRetries = 0;

    // packets waiting to be written, the head one in flight
    private final LinkedList<Packet> mQueue = new LinkedList<>();
    private Packet mWriting;

    public static synchronized BleManager getInstance() {
        if (sInstance == null) {
            sInstance = new BleManager();
        }
        return sInstance;
    }

    public void init(Application app) {
        mContext = app;
    }

    public BleManager enableLog(boolean enable) {
        mLog = enable;
        return this;
    }

    /** count further attempts after a failed one, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        mSplitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    /** How long a notify or write may wait for the device before it fails, in ms. */
    public BleManager setOperateTimeout(int timeout) {
        mOperateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    private BluetoothAdapter adapter() {
        if (mContext == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return mContext != null && adapter() != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    private void log(String text) {
        if (mLog) {
            Log.d(TAG, text);
        }
    }

    /* ---------------------------------- scan ---------------------------------- */

    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || mScanning) {
            mMain.post(() -> callback.onScanStarted(false));
            return;
        }
        mScanCallback = callback;
        mScanResults.clear();
        mScanning = true;
        mMain.post(() -> callback.onScanStarted(true));
        // Starts an unfiltered scan and takes only the timeout from the scan rule, whereas FastBle
        // also filters results by the names, MAC and service UUIDs set in BleScanRuleConfig.
        scanner.startScan(mLeScanCallback);
        mMain.postDelayed(mScanTimeout, mScanRule.getScanTimeOut());
        log("scan started");
    }

    public void cancelScan() {
        mMain.removeCallbacks(mScanTimeout);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        final List<BleDevice> found = new ArrayList<>(mScanResults);
        final BleScanCallback callback = mScanCallback;
        mMain.post(() -> callback.onScanFinished(found));
        log("scan finished, " + found.size() + " found");
    }

    private final Runnable mScanTimeout = this::cancelScan;

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mMain.post(() -> {
                if (!mScanning) {
                    return;
                }
                String mac = result.getDevice().getAddress();
                for (BleDevice known : mScanResults) {
                    if (known.getMac().equals(mac)) {
                        return;
                    }
                }
                BleDevice device = new BleDevice(result.getDevice());
                mScanResults.add(device);
                mScanCallback.onScanning(device);
            });
        }
    };

    /* -------------------------------- connect --------------------------------- */

    public void connect(String mac, final BleGattCallback callback) {
        final BluetoothAdapter adapter = adapter();
        mGattCallback = callback;
        mRetries = 0;
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            mMain.post(() -> callback.onConnectFail(null, new BleException("no adapter or bad address: " + mac)));
            return;
        }
        // This stub keeps one connection and closes any earlier one on connect, while FastBle can
        // keep several devices connected at once.
        closeGatt();
        mDevice = new BleDevice(adapter.getRemoteDevice(mac));
        mMain.post(() -> {
            callback.onStartConnect();
            openGatt();
        });
    }

    private void openGatt() {
        mConnected = false;
        mActiveDisconnect = false;
        log("connecting " + mDevice.getMac());
        mGatt = mDevice.getDevice().connectGatt(mContext, false, mCoreCallback, BluetoothDevice.TRANSPORT_LE);
        mMain.postDelayed(mConnectTimeout, mConnectOverTime);
    }

    private final Runnable mConnectTimeout = () -> {
        closeGatt();
        connectFailed(new BleException("connect timeout"));
    };

    private void connectFailed(BleException e) {
        mMain.removeCallbacks(mConnectTimeout);
        if (mRetries < mReConnectCount) {
            mRetries++;
            mMain.postDelayed(this::openGatt, mReConnectInterval);
        } else {
            mGattCallback.onConnectFail(mDevice, e);
        }
    }

    private void closeGatt() {
        mMain.removeCallbacks(mConnectTimeout);
        mQueue.clear();
        mWriting = null;
        mConnected = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * The device argument is ignored here and the one open connection is dropped, whereas FastBle
     * disconnects the given device.
     */
    public void disconnect(BleDevice device) {
        if (mGatt != null) {
            mActiveDisconnect = true;
            mGatt.disconnect();
        }
    }

    /* ----------------------------- notify and write ----------------------------- */

    private BluetoothGattCharacteristic characteristic(String service, String characteristic) {
        if (mGatt == null || !mConnected) {
            return null;
        }
        BluetoothGattService gattService = mGatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    public void notify(BleDevice device, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        BluetoothGattCharacteristic ch = characteristic(uuidService, uuidNotify);
        mNotifyCallback = callback;
        if (ch == null || !mGatt.setCharacteristicNotification(ch, true)) {
            mMain.post(() -> callback.onNotifyFailure(new BleException("notify not possible")));
            return;
        }
        BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
        if (config == null) {
            mMain.post(callback::onNotifySuccess);
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mMain.postDelayed(mNotifyTimeout, mOperateTimeout);
        if (!mGatt.writeDescriptor(config)) {
            mMain.removeCallbacks(mNotifyTimeout);
            mMain.post(() -> callback.onNotifyFailure(new BleException("descriptor write failed")));
        }
    }

    private final Runnable mNotifyTimeout = () -> mNotifyCallback.onNotifyFailure(new BleException("notify timeout"));

    /**
     * As in notify, the device argument is ignored and the write goes to the current connection,
     * unlike FastBle, which writes to the given device.
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        BluetoothGattCharacteristic ch = characteristic(uuidService, uuidWrite);
        if (ch == null || data == null) {
            mMain.post(() -> callback.onWriteFailure(new BleException("not connected")));
            return;
        }
        int total = (data.length + mSplitWriteNum - 1) / mSplitWriteNum;
        for (int i = 0; i < total; i++) {
            byte[] part = Arrays.copyOfRange(data, i * mSplitWriteNum, Math.min(data.length, (i + 1) * mSplitWriteNum));
            mQueue.add(new Packet(ch, part, i + 1, total, callback));
        }
        if (mWriting == null) {
            writeNext();
        }
    }

    private void writeNext() {
        mWriting = mQueue.poll();
        if (mWriting == null) {
            return;
        }
        mWriting.ch.setValue(mWriting.data);
        mWriting.ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mMain.postDelayed(mWriteTimeout, mOperateTimeout);
        if (!mGatt.writeCharacteristic(mWriting.ch)) {
            writeFailed(new BleException("write failed"));
        }
    }

    private void writeFailed(BleException e) {
        mMain.removeCallbacks(mWriteTimeout);
        final Packet failed = mWriting;
        mQueue.clear();
        mWriting = null;
        if (failed != null) {
            mMain.post(() -> failed.callback.onWriteFailure(e));
        }
    }

    private final Runnable mWriteTimeout = () -> writeFailed(new BleException("write timeout"));

    private static class Packet {
        final BluetoothGattCharacteristic ch;
        final byte[] data;
        final int current;
        final int total;
        final BleWriteCallback callback;

        Packet(BluetoothGattCharacteristic ch, byte[] data, int current, int total, BleWriteCallback callback) {
            this.ch = ch;
            this.data = data;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }

    /* ------------------- platform callbacks, moved to the main thread ------------------- */

    private final BluetoothGattCallback mCoreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mMain.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        closeGatt();
                        connectFailed(new BleException("service discovery failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = mConnected;
                    closeGatt();
                    if (wasConnected) {
                        log("disconnected");
                        mGattCallback.onDisConnected(mActiveDisconnect, mDevice, gatt, status);
                    } else {
                        connectFailed(new BleException("connection refused, status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mMain.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                mMain.removeCallbacks(mConnectTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mConnected = true;
                    log("connected " + mDevice.getMac());
                    mGattCallback.onConnectSuccess(mDevice, gatt, status);
                } else {
                    closeGatt();
                    connectFailed(new BleException("service discovery status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mMain.post(() -> {
                mMain.removeCallbacks(mNotifyTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mNotifyCallback.onNotifySuccess();
                } else {
                    mNotifyCallback.onNotifyFailure(new BleException("descriptor write status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, final int status) {
            mMain.post(() -> {
                final Packet done = mWriting;
                if (done == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed(new BleException("write status " + status));
                    return;
                }
                mMain.removeCallbacks(mWriteTimeout);
                done.callback.onWriteSuccess(done.current, done.total, done.data);
                writeNext();
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            final byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            mMain.post(() -> {
                if (mNotifyCallback != null) {
                    mNotifyCallback.onCharacteristicChanged(value);
                }
            });
        }
    };
}
