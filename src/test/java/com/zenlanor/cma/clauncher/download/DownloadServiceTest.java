/*
 * Runs DownloadService under Robolectric against a local ThemeStore serving a random 300 KB apk,
 * reached through the proxy settings Host.startStore sets, and checks new, paused, resumed,
 * restarted and cancelled downloads. Each test waits on the recorded (state, progress) reports,
 * the download record preferences and the files in the store directory. tearDown stops the store,
 * so every test has to set mStore.
 */
package com.zenlanor.cma.clauncher.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.MD5;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.theme.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import themestore.ThemeStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String URL = "http://api.launcher.example/apk/CLauncher.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The service's download record, read directly by the completion and cancel checks.
     */
    private final SharedPreferences mPref = mContext.getSharedPreferences(
            Const.DOWNLOAD_RECORD_PREF, Context.MODE_PRIVATE);
    // each message's arg1 (state) and arg2 (progress)
    private final List<int[]> mMessages = new ArrayList<int[]>();
    private ThemeStore mStore;
    private File mApk;

    @Before
    public void setUp() throws Exception {
        mApk = folder.newFile("CLauncher.apk");
        // A fixed seed gives the same bytes on every run; at 50 KB/s the 300 KB take about 6
        // seconds, leaving time to pause or cancel midway.
        byte[] bytes = new byte[300 * 1024];
        new Random(7).nextBytes(bytes);
        Files.write(mApk.toPath(), bytes);
    }

    @After
    public void tearDown() {
        mStore.stop();
    }

    /**
     * Creates a service and attaches a main-looper handler through its binder, as the activity
     * does on bind; the handler keeps only notify-id messages, as state and progress pairs.
     */
    private ServiceController<DownloadService> service() {
        ServiceController<DownloadService> controller = Robolectric
                .buildService(DownloadService.class).create();
        ((DownloadService.LocalBinder) controller.get().onBind(null))
                .setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == Const.CLAUNCHER_NOTIFY_ID) {
                            mMessages.add(new int[] {msg.arg1, msg.arg2});
                        }
                    }
                });
        return controller;
    }

    /**
     * Every command carries the same url, the apk's length as size and the given md5; startCommand
     * is passed start id 1 on every call.
     */
    private void send(ServiceController<DownloadService> controller, int action, String md5) {
        Intent intent = new Intent(mContext, DownloadService.class).putExtra("action", action)
                .putExtra("url", URL).putExtra("size", (int) mApk.length()).putExtra("md5", md5);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Waits until any recorded report has the given state with at least the given progress, so
     * awaitState(1, 1) means bytes have arrived, not just that the task began.
     */
    private void awaitState(final int state, final int minProgress) throws Exception {
        Host.await(() -> {
            for (int[] message : mMessages) {
                if (message[0] == state && message[1] >= minProgress) {
                    return true;
                }
            }
            return false;
        });
    }

    private File storeFile(String name) {
        return Util.makeStoreFile(mContext, Const.DOWNLOAD_STORAGE_DIR, name);
    }

    /**
     * After state 6, the recorded apk path must be the store file named from the url and hold the
     * source bytes by MD5, and the record must show status 4 with the temp and cfg files gone.
     */
    private void assertCompleted() throws Exception {
        awaitState(6, 0);
        String path = DownloadUtil.getApkFilePath(mContext);
        assertEquals(storeFile(DownloadUtil.getFilenameFromUrl(URL)).getPath(), path);
        assertEquals(MD5.md5sum(mApk), MD5.md5sum(new File(path)));
        assertEquals(4, mPref.getInt(Const.DOWNLOAD_STATUS, 0));
        assertFalse(storeFile(DownloadUtil.getTempFileName(URL)).exists());
        assertFalse(storeFile(DownloadUtil.getCfgFileName(URL)).exists());
    }

    /**
     * Cancelling must clear the whole record, not just its status, and remove both partial files.
     */
    private void assertCancelled() throws Exception {
        awaitState(3, 0);
        assertTrue(mPref.getAll().isEmpty());
        assertFalse(storeFile(DownloadUtil.getTempFileName(URL)).exists());
        assertFalse(storeFile(DownloadUtil.getCfgFileName(URL)).exists());
    }

    // a throttled download paused once some progress is recorded
    private ServiceController<DownloadService> startAndPause() throws Exception {
        mStore = Host.startStore(mApk, 50);
        ServiceController<DownloadService> controller = service();
        send(controller, DownloadService.ACTION_NEW_TASK, MD5.md5sum(mApk));
        awaitState(1, 1);
        send(controller, DownloadService.ACTION_PAUSE_TASK, null);
        awaitState(2, 0);
        // recorded once every part has stopped
        Host.await(() -> mPref.getInt(Const.DOWNLOAD_STATUS, 0) == 2);
        // A paused task keeps both its temp and cfg files, which a resume or a later new task for
        // the same url goes on from.
        assertTrue(storeFile(DownloadUtil.getTempFileName(URL)).exists());
        assertTrue(storeFile(DownloadUtil.getCfgFileName(URL)).exists());
        return controller;
    }

    @Test
    public void newTaskDownloadsTheWholeFile() throws Exception {
        mStore = Host.startStore(mApk, 0);
        send(service(), DownloadService.ACTION_NEW_TASK, MD5.md5sum(mApk));
        assertCompleted();
    }

    @Test
    public void wrongMd5EndsCancelled() throws Exception {
        mStore = Host.startStore(mApk, 0);
        // A digest that differs from the served file's must end in the cancelled state with
        // everything removed, not in completion.
        send(service(), DownloadService.ACTION_NEW_TASK, "0123456789abcdef0123456789abcdef");
        assertCancelled();
    }

    @Test
    public void pauseThenResumeCompletesTheSameFile() throws Exception {
        ServiceController<DownloadService> controller = startAndPause();
        send(controller, DownloadService.ACTION_RESUME_TASK, null);
        assertCompleted();
    }

    @Test
    public void resumeRightAfterPauseStopsTheEarlierParts() throws Exception {
        mStore = Host.startStore(mApk, 50);
        ServiceController<DownloadService> controller = service();
        send(controller, DownloadService.ACTION_NEW_TASK, MD5.md5sum(mApk));
        awaitState(1, 1);
        send(controller, DownloadService.ACTION_PAUSE_TASK, null);
        send(controller, DownloadService.ACTION_RESUME_TASK, null);
        // Reads the private executor by reflection to watch how many download threads are still
        // active.
        Field field = DownloadService.class.getDeclaredField("mPoolExecutor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(controller.get());
        // the paused parts stop at their next read, and only the resumed ones finish the file
        Host.await(() -> pool.getActiveCount() <= 3);
        assertNotEquals(4, mPref.getInt(Const.DOWNLOAD_STATUS, 0));
        assertCompleted();
    }

    @Test
    public void newTaskForTheSameUrlGoesOnWhereItStopped() throws Exception {
        // A fresh service gets the new task while the paused one is left alone, so going on must
        // come from the record and files rather than in-memory state.
        startAndPause();
        // Cleared so that index 0 below is the new service's first report.
        mMessages.clear();
        send(service(), DownloadService.ACTION_NEW_TASK, MD5.md5sum(mApk));
        // the first report already counts the recorded parts
        assertEquals(1, mMessages.get(0)[0]);
        assertTrue(mMessages.get(0)[1] > 0);
        assertCompleted();
    }

    @Test
    public void cancelRemovesFilesAndRecord() throws Exception {
        mStore = Host.startStore(mApk, 50);
        ServiceController<DownloadService> controller = service();
        send(controller, DownloadService.ACTION_NEW_TASK, MD5.md5sum(mApk));
        // Progress of at least 10 makes the cancel hit a download that has already written data.
        awaitState(1, 10);
        send(controller, DownloadService.ACTION_CANCEL_TASK, null);
        assertCancelled();
    }
}
