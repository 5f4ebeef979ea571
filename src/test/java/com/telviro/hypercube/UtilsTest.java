/*
 * Checks each Utils call that Unity makes against Robolectric's shadows. It covers fragment
 * attachment and start-up logging, debug switching, language, push token, permission checks and
 * requests, sharing, MAC address and advertiser ID. Replies meant for Unity are read from the log
 * under the UnityPlayer tag, where UnitySendMessage writes them as gameObject.method(message).
 */
package com.telviro.hypercube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

public class UtilsTest extends PluginTest
{
    @Test
    public void startAttachesTheFragmentToTheUnityActivity()
    {
        assertSame(utils, activity.getFragmentManager().findFragmentByTag("Utils"));
        assertSame(activity, utils.getActivity());
        // Logs were cleared before start, so the first line under Hypercube_AN is the start-up
        // message.
        assertEquals("Initialization Complete", ShadowLog.getLogsForTag("Hypercube_AN").get(0).msg);
    }

    @Test
    public void debugLogsOnlyWhileDebugIsOn()
    {
        Utils.Debug("on");
        // start(false) turns debug logging off, so "off" is not logged and "on" stays the last
        // line.
        Utils.start(false);
        Utils.Debug("off");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Hypercube_AN");
        assertEquals("on", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void languageFollowsTheDefaultLocale()
    {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("fr", utils.GetLanguageCode());
            assertEquals(Locale.FRANCE.getDisplayLanguage(), utils.GetLanguageName());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void tokenIsFirebasesAndTheRefreshCachesIt()
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, utils.GetNotificationToken());
        Robolectric.setupService(NotificationTokenListener.class).onTokenRefresh();
        // The refresh stores the current token in the static NotificationToken field.
        // FirebaseInstanceId returns the same in-memory token each time, so both reads match.
        assertEquals(token, NotificationTokenListener.NotificationToken);
    }

    @Test
    public void checkPermissionIsTrueOnlyWhenGranted()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(utils.CheckPermission(Manifest.permission.CAMERA));
        assertFalse(utils.CheckPermission(Manifest.permission.RECORD_AUDIO));
        // An empty permission name counts as not granted.
        assertFalse(utils.CheckPermission(""));
    }

    @Test
    public void permissionResultsReachUnityOnce() throws Exception
    {
        utils.AskForPermission(new String[]{"perm", "other"}, 7, "GO", "OnPerm");
        ShadowActivity shadow = shadowOf(activity);
        // AskForPermission shows up as an activity started for result. The answer below carries
        // the extras Android uses to return permission names and results, and receiveResult
        // delivers it back through the activity.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{"perm", "other"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, -1});
        shadow.receiveResult(request, Activity.RESULT_OK, answer);
        // A second result for the same request code 7 must not produce a second message to Unity.
        utils.onRequestPermissionsResult(7, new String[]{"perm"}, new int[]{0});

        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
        assertEquals(1, sent.size());
        String msg = sent.get(0).msg;
        assertTrue(msg.startsWith("GO.OnPerm("));
        JSONObject json = new JSONObject(msg.substring("GO.OnPerm(".length(), msg.length() - 1));
        assertEquals(2, json.length());
        assertEquals("0", json.getString("perm"));
        // Results are keyed by permission name and sent as strings, with 0 for granted and -1 for
        // denied.
        assertEquals("-1", json.getString("other"));
    }

    @Test
    public void permissionResultsOfOtherRequestsOrEmptyAsksSendNothing()
    {
        utils.AskForPermission(new String[]{"perm"}, 7, "GO", "OnPerm");
        // Request code 8 matches no pending ask, so nothing is sent.
        utils.onRequestPermissionsResult(8, new String[]{"perm"}, new int[]{0});
        // Pops the request made for code 7, so the check below sees only what the empty ask
        // started.
        shadowOf(activity).getNextStartedActivityForResult();
        utils.AskForPermission(new String[0], 9, "GO", "OnPerm");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void shareOffersTextAndImageThroughTheFileProvider() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // With both text and image, the bytes are written to images/image.png in the cache dir.
        // They are offered as a content URI under the app's FileProvider authority.
        utils.Share("Share", "hello", png.toByteArray(), "hypercube");

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.telviro.hypercube.fileprovider/images/image.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] saved = Files.readAllBytes(new File(activity.getCacheDir(), "images/image.png").toPath());
        // Only the first 8 bytes, the PNG signature, are compared, which shows that a PNG file was
        // written.
        assertArrayEquals(Arrays.copyOf(png.toByteArray(), 8), Arrays.copyOf(saved, 8));

        utils.Share("Share", "just text", null, "hypercube");
        send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("just text", send.getStringExtra(Intent.EXTRA_TEXT));

        // With neither text nor image, no activity is started.
        utils.Share("Share", null, null, "hypercube");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Intent sharedIntent()
    {
        // Share wraps its ACTION_SEND intent in a chooser, and this pops that chooser and returns
        // the intent inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void macAddressIsWhatWifiReports()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("12:34:56:78:9a:bc", utils.GetMacAdress());
    }

    @Test
    public void advertiserIdIsReadOffTheMainThreadOnly() throws Exception
    {
        // On a worker thread the call returns the same ID that AdvertisingIdClient reads on
        // another worker, since that ID is kept in the app's preferences.
        String id = Executors.newSingleThreadExecutor().submit(() -> utils.GetAdvertiserID()).get();
        assertEquals(Executors.newSingleThreadExecutor().submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()).get(), id);
        assertNotNull(id);
        // Called from the test thread, which runs the main looper, it returns null, because
        // AdvertisingIdClient refuses to run on the main thread.
        assertNull(utils.GetAdvertiserID());
    }
}
