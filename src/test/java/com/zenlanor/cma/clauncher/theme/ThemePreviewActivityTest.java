package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.MD5;
import com.zenlanor.cma.clauncher.download.DownloadUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import themestore.ThemeStore;

@RunWith(RobolectricTestRunner.class)
public class ThemePreviewActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host mHost = new Host();
    private ThemeStore mStore;

    @After
    public void tearDown() {
        mHost.finishActivities();
        if (mStore != null) {
            mStore.stop();
        }
    }

    static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        Host.idle();
        PreviewFragment fragment = (PreviewFragment) pager.getAdapter()
                .instantiateItem(pager, position);
        return fragment.getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private File startStore(int kbPerSecond) throws Exception {
        File apk = folder.newFile("CLauncher.apk");
        byte[] bytes = new byte[150 * 1024];
        new Random(3).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        mStore = Host.startStore(apk, kbPerSecond);
        return apk;
    }

    private void installLauncher(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = Const.CLAUNCHER_PKG_NAME;
        info.versionCode = versionCode;
        shadowOf(mHost.app.getPackageManager()).installPackage(info);
    }

    private void clickAndRun(View view) {
        assertTrue(view.performClick());
        mHost.runServices();
    }

    private void assertAlert(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mHost.app.getString(message),
                text(dialog.getWindow().getDecorView(), R.id.alert_dialog_message));
    }

    private void confirm(int message) {
        assertAlert(message);
        clickAndRun(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm));
    }

    @Test
    public void showsPreviewImagesThenThemeDetails() {
        ThemePreviewActivity activity = mHost.startActivity();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        View imagePage = page(pager, 0);
        assertEquals(View.VISIBLE, imagePage.findViewById(R.id.preview_imageview).getVisibility());
        assertEquals(View.GONE, imagePage.findViewById(R.id.preview_textview).getVisibility());
        ImageView image = imagePage.findViewById(R.id.preview_theme_image);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        assertNotNull(drawable);
        assertEquals(180, drawable.getBitmap().getWidth());

        View detailPage = page(pager, 2);
        assertEquals(View.GONE, detailPage.findViewById(R.id.preview_imageview).getVisibility());
        assertEquals("Simple Blue", text(detailPage, R.id.preview_theme_title));
        assertEquals("Zenlanor Studio", text(detailPage, R.id.preview_theme_author));
        assertEquals("Simple", text(detailPage, R.id.preview_theme_category));
        assertEquals("2014-05-20", text(detailPage, R.id.preview_theme_date));
        assertEquals("", text(detailPage, R.id.preview_theme_downloads));
        assertEquals("A calm blue theme with plain icons and a clean home screen.",
                text(detailPage, R.id.preview_theme_description));
    }

    @Test
    public void detailsPageShowsTheStoresValues() throws Exception {
        startStore(0);
        ThemePreviewActivity activity = mHost.startActivity();
        mHost.runServices();
        View detailPage = page((ViewPager) activity.findViewById(R.id.view_pager), 2);
        assertEquals("Simple Blue HD", text(detailPage, R.id.preview_theme_title));
        assertEquals("Zenlanor Design Team", text(detailPage, R.id.preview_theme_author));
        assertEquals("2014-06-18", text(detailPage, R.id.preview_theme_date));
        assertEquals("2048", text(detailPage, R.id.preview_theme_downloads));
    }

    @Test
    public void launchButtonAppliesAFitLauncherElseInstallsOrAsks() throws Exception {
        installLauncher(40);
        ThemePreviewActivity activity = mHost.startActivity();
        TextView launch = activity.findViewById(R.id.launch_btn);
        assertEquals(activity.getString(R.string.bottom_btn_text_apply), launch.getText());
        clickAndRun(launch);
        Intent apply = shadowOf(mHost.app).getBroadcastIntents().get(0);
        assertEquals(Const.ACTION_APPLY_THEME_REQUEST_ACTIVE, apply.getAction());
        assertEquals(activity.getPackageName(), apply.getStringExtra("package"));

        installLauncher(39);
        activity = mHost.startActivity();
        launch = activity.findViewById(R.id.launch_btn);
        assertEquals(activity.getString(R.string.bottom_btn_text_download), launch.getText());
        clickAndRun(launch);
        assertAlert(R.string.tip_need_update);

        File apk = folder.newFile("CLauncher.apk");
        activity.getSharedPreferences(Const.DOWNLOAD_RECORD_PREF, Context.MODE_PRIVATE).edit()
                .putInt(Const.DOWNLOAD_STATUS, 4).putString(Const.DOWNLOAD_DST_FILE, apk.getPath())
                .commit();
        clickAndRun(launch);
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void dialogLeadsToADownloadThatGoesToTheInstaller() throws Exception {
        File apk = startStore(0);
        ThemePreviewActivity activity = mHost.startActivity();
        mHost.runServices();
        clickAndRun(activity.findViewById(R.id.launch_btn));
        confirm(R.string.tip_need_download);
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(install.getData().getPath());
        assertEquals(DownloadUtil.getApkFilePath(activity), downloaded.getPath());
        assertTrue(DownloadUtil.checkMd5(downloaded, MD5.md5sum(apk)));
    }

    @Test
    public void downloadProgressPauseResumeAndCancelShowOnTheScreen() throws Exception {
        startStore(30);
        ThemePreviewActivity activity = mHost.startActivity();
        mHost.runServices();
        final View launch = activity.findViewById(R.id.launch_btn);
        final View resume = activity.findViewById(R.id.resume_button);
        final View delete = activity.findViewById(R.id.delete_button);
        final ProgressBar bar = activity.findViewById(R.id.download_progress_bar);
        final SharedPreferences pref = activity.getSharedPreferences(Const.DOWNLOAD_RECORD_PREF,
                Context.MODE_PRIVATE);
        clickAndRun(launch);
        confirm(R.string.tip_need_download);
        Host.await(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0);

        clickAndRun(launch);
        Host.await(() -> resume.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // the pause is recorded once every part has stopped
        Host.await(() -> pref.getInt(Const.DOWNLOAD_STATUS, 0) == 2);

        clickAndRun(resume);
        Host.await(() -> resume.getVisibility() == View.GONE);
        clickAndRun(launch);
        Host.await(() -> delete.getVisibility() == View.VISIBLE);

        clickAndRun(delete);
        confirm(R.string.tip_cancel_download);
        Host.await(() -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, resume.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(pref.getAll().isEmpty());
    }

    @Test
    public void checkVersionFailuresShowTheirTips() {
        ThemePreviewActivity activity = mHost.startActivity();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        Intent callback = new Intent(Const.ACTION_CHECK_VERSION_CALLBACK);

        broadcasts.sendBroadcast(callback.putExtra("http_status_code", 0));
        Host.idle();
        assertEquals(activity.getString(R.string.tip_http_request_abnormal),
                ShadowToast.getTextOfLatestToast());

        broadcasts.sendBroadcast(callback.putExtra("http_status_code", 200)
                .putExtra("server_code", 404));
        Host.idle();
        assertEquals(activity.getString(R.string.tip_server_response_error),
                ShadowToast.getTextOfLatestToast());

        broadcasts.sendBroadcast(callback.putExtra("server_code", 100).putExtra("size", 10)
                .putExtra("md5", "0123456789abcdef0123456789abcdef"));
        Host.idle();
        assertEquals(activity.getString(R.string.tip_request_params_error),
                ShadowToast.getTextOfLatestToast());
    }
}
