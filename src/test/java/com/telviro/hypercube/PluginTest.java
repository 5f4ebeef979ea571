/*
 * Base for the plug-in's Robolectric tests. Before each test it resets shared static state, builds
 * the Unity player activity and starts Utils with debug logging on. It then hands the activity and
 * the Utils instance to subclasses through protected fields, and appOnTop lets a test make the app
 * look foregrounded.
 */
package com.telviro.hypercube;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the plug-in as Unity does: the player activity, then Utils.start(true). */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest
{
    protected UnityPlayerActivity activity;
    protected Utils utils;

    @Before
    public void startPlugin()
    {
        // Utils.instance is static, so clearing it keeps one test's instance from carrying into
        // the next.
        Utils.instance = null;
        // Cleared so that log checks see only lines from this test's start-up onward.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Utils.start(true);
        // Runs whatever start posted to the main looper before Utils.instance is read.
        shadowOf(Looper.getMainLooper()).idle();
        utils = Utils.instance;
    }

    /** Puts this app's task on top, as Android reports it to getRunningTasks. */
    protected void appOnTop(Context context)
    {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, UnityPlayerActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
