/*
 * Tracks the Firebase instance-ID token that addresses this device for pushes, caching it on each
 * refresh.
 */
package com.telviro.hypercube;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationTokenListener extends FirebaseInstanceIdService {

    public static String NotificationToken;

    @Override
    public void onTokenRefresh() {
        NotificationToken = FirebaseInstanceId.getInstance().getToken();
        Utils.Debug("Refreshed notif token: " + NotificationToken);
    }

    /**
     * Reads the token afresh on each call instead of using the cached field.
     */
    public static String TryGetNotificationToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
