/* Stand-in for the FastBle library (com.clj.fastble), which no registry serves: see BleManager. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    /** current counts from 1 to total, one call per packet; justWrite is that packet. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
