/*
 * Bridges Unity and Android through a headless fragment attached to the Unity activity. It answers
 * calls for locale, push token, permissions, sharing, device ids and local notifications, and logs
 * through the Debug gate. start must run first: it sets the static instance and commits the
 * fragment, and the activity and context fields are filled only in onCreate, which runs after that
 * commit. Permission requests keep the reply target in fields until onRequestPermissionsResult
 * sends a JSON map back through UnitySendMessage and clears them. Local notifications are alarms
 * whose broadcast reaches LocalNotificationsReceiver, keyed by notification id.
 */
package com.telviro.hypercube;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Utils extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Set by start and then kept. Debug also reads it to tell whether start has run.
     */
    public static Utils instance = null;
    private static final String DEBUG_TAG = "Hypercube_AN";


    private static boolean _debugEnabled = false;
    /**
     * Only the most recent request key is remembered, so a result for an older pending request is
     * ignored.
     */
    private static int _reqCode;

    private Activity _unityActivity;
    private Context _appContext;

    /**
     * These name the Unity object and method that receive the permission result. They are cleared
     * after one delivery or after a failed request.
     */
    private String _unityCallbackGO;
    private String _unityCallbackFnc;

    /**
     * A repeat call adds no second fragment and only updates the debug flag.
     */
    public static void start(boolean enableDebug)
    {
        if (instance == null)
        {
            instance = new Utils();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "Utils").commit();
            _debugEnabled = enableDebug;
        }
        else
            _debugEnabled = enableDebug;

        if (enableDebug)
            android.util.Log.i(DEBUG_TAG,"Initialization Complete");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the fragment and its fields survive configuration changes of the host
        // activity.
        setRetainInstance(true);

        _unityActivity = getActivity();
        _appContext = _unityActivity.getApplicationContext();
    }


    /**
     * Before start runs, instance is null and every message is logged. After that, messages are
     * logged only when debug is enabled.
     */
    public static void Debug(String debugMessage){
        if(instance !=null && !_debugEnabled)
            return;

        android.util.Log.i(DEBUG_TAG,debugMessage);
    }

    public String GetLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    public String GetLanguageName()
    {
        return Locale.getDefault().getDisplayLanguage();
    }

    public String GetNotificationToken()
    {
        String notifToken = NotificationTokenListener.TryGetNotificationToken();
        Utils.Debug("Notif token : " + notifToken);
        return notifToken;
    }

    /**
     * A null or empty name returns false without asking the system.
     */
    public boolean CheckPermission(String request)
    {
        boolean allowed = false;
        
        if (request != null && !request.isEmpty())
        {
            Utils.Debug("checking if permission : " + request + " is allowed");
            allowed = (ContextCompat.checkSelfPermission(getActivity(), request) == PackageManager.PERMISSION_GRANTED);
        }
        else 
            Utils.Debug("Permission string is null or empty");
        
        return allowed;
    }

    public void AskForPermission(String[] request, int reqKey, String unityCallbackGO, String unityCallbackFnc)
    {
        // The callback target is stored before the check. It is cleared again if the request array
        // is null or empty, and in that case Unity gets no reply.
        _unityCallbackFnc = unityCallbackFnc;
        _unityCallbackGO = unityCallbackGO;

        if (request != null && request.length > 0)
        {
            _reqCode = reqKey;
            requestPermissions(request, reqKey);
        }
        else 
        {
            Utils.Debug("Failed asking for permissions");
            _unityCallbackFnc = null;
            _unityCallbackGO = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestKey,@NonNull  String[] permissions,@NonNull int[] grantResults)
    {
        // A result whose code differs from the last request is only logged.
        if (requestKey == _reqCode)
        {
            Utils.Debug("Received callback for permission requests");
            // Each permission maps to its grant code as text. PERMISSION_GRANTED is 0 and
            // PERMISSION_DENIED is -1, so a granted camera request yields
            // {"android.permission.CAMERA":"0"}.
            Map<String, String> dictionary = new HashMap<String, String>(permissions.length);
            for (int i = 0; i < permissions.length; ++i)
            {
                dictionary.put(permissions[i], String.valueOf(grantResults[i]));
            }

            JSONObject json = new JSONObject(dictionary);


            if (_unityCallbackGO != null && _unityCallbackFnc != null)
            {
                Utils.Debug("Sending back to unity :: " + json.toString());
                UnityPlayer.UnitySendMessage(_unityCallbackGO, _unityCallbackFnc, json.toString());
                // Because the target is cleared, a later result for the same key is logged instead
                // of sent.
                _unityCallbackFnc = null;
                _unityCallbackGO = null;
            }
            else
                Utils.Debug("Unity callback params are null");
        }
        else
            Utils.Debug("Received callback for permission requests with unvalid reqKey : " + requestKey);
    }

    public void Share(String dialogTitle, String sharedText, byte[] sharedImage, String gameID)
    {
        // Only the case where both are null is refused. An empty text with no image passes and
        // opens the chooser with no content.
        if (sharedText == null && sharedImage == null)
        {
            Utils.Debug("Cancel share : shared text / data are null");
            return;
        }

        Utils.Debug("Called social share");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if (sharedImage != null)
        {
            try {
                // The bytes are decoded and written out again as PNG to cache/images/image.png,
                // the same path on every share.
                Bitmap img = BitmapFactory.decodeByteArray(sharedImage, 0, sharedImage.length);
                File cachePath = new File(_unityActivity.getCacheDir(), "images");
                cachePath.mkdirs(); // don't forget to make the directory
                try (FileOutputStream stream = new FileOutputStream(cachePath + "/image.png")) { // overwrites this image every time
                    img.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            }
            catch (Exception e) {
                Utils.Debug("Exception on image creation");
                System.err.println(e.toString());
                // Any failure while decoding or writing returns before the chooser opens, so
                // nothing is shared.
                return;
            }

            File imagePath = new File(_unityActivity.getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            // The authority must match a provider declared in the manifest. With gameID
            // "hypercube" it is "com.telviro.hypercube.fileprovider". getUriForFile throws if no
            // provider matches.
            Uri contentUri = FileProvider.getUriForFile(_unityActivity, "com.telviro." + gameID + ".fileprovider", newFile);


            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, _unityActivity.getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            if (sharedText != null && !sharedText.isEmpty())
            {
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                shareIntent.setType("image/*");
            }
        }
        else if (sharedText != null && !sharedText.isEmpty())
        {
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            shareIntent.setType("text/plain");
        }
        // This uses the fragment's startActivity, so the fragment must be attached.
        startActivity(Intent.createChooser(shareIntent, dialogTitle));
        Utils.Debug("Share success");
    }

    public String GetMacAdress()
    {
    	// Stays null when there is no Wi-Fi service or no connection info.
    	String macAdress = null;

        WifiManager manager = (WifiManager) _unityActivity.getSystemService(Context.WIFI_SERVICE);

        if(manager != null)
        {
            WifiInfo wInfo = manager.getConnectionInfo();

            if(wInfo != null)
            	macAdress = wInfo.getMacAddress();
        }

        return macAdress;
    }

    public String GetAdvertiserID()
    {
        AdvertisingIdClient.Info adInfo = null;

        try
        {
            // Any exception from the lookup is caught, and null is returned.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_unityActivity);
        }
        catch (Exception e)
        {
            if (_debugEnabled)
            {
                Utils.Debug("Failed to get AdvertiserID");
                Utils.Debug(e.toString());
            }
        }

        return (adInfo != null) ? adInfo.getId() : null;
    }

    public void ScheduleNotification(int id, String title, String body, int delayInSeconds, String bgColorHex, int priority, boolean vibrate, boolean ring, boolean wakeUpPhone, boolean notifyOnAppForeground)
    {
        Utils.Debug("Start scheduling Local Notification : " + id);

        // RTC_WAKEUP wakes the device when the alarm fires, while RTC waits until the device is
        // awake.
        int alarmType = wakeUpPhone ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

        if (_unityActivity == null)
            Utils.Debug("Failed getting activity");
        else
        {
            Utils.Debug("package name in utils : " + _unityActivity.getPackageName());

            // getIdentifier returns 0 when no drawable named notif_icon exists, and then the app's
            // own icon stands in.
            int iconID = getResources().getIdentifier("notif_icon", "drawable", _unityActivity.getPackageName());
            if (iconID == 0)
                iconID = _unityActivity.getApplicationInfo().icon;

            Utils.Debug("icon id in utils : " + iconID);

            // The extra keys must match the ones LocalNotificationsReceiver reads.
            Intent notificationIntent = new Intent(_appContext, LocalNotificationsReceiver.class);
            notificationIntent.putExtra("id", id);

            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("body", body);
            notificationIntent.putExtra("color", bgColorHex);
            notificationIntent.putExtra("priority", priority);

            notificationIntent.putExtra("vibrate", vibrate);
            notificationIntent.putExtra("ring", ring);
            notificationIntent.putExtra("notifyForeground", notifyOnAppForeground);

            notificationIntent.putExtra("iconId", iconID);

            Calendar triggerDate = Calendar.getInstance();
            // The trigger time is now plus the delay, so 3600 fires an hour from now. Zero or a
            // negative delay gives a past time, which AlarmManager fires at once.
            triggerDate.add(Calendar.SECOND, delayInSeconds);


            AlarmManager am = (AlarmManager) _unityActivity.getSystemService(Context.ALARM_SERVICE);
            // id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // PendingIntent for that id. Scheduling the same id again therefore replaces its
            // content and its alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_appContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(alarmType, triggerDate.getTimeInMillis(), pendingIntent);

            Utils.Debug("Finished scheduling Local Notification : " + id);
        }
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one by receiver and request code; extras
     * play no part in the match. Only the pending alarm is cancelled, and a notification already
     * shown stays.
     */
    public void CancelLocalNotification(int id)
    {
        Utils.Debug("Cancelling Local Notification : " + id);
        Intent notificationIntent = new Intent(_appContext, LocalNotificationsReceiver.class);
        AlarmManager am = (AlarmManager) _unityActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_appContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }
}
