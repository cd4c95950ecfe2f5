// Stand-in for the Reformer door-opening BLE SDK (a device; not served by any registry): a discovered door.
package cn.com.reformer.rfBleService;

public class BleDevContext {
    /** The door controller's 9-byte MAC. */
    public byte[] mac;

    public BleDevContext(byte[] mac) {
        this.mac = mac;
    }
}
