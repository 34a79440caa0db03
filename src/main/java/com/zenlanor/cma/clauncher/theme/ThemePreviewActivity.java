/*
 * Shows a theme's preview pages in a ViewPager, one per preview image from the assets plus a final
 * details page, and drives a bottom button that pauses a running download, applies the theme,
 * installs a downloaded launcher apk or asks to download one. A detail broadcast refreshes the
 * details page, and a version-check broadcast with valid url, size and md5 starts a new
 * DownloadService task. DownloadService is bound from onStart to onStop and reports its state
 * through mHandler, which updates the progress bar, the resume and delete buttons and
 * mDownloadState. Every download command is sent as a start intent with an "action" extra.
 */
package com.zenlanor.cma.clauncher.theme;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.component.CustomAlertDialog;
import com.zenlanor.cma.clauncher.download.DownloadService;
import com.zenlanor.cma.clauncher.download.DownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主题预览：每张预览图一页，最后一页是主题详情；底部按钮应用主题，或下载安装CLauncher
 */
public class ThemePreviewActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * One Bundle per page; the last entry is always the details page, which the receiver replaces
     * in place, so image pages have to stay before it.
     */
    private List<Bundle> mPages = new ArrayList<Bundle>();
    private ViewPager mViewPager;
    private PreviewPagerAdapter mPagerAdapter;
    private Button mLaunchBtn;
    private ProgressBar mProgressBar;
    private View mResumeBtn;
    private View mDeleteBtn;
    // the state DownloadService reported last, 1: downloading
    private int mDownloadState;

    /**
     * Created on the main thread, so the service's reports reach the views there; only messages
     * whose what is the notify id are handled, with arg1 the state and arg2 the progress.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Const.CLAUNCHER_NOTIFY_ID) {
                onDownloadState(msg.arg1, msg.arg2);
            }
        }
    };

    /**
     * On each bind, hands DownloadService the handler first and then sends the default-task
     * action, so reports produced by that action already have a handler to go to.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((DownloadService.LocalBinder) service).setHandler(mHandler);
            startDownloadService(DownloadService.ACTION_DEFAULT_TASK);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Handles both actions registered in onCreate: a detail broadcast stores its model through
     * Util and rebuilds the last page from the stored values, a detail broadcast without a model
     * is ignored, and anything else is treated as a version-check result.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.ACTION_THEME_DETAIL_CALLBACK.equals(intent.getAction())) {
                ThemeModel model = (ThemeModel) intent.getSerializableExtra("model");
                if (model != null) {
                    Util.updateProperties(ThemePreviewActivity.this, model);
                    // The adapter's getItemPosition makes this notify recreate the page fragments.
                    mPages.set(mPages.size() - 1, Util.getThemeDetail(ThemePreviewActivity.this));
                    mPagerAdapter.notifyDataSetChanged();
                }
            } else {
                onCheckVersion(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_preview_activity);

        // When the name array is null only the details page is shown; each image page stores its
        // type and its path under the preview assets directory.
        String[] images = Util.getAssetsImageArray(this);
        if (images != null) {
            for (String name : images) {
                Bundle page = new Bundle();
                page.putString("type", "image");
                page.putString("path", Const.ASSETS_PREVIEW_DIR_NAME + "/" + name);
                mPages.add(page);
            }
        }
        mPages.add(Util.getThemeDetail(this));

        mViewPager = findViewById(R.id.view_pager);
        mPagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        mLaunchBtn = findViewById(R.id.launch_btn);
        mProgressBar = findViewById(R.id.download_progress_bar);
        mResumeBtn = findViewById(R.id.resume_button);
        mDeleteBtn = findViewById(R.id.delete_button);
        mLaunchBtn.setOnClickListener(this);
        mResumeBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        // Registered for both callbacks and only unregistered in onDestroy, so results also reach
        // this activity while it is stopped.
        IntentFilter filter = new IntentFilter(Const.ACTION_THEME_DETAIL_CALLBACK);
        filter.addAction(Const.ACTION_CHECK_VERSION_CALLBACK);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Details are requested from ThemeApiService only when an object id is known; otherwise
        // the page keeps what getThemeDetail returned at start.
        String objectId = Util.getObjectId(this);
        if (!TextUtils.isEmpty(objectId)) {
            Intent intent = new Intent(this, ThemeApiService.class);
            intent.setAction(Const.ACTION_GET_DETAIL);
            intent.putExtra("objectId", objectId);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, and since onStop unbinds, each return to
        // the screen binds again and leads to another default-task command through
        // onServiceConnected.
        bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, so the label follows a launcher installed or updated while
        // the screen was in the background.
        int version = DownloadUtil.getPkgVersion(this, Const.CLAUNCHER_PKG_NAME);
        mLaunchBtn.setText(launcherFits(version) ? R.string.bottom_btn_text_apply
                : R.string.bottom_btn_text_download);
    }

    @Override
    protected void onStop() {
        unbindService(mConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.launch_btn:
            onLaunchClick();
            break;
        case R.id.resume_button:
            startDownloadService(DownloadService.ACTION_RESUME_TASK);
            break;
        case R.id.delete_button:
            // Cancel asks for confirmation first, while resume is sent at once.
            showAlert(R.string.tip_cancel_download, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownloadService(DownloadService.ACTION_CANCEL_TASK);
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Fits only when a positive version is reported and needUpdate says no; per DownloadUtilTest,
     * version 39 needs an update and 40 does not with the test's properties.
     */
    private boolean launcherFits(int version) {
        return version > 0 && !DownloadUtil.needUpdate(this, version);
    }

    /**
     * Chooses by priority: a running download is paused, a fitting launcher gets the apply
     * broadcast naming this package, an apk path already known is installed, and otherwise a
     * confirm dialog leads to a version check.
     */
    private void onLaunchClick() {
        if (mDownloadState == 1) {
            startDownloadService(DownloadService.ACTION_PAUSE_TASK);
            return;
        }
        int version = DownloadUtil.getPkgVersion(this, Const.CLAUNCHER_PKG_NAME);
        if (launcherFits(version)) {
            Intent intent = new Intent(Const.ACTION_APPLY_THEME_REQUEST_ACTIVE);
            intent.putExtra("package", getPackageName());
            sendBroadcast(intent);
            return;
        }
        String apkPath = DownloadUtil.getApkFilePath(this);
        if (!TextUtils.isEmpty(apkPath)) {
            Util.installApk(this, new File(apkPath));
            return;
        }
        // A positive but outdated version asks to update and no version asks to download; both
        // confirm into the same version-check request.
        int tip = (version > 0) ? R.string.tip_need_update : R.string.tip_need_download;
        showAlert(tip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThemePreviewActivity.this, ThemeApiService.class);
                intent.setAction(Const.ACTION_CHECK_VERSION);
                intent.putExtra("type", Const.REQUEST_APK_TYPE);
                startService(intent);
            }
        });
    }

    /**
     * Both buttons dismiss the dialog; confirm then runs onConfirm, so the callback runs with the
     * dialog already closed.
     */
    private void showAlert(int message, final View.OnClickListener onConfirm) {
        final CustomAlertDialog dialog = CustomAlertDialog.create(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onConfirm.onClick(v);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order and reports only the first failure: a status outside 200 to 299 (a missing
     * status defaults to 0, and 0 / 100 is 0), then a server code other than 100, then params
     * rejected by validateParams; only a result that passes all three starts a new download task.
     */
    private void onCheckVersion(Intent intent) {
        String url = intent.getStringExtra("url");
        int size = intent.getIntExtra("size", 0);
        String md5 = intent.getStringExtra("md5");
        if (intent.getIntExtra("http_status_code", 0) / 100 != 2) {
            Toast.makeText(this, R.string.tip_http_request_abnormal, Toast.LENGTH_LONG).show();
        } else if (intent.getIntExtra("server_code", 0) != 100) {
            Toast.makeText(this, R.string.tip_server_response_error, Toast.LENGTH_LONG).show();
        } else if (!DownloadUtil.validateParams(url, size, md5)) {
            Toast.makeText(this, R.string.tip_request_params_error, Toast.LENGTH_LONG).show();
        } else {
            Intent download = new Intent(this, DownloadService.class);
            download.putExtra("action", DownloadService.ACTION_NEW_TASK);
            download.putExtra("url", url);
            download.putExtra("size", size);
            download.putExtra("md5", md5);
            startService(download);
        }
    }

    /**
     * Commands go as start intents rather than through the binder, so they reach the service
     * whether or not it is bound at that moment.
     */
    private void startDownloadService(int action) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", action);
        startService(intent);
    }

    // state and progress from DownloadService: 1 downloading, 2 paused, 3 cancelled, 5 stopped,
    // 6 the apk is ready
    private void onDownloadState(int state, int progress) {
        // Stored before the switch so onLaunchClick sees the latest state; states 2 and 5 leave
        // the progress bar as it was, and unlisted states only update mDownloadState.
        mDownloadState = state;
        switch (state) {
        case 1:
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
            mResumeBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
            break;
        case 2:
        case 5:
            mResumeBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.VISIBLE);
            break;
        case 3:
            mProgressBar.setVisibility(View.GONE);
            mResumeBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
            break;
        case 6:
            Util.installApk(this, new File(DownloadUtil.getApkFilePath(this)));
            break;
        default:
            break;
        }
    }

    /**
     * Builds each page's fragment from its Bundle in mPages on demand, so a page dropped
     * off-screen is rebuilt from the same Bundle.
     */
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PreviewFragment.newInstance(mPages.get(position));
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        // 详情更新后重建各页
        @Override
        public int getItemPosition(Object object) {
            // Without this the pager would keep the existing fragments after notifyDataSetChanged,
            // and the details page would go on showing the old values.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
