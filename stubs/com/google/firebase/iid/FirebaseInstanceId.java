// Stand-in for Firebase's instance ID (its server can't be reached here): issues one token per
// run, made locally and kept in memory, and returns it after.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public synchronized String getToken()
    {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
