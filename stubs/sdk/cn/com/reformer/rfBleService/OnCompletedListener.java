// Stand-in for the Reformer door-opening BLE SDK (a device; not served by any registry).
package cn.com.reformer.rfBleService;

public interface OnCompletedListener {
    /** data: the MAC of the door; code: 0 when it opened. */
    void OnCompleted(byte[] data, int code);
}
