// Stand-in for the Reformer door-opening BLE SDK (a device; not served by any registry).
// The doors in range are the 9-byte MACs (18 hex digits) listed, comma-separated, in the
// system property rfble.devices (none when unset); openDoor answers code 0 for a listed MAC.
package cn.com.reformer.rfBleService;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;

public class BleService extends Service {
    private final RfBleKey rfBleKey = new RfBleKey();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public RfBleKey getRfBleKey() {
        return rfBleKey;
    }

    public static class RfBleKey {
        private OnCompletedListener listener;

        public void init(String appKey, Object options) {
        }

        public void setOnCompletedListener(OnCompletedListener listener) {
            this.listener = listener;
        }

        public ArrayList<BleDevContext> getDiscoveredDevices() {
            ArrayList<BleDevContext> devices = new ArrayList<>();
            for (String hex : System.getProperty("rfble.devices", "").split(",")) {
                hex = hex.trim();
                if (hex.length() != 18) {
                    continue;
                }
                byte[] mac = new byte[9];
                for (int i = 0; i < 9; i++) {
                    mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                devices.add(new BleDevContext(mac));
            }
            return devices;
        }

        /** Opens the door with this MAC; the result comes to the listener. */
        public int openDoor(byte[] mac, int timeout) {
            int code = 1;
            for (BleDevContext device : getDiscoveredDevices()) {
                if (Arrays.equals(device.mac, mac)) {
                    code = 0;
                }
            }
            if (listener != null) {
                listener.OnCompleted(mac, code);
            }
            return code;
        }
    }
}
