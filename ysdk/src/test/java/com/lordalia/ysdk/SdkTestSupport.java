/*
 * Resets the SDK's process-wide state between Robolectric tests and drives a launch the way a game
 * does. freshStart must come first in a test: it calls TestSupport.reset, clears SDKCore's static
 * flags, queue, plugin, parameter and observers, nulls the update singletons, empties
 * FileProvider's cache and the Launcher records, restarts StandInServer, and then builds a
 * GameActivity marked as on Wi-Fi. launch passes that activity to SDKCore.main and waits for the
 * listener's first result.
 */
package com.lordalia.ysdk;

import android.support.v4.content.FileProvider;

import com.lordalia.analysis.TestSupport;
import com.lordalia.stvgamesdk.plugin.Launcher;
import com.lordalia.ysdk.bridge.LaunchParameter;
import com.lordalia.ysdk.core.CheckUpdate;
import com.lordalia.ysdk.core.CheckUpdateDownloader;
import com.lordalia.ysdk.core.SDKCore;
import com.lordalia.ysdk.core.UpdateDownloader;
import com.lordalia.ysdk.core.UpdateHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** The SDK's singletons outlive a test: each test starts from a process that has loaded nothing. */
public final class SdkTestSupport {

    public static GameActivity freshStart() throws Exception {
        TestSupport.reset();
        // With hasComplete false, SDKCore behaves as if no launch has happened in this process.
        ReflectionHelpers.setStaticField(SDKCore.class, "hasComplete", false);
        ReflectionHelpers.setStaticField(SDKCore.class, "injectClassLoader", null);
        // A new empty queue replaces the old one, so Runnables left by an earlier test are
        // dropped.
        ReflectionHelpers.setStaticField(SDKCore.class, "queues", new LinkedList<Runnable>());
        SDKCore.pluginInterface = null;
        SDKCore.mParameter = null;
        SDKCore.tvOptRunnable = null;
        // Without this, observers registered in earlier tests would keep receiving events from the
        // shared observable.
        SDKCore.getEventObservable().deleteObservers();
        for (Class<?> singleton : new Class<?>[]{UpdateHelper.class, CheckUpdate.class, UpdateDownloader.class,
                CheckUpdateDownloader.class}) {
            // Each of these classes keeps its singleton in a static field named instance; nulling
            // it drops the object built by an earlier test.
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        forgetFileProviderRoots();
        Launcher.received.clear();
        Launcher.calls.clear();
        // An empty map gives the server no online-config entries; YSDKApplicationTest passes one
        // entry the same way.
        StandInServer.start(Collections.<String, String>emptyMap());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestSupport.onWifi(activity);
        return activity;
    }

    /** FileProvider keeps the files folder of the first app it served, and each test has its own. */
    public static void forgetFileProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** SDKCore.main as a game calls it; the launch results arrive in the list. */
    public static List<String> launch(GameActivity activity) throws InterruptedException {
        final List<String> results = new CopyOnWriteArrayList<>();
        // The listener adds its result to a thread-safe list, because the launch result may arrive
        // on another thread.
        SDKCore.main(new LaunchParameter(activity), new SDKCore.LaunchListener() {
            @Override
            public void onComplete() {
                results.add("onComplete");
            }

            @Override
            public void onFail() {
                results.add("onFail");
            }
        });
        // Returns as soon as the first result arrives; the list returned is the live one, so any
        // later onComplete or onFail still appears in it.
        TestSupport.awaitMain(() -> !results.isEmpty());
        return results;
    }
}
