/*
 * Downloads one file in mThreadNum byte ranges at once, driven by intents whose "action" extra
 * starts, resumes, pauses or cancels the task. startDownload names the temp, config and
 * destination files from the URL and preallocates them. resumeDownload then runs one
 * DownloadRunnable per range on a thread pool; each sends an HTTP Range request, writes into its
 * own slice of the temp file and from time to time saves its completed byte count in the config
 * file. Every part, however it stops, reports to onComplete, and the last part of the current
 * batch either renames and MD5-checks the file or saves the paused state to shared preferences.
 * onUpdateUI sends progress both to a bound client, through the static Handler that LocalBinder
 * sets, and to the notification.
 */
package com.zenlanor.cma.clauncher.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.theme.R;
import com.zenlanor.cma.clauncher.theme.ThemePreviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

    public static final int ACTION_DEFAULT_TASK = 0;
    public static final int ACTION_NEW_TASK = 1;
    public static final int ACTION_RESUME_TASK = 2;
    public static final int ACTION_PAUSE_TASK = 3;
    public static final int ACTION_CANCEL_TASK = 4;
    /**
     * Number of byte ranges, and so of parallel connections, that each task is split into; the
     * config file holds one entry per range.
     */
    private static final int THREAD_COPIES = Const.DOWNLOADS_THREAD_NUM;
    private static final int BUFFER_SIZE = Const.BUFFER_SIZE;
    private static final int CONNECTION_TIMEOUT = Const.CONNECTION_TIMEOUT; // 30s
    /**
     * Size in bytes of one part's entry in the config file; initFiles and calRecordPos lay the
     * entries out back to back at this stride.
     */
    private static final int CFG_ENTRY_SIZE = Const.RECORD_ENTRY_SIZE; // bytes

    public static final String EVENT_DOWNLOAD_START = "download_start";
    public static final String EVENT_DOWNLOAD_PAUSE = "download_pause";
    public static final String EVENT_SPACE_INSUFFICIENT = "space_insufficient";
    public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Binding only gives the client a way to install the Handler that receives progress messages;
     * sHandler is static, so it serves every instance until onUnbind clears it.
     */
    public class LocalBinder extends Binder {
        public void setHandler(Handler handler) {
            sHandler = handler;
        }
    }

    private String mDownloadUrl;
    private int mFileSize;
    private String mFileMd5;
    private int mTaskId;
    private int mThreadNum;
    private File mTmpFile;
    private File mDstFile;
    private File mCfgFile;
    /**
     * Counts the parts of the current batch that have reached onComplete; it is reset at each new
     * batch and after the last part is handled.
     */
    private volatile int mCompleteNum;
    // counts the batches of parts that resumeDownload starts; parts of an older batch stop
    private volatile int mBatch;
    /**
     * Time of the last saved count, shared by all parts, so at most one part saves its count and
     * refreshes the UI per Const.UPDATE_UI_INTERVAL.
     */
    private volatile long mUpdateTime;
    /**
     * Task state as the code sets it: 0 before any task, 1 downloading, 2 paused, 3 from
     * cancelDownload, 4 after a verified completion, 5 after a part hits an IOException.
     */
    private volatile int  mState;
    private ExecutorService mPoolExecutor;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private SharedPreferences mPref;
    private static Handler sHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id is also the "what" of every Handler message, which lets the client
        // tell this task's messages apart.
        mTaskId = Const.CLAUNCHER_NOTIFY_ID;
        mThreadNum = THREAD_COPIES;
        // A cached pool creates threads as needed, so all mThreadNum parts of a batch run at the
        // same time instead of queueing.
        mPoolExecutor = Executors.newCachedThreadPool();
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // This is the same preferences file that DownloadUtil.recordDownload, getApkFilePath and
        // hasRecord use, so the status written here is what they read.
        mPref = getSharedPreferences(Const.DOWNLOAD_RECORD_PREF, MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the handler stops messages to a client that is no longer bound; running parts
        // go on downloading.
        sHandler = null;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Missing "action" means ACTION_DEFAULT_TASK, which only refreshes the UI and
            // notification.
            int action = intent.getIntExtra("action", ACTION_DEFAULT_TASK);
            switch (action) {
            case ACTION_DEFAULT_TASK:
                onUpdateUI();
                break;
            case ACTION_NEW_TASK:
                mDownloadUrl = intent.getStringExtra("url");
                mFileSize = intent.getIntExtra("size", 0);
                mFileMd5 = intent.getStringExtra("md5");
                startDownload();
                break;
            case ACTION_RESUME_TASK:
                resumeDownload();
                break;
            case ACTION_PAUSE_TASK:
                pauseDownload();
                break;
            case ACTION_CANCEL_TASK:
                cancelDownload();
                break;
            default:
                break;
            }
        }
        // Not sticky, so a killed service is not restarted; the per-part counts left in the config
        // file let a later new task with the same URL continue.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mPoolExecutor != null) {
            // shutdown stops new parts from starting but does not interrupt parts that are already
            // reading.
            mPoolExecutor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Sums the counts saved in the config file, so the figure can lag the bytes actually written.
     * The long cast keeps downloadSize * 100 from overflowing for files over about 21 MB. Example:
     * 250 of 1000 bytes gives 25.
     */
    private int getDownloadProgress() {
        int downloadSize = 0;
        if (mFileSize != 0) {
            List<Integer> compLenList = getCompLenList();
            for (Integer compLen : compLenList) {
                downloadSize += compLen;
            }
            return (int) ((long) downloadSize * 100 / mFileSize);
        } else {
            return 0;
        }
    }

    /**
     * Shares the service lock with onUpdateUI and onComplete, so the state cannot change while the
     * last part is deciding between finishing and pausing.
     */
    private synchronized void setDownloadState(int state) {
        mState = state;
    }

    /**
     * Temp and config files left from the same URL are kept, so the new task continues from the
     * saved counts; both are recreated at zero only when either one is missing.
     */
    private void startDownload() {
        createFiles();
        if (!mTmpFile.exists() || !mCfgFile.exists()) {
            initFiles();
        }
        MobclickAgent.onEvent(this, EVENT_DOWNLOAD_START);
        resumeDownload();
    }

    /**
     * Relies on startDownload having set the URL, size and files in this instance. The free-space
     * check asks for the whole file size even when part of the file is already downloaded.
     */
    private void resumeDownload() {
        if (!Util.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.tip_newtwork_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        String parentDir = mDstFile.getParent();
        if (!DownloadUtil.checkDiskSpace(parentDir, mFileSize)) {
            Toast.makeText(this, R.string.tip_space_insufficient,
                    Toast.LENGTH_LONG).show();
            MobclickAgent.onEvent(this, EVENT_SPACE_INSUFFICIENT);
            return;
        }
        // state 1: downloading
        if (mState != 1) {
            // onComplete counts finished parts against mThreadNum, so the counter must restart
            // with each batch, and parts of an earlier batch still reading must neither go on
            // nor be counted.
            synchronized (this) {
                mBatch++;
                mCompleteNum = 0;
            }
            // The state goes to 1 before any part starts, because each part's read loop runs only
            // while the state is 1.
            setDownloadState(1);
            onUpdateUI();

            // Parts are built after mBatch is incremented, because each part captures mBatch when
            // it is constructed; a repeated resume while the state is 1 starts nothing.
            List<DownloadRunnable> downloadRunnableList = initRunnables();
            for (DownloadRunnable downloadRunnable : downloadRunnableList) {
                mPoolExecutor.execute(downloadRunnable);
            }
        }
    }

    /**
     * Only changes the state. Each part leaves its loop before its next read, and the last part to
     * reach onComplete saves the paused state and refreshes the UI.
     */
    private void pauseDownload() {
        setDownloadState(2);
    }

    /**
     * Prefs are cleared and the notification removed first, since state 3 falls to stopForeground.
     * Running parts stop at their next check and onComplete ignores state 3, so nothing saves the
     * task again.
     */
    private void cancelDownload() {
        setDownloadState(3);
        removePrefs();
        onUpdateUI();

        if (mTmpFile != null && mTmpFile.exists()) {
            mTmpFile.delete();
        }
        if (mCfgFile != null && mCfgFile.exists()) {
            mCfgFile.delete();
        }
    }

    private void createFiles() {
        // All three names come from the URL's last path segment, so different URLs that end in the
        // same file name share these files.
        String tmpFilename = DownloadUtil.getTempFileName(mDownloadUrl);
        mTmpFile = Util.makeStoreFile(this, Const.DOWNLOAD_STORAGE_DIR, tmpFilename);

        String cfgFilename = DownloadUtil.getCfgFileName(mDownloadUrl);
        mCfgFile = Util.makeStoreFile(this, Const.DOWNLOAD_STORAGE_DIR, cfgFilename);

        String dstFilename = DownloadUtil.getFilenameFromUrl(mDownloadUrl);
        mDstFile = Util.makeStoreFile(this, Const.DOWNLOAD_STORAGE_DIR, dstFilename);
    }

    /**
     * Sizes the temp file to the full download so each part can seek straight to its own offset,
     * and fills the config file with zeroed entries written back to back. Returns false on any
     * IOException, leaving whatever was already created.
     */
    private boolean initFiles() {
        RandomAccessFile rTmpFile = null;
        RandomAccessFile rCfgFile = null;
        boolean ret = false;
        try {
            mTmpFile.createNewFile();
            // In "rwd" mode each write of file content reaches the device before the call returns.
            rTmpFile = new RandomAccessFile(mTmpFile, "rwd");
            rTmpFile.setLength(mFileSize);

            mCfgFile.createNewFile();
            rCfgFile = new RandomAccessFile(mCfgFile, "rwd");
            rCfgFile.setLength(mThreadNum * CFG_ENTRY_SIZE);

            for (int i = 0; i < mThreadNum; i++) {
                // Const.RECORD_ENTRY_NUM ints per entry, all starting at zero completed bytes.
                for (int j = 0; j < Const.RECORD_ENTRY_NUM; j++) {
                    rCfgFile.writeInt(0);
                }
            }
            ret = true;
        } catch (IOException e) {
        } finally {
            try {
                if (rTmpFile != null) {
                    rTmpFile.close();
                }
                if (rCfgFile != null) {
                    rCfgFile.close();
                }
            } catch (IOException e) {
            }
        }

        return ret;
    }

    private List<DownloadRunnable> initRunnables() {
        List<DownloadRunnable> list = new ArrayList<DownloadRunnable>(mThreadNum);

        List<Integer> compLenList = getCompLenList();
        // Ranges are inclusive. Example: 1000 bytes over 3 parts gives a range of 333 and parts
        // 0-332, 333-665 and 666 to the end, so the remainder goes to the last part.
        int range = mFileSize / mThreadNum;
        for (int i = 0; i < mThreadNum; i++) {
            int start = i * range;
            // the last part has no end, it runs to the end of the file
            int end = (i + 1 < mThreadNum) ? (i + 1) * range - 1 : 0;
            // The saved count moves each part's request and write position past the bytes it has
            // already stored.
            int compLen = compLenList.get(i);
            list.add(i, new DownloadRunnable(i, start, end, compLen));
        }

        return list;
    }

    /**
     * Reads the completed-length int of each entry. If the config file is missing or reading
     * fails, zeros are added instead, so progress and resume start from nothing.
     */
    private List<Integer> getCompLenList() {
        List<Integer> compLenList = new ArrayList<Integer>(mThreadNum);
        boolean flag = false;
        if (mCfgFile != null && mCfgFile.exists()) {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(mCfgFile, "r");
                for (int i = 0; i < mThreadNum; i++) {
                    randomAccessFile.seek(calRecordPos(i));
                    compLenList.add(i, randomAccessFile.readInt());
                }

                randomAccessFile.close();
                flag = true;
            } catch (IOException e) {
            }
        }

        if (!flag) {
            for (int i = 0; i < mThreadNum; i++) {
                compLenList.add(i, 0);
            }
        }

        return compLenList;
    }

    /**
     * Synchronized because both the worker threads and onStartCommand call it. In any other state
     * it sends progress 0 without reading the config file.
     */
    private synchronized void onUpdateUI() {
        int progress = 0;
        // 1: downloading, 2: paused, 5: stopped
        if (mState == 1
                || mState == 2
                || mState == 5) {
            progress = getDownloadProgress();
        }
        sendUpdateUIMessage(progress);
        updateNotification(progress);
    }

    private synchronized void onComplete(int batch) {
        // Only the last of the mThreadNum parts of the current batch to finish runs the completion
        // step, whatever the reason each part stopped.
        if (batch != mBatch || ++mCompleteNum < mThreadNum) {
            return;
        }
        mCompleteNum = 0;
        // A state of 1 here means nothing paused, cancelled or recorded an IOException, so the
        // temp file is taken as complete and checked against the MD5.
        if (mState == 1) {
            // Any earlier destination file is deleted first so that the rename can take its name.
            if (mDstFile != null && mDstFile.exists()) {
                mDstFile.delete();
            }
            boolean renamed = mTmpFile.renameTo(mDstFile);

            // A failed rename or an MD5 mismatch is handled as a cancel, which clears the prefs
            // and deletes whichever temp and config files remain.
            if (renamed && DownloadUtil.checkMd5(mDstFile, mFileMd5)) {
                setDownloadState(4);
                recordToPrefs();
                onUpdateUI();
                if (sHandler != null) {
                    sHandler.sendMessage(sHandler.obtainMessage(mTaskId,
                            6, 0));
                }
                MobclickAgent.onEvent(this, EVENT_DOWNLOAD_COMPLETE);
                // The config file is only needed for resuming, so it is deleted once the file is
                // verified.
                if (mCfgFile != null && mCfgFile.exists()) {
                    mCfgFile.delete();
                }
            } else {
                cancelDownload();
            }
        } else if (mState == 2 || mState == 5) {
            // For a paused or stopped task, the state and file paths are saved so that
            // DownloadUtil.hasRecord can later report a task that can be resumed.
            MobclickAgent.onEvent(this, EVENT_DOWNLOAD_PAUSE);
            recordToPrefs();
            onUpdateUI();
        }
    }

    /**
     * Byte offset of part i's completed-length int: entries are CFG_ENTRY_SIZE apart, and the
     * count is the third int of an entry, after two others.
     */
    private int calRecordPos(int i) {
        return i * CFG_ENTRY_SIZE + 2 * Const.BYTES_PER_INTEGER;
    }

    /**
     * The message's what is the task id, arg1 is the state and arg2 is the percentage.
     */
    private void sendUpdateUIMessage(int progress) {
        if (sHandler != null) {
            sHandler.sendMessage(sHandler.obtainMessage(mTaskId, mState, progress));
        }
    }

    /**
     * Case 0 only prepares the builder with a tap action that opens ThemePreviewActivity and posts
     * nothing. State 1 reposts through startForeground on each update. States 2 and 5 post a
     * paused title while the builder keeps its last progress bar and text. Every other state
     * removes the notification.
     */
    @SuppressWarnings("deprecation")
    private void updateNotification(int progress) {
        switch (mState) {
        case 0:
            Intent nIntent = new Intent(this, ThemePreviewActivity.class);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_home)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_pending_content))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);
            break;
        case 1:
            mBuilder.setProgress(100, progress, false)
                    .setContentTitle("CLauncher Download")
                    .setContentText("Download in progress " + progress + "%");
            startForeground(mTaskId, mBuilder.build());
            break;
        case 2:
        case 5:
            mBuilder.setContentTitle("Download paused");
            mNotificationManager.notify(mTaskId, mBuilder.build());
            break;
        default:
            stopForeground(true);
            break;
        }
    }

    /**
     * Downloads one range: start and end bound it, and compLen counts the bytes already done and
     * grows as the part writes.
     */
    private class DownloadRunnable implements Runnable {
        private final int index;
        private final int start;
        private final int end;
        private int compLen;
        /**
         * Captured when the part is built, which resumeDownload does right after incrementing
         * mBatch.
         */
        private final int batch = mBatch;

        public DownloadRunnable(int index, int start, int end, int compLen) {
            this.index = index;
            this.start = start;
            this.end = end;
            this.compLen = compLen;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessTmp = null;
            RandomAccessFile randomAccessCfg = null;
            InputStream ins = null;
            try {
                URL url = new URL(mDownloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(CONNECTION_TIMEOUT);
                connection.setRequestMethod("GET");
                // An end of 0 marks the last part, whose request is open-ended, for example
                // bytes=666-.
                String endPos = (end > 0) ? Integer.toString(end) : "";
                // Example: part 1 of the 1000-byte case with 50 bytes done asks for bytes=383-665.
                String ranges = "bytes=" + (start + compLen) + "-" + endPos;
                connection.setRequestProperty("Range", ranges);
                ins = connection.getInputStream();

                randomAccessCfg = new RandomAccessFile(mCfgFile, "rwd");
                randomAccessTmp = new RandomAccessFile(mTmpFile, "rwd");
                // Writing resumes at the same absolute offset that the request asked for.
                randomAccessTmp.seek(start + compLen);
                int length;
                int pos = calRecordPos(index);
                byte[] buffer = new byte[BUFFER_SIZE];
                // Both checks run before each read, so a pause, a cancel, a failure in another
                // part or a newer batch stops this part within one buffer.
                while (mState == 1 && batch == mBatch
                        && (length = ins.read(buffer)) != -1) {
                    randomAccessTmp.write(buffer, 0, length);
                    compLen += length;
                    // The count is saved only when the shared interval has passed, not when the
                    // loop ends, so on resume any bytes written since the last save are fetched
                    // and written again at the same offsets.
                    if (System.currentTimeMillis() - mUpdateTime > Const.UPDATE_UI_INTERVAL) {
                        randomAccessCfg.seek(pos);
                        randomAccessCfg.writeInt(compLen);
                        onUpdateUI();
                        mUpdateTime = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                // An IOException stops the whole task, because the other parts see state 5 at
                // their next check.
                setDownloadState(5);
            } finally {
                // Called on every exit path so that onComplete can count every part of the batch.
                onComplete(batch);
                try {
                    if (ins != null) {
                        ins.close();
                    }
                    if (randomAccessTmp != null) {
                        randomAccessTmp.close();
                    }
                    if (randomAccessCfg != null) {
                        randomAccessCfg.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * commit writes synchronously; these are the keys that DownloadUtil.hasRecord and
     * getApkFilePath read.
     */
    private void recordToPrefs() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(Const.DOWNLOAD_STATUS, mState);
        editor.putString(Const.DOWNLOAD_TMP_FILE, mTmpFile.getPath());
        editor.putString(Const.DOWNLOAD_CFG_FILE, mCfgFile.getPath());
        editor.putString(Const.DOWNLOAD_DST_FILE, mDstFile.getPath());
        editor.commit();
    }

    /**
     * Clears every key in the download record file, including keys written by
     * DownloadUtil.recordDownload.
     */
    private void removePrefs() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.clear();
        editor.commit();
    }
}
