// Stand-in for Firebase's RemoteMessage (its server can't be reached here): a message's data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data)
    {
        this.data = data;
    }

    public Map<String, String> getData()
    {
        return data;
    }
}
