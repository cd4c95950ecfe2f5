package ax.cust.android.service;

// The push channel this service was meant to host is not part of the app, and
// nothing in the app calls it. So the service only runs when MainActivity starts it and does
// nothing else.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
