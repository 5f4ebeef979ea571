// Stand-in for Firebase's FirebaseInstanceIdService (its server can't be reached here).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
    /** Called by Firebase when a new token is issued. */
    public void onTokenRefresh() {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
