// Stand-in for HMS Push Kit's messaging service (Huawei's HMS is not served on Maven Central):
// only the members the code calls. The host (the start, a test) plays HMS by calling onNewToken
// and onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    /** A new push token for this device. */
    public void onNewToken(String token) {
    }

    /** A push delivered to this device. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
