// Stand-in for Firebase's FirebaseMessagingService (its server can't be reached here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    /** Called by Firebase for each message received. */
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
