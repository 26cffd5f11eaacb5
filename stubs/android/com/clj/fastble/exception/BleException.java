/* Stand-in for the FastBle library (com.clj.fastble), which no registry serves: see BleManager. */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
