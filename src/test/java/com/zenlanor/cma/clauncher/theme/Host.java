package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenlanor.cma.clauncher.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import themestore.ThemeStore;

/**
 * Plays Android's part around the app under Robolectric: runs the services that the app starts
 * (ThemeApiService's work as its worker thread would, and one DownloadService that the activity
 * also binds), and the main looper while work goes on in the background.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<DownloadService> download = Robolectric
            .buildService(DownloadService.class).create();
    private int mStartId;
    private final List<ActivityController<ThemePreviewActivity>> mActivities =
            new ArrayList<ActivityController<ThemePreviewActivity>>();

    public Host() {
        // Every bind to DownloadService gets the binder of this one instance, so the activity's
        // handler and the started commands meet in the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), download.get().onBind(null));
    }

    // ThemePreviewActivity, started and shown as Android would
    public ThemePreviewActivity startActivity() {
        // setup runs create, start and resume, so onCreate's startService and onStart's bind both
        // happen here.
        mActivities.add(Robolectric.buildActivity(ThemePreviewActivity.class).setup());
        return mActivities.get(mActivities.size() - 1).get();
    }

    // ends the activities, so that no receiver of theirs hears a later test's broadcasts
    public void finishActivities() {
        for (ActivityController<ThemePreviewActivity> activity : mActivities) {
            activity.pause().stop().destroy();
        }
    }

    // runs the services started so far, and those that they lead to
    public void runServices() {
        idle();
        Intent intent;
        // The queue is read again after each service, so services that one of them starts are run
        // too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ThemeApiService.class.getName().equals(intent.getComponent().getClassName())) {
                // Runs on the test thread, so the service's broadcasts are queued before the next
                // idle.
                Robolectric.buildService(ThemeApiService.class, intent).create().get()
                        .onHandleIntent(intent);
            } else {
                // Each start gets a new, increasing start id, as Android would give.
                download.withIntent(intent).startCommand(0, ++mStartId);
            }
            // Idling after each service delivers its broadcasts and handler messages before the
            // next intent runs.
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until done says so, for 20 seconds at the most
    public static void await(Callable<Boolean> done) throws Exception {
        // 20000 ms at most. The 10 ms sleeps give background threads time, and each idle delivers
        // what they posted.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    // the theme store stand-in, serving apk as type CLauncher, reached through the proxy settings
    public static ThemeStore startStore(File apk, int kbPerSecond) throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        ThemeStore store = new ThemeStore(0, new File("stubs/themestore/themes.properties"),
                Collections.singletonMap("CLauncher", apk), kbPerSecond);
        // These proxy properties are JVM-wide and stay set for later tests: http goes to the
        // store's port, and https to its TLS proxy using the store's socket factory.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(store.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(store.tlsProxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ThemeStore.tls().getSocketFactory());
        return store;
    }
}
