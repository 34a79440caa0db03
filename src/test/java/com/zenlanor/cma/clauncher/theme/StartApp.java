package com.zenlanor.cma.clauncher.theme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import themestore.ThemeStore;

/**
 * The start: runs ThemePreviewActivity under Robolectric, which stands in for the device, with the
 * theme store stand-in serving target/resources.ap_ as the launcher's apk (-Drate=KB/s, default 1).
 * -Dlauncher=N installs the launcher at version code N. Each page is printed and saved as a picture
 * in target/start/, then each of -Dsteps=a,b,... is done and what it shows printed and saved: a
 * view's id name taps it (on the dialog when one shows), "wait" or "wait:SECONDS" lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File mOut = new File("target/start");
    private int mShots;
    private int mToasts;
    private int mBroadcasts;

    @Test
    public void start() throws Exception {
        mOut.mkdirs();
        ThemeStore store = Host.startStore(new File("target/resources.ap_"),
                Integer.getInteger("rate", 1));
        try {
            Host host = new Host();
            int launcher = Integer.getInteger("launcher", 0);
            if (launcher > 0) {
                PackageInfo info = new PackageInfo();
                info.packageName = Const.CLAUNCHER_PKG_NAME;
                info.versionCode = launcher;
                shadowOf(host.app.getPackageManager()).installPackage(info);
            }
            ThemePreviewActivity activity = Robolectric.setupActivity(ThemePreviewActivity.class);
            host.runServices();
            ViewPager pager = activity.findViewById(R.id.view_pager);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i, false);
                Host.idle();
                show(activity.getWindow().getDecorView(), "page" + (i + 1));
            }
            for (String step : System.getProperty("steps", "").split(",")) {
                if (step.startsWith("wait")) {
                    long end = System.currentTimeMillis()
                            + 1000 * (step.contains(":") ? Long.parseLong(step.substring(5)) : 1);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(50);
                        host.runServices();
                    }
                } else if (!step.isEmpty()) {
                    int id = activity.getResources().getIdentifier(step, "id",
                            activity.getPackageName());
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id)
                            : activity.findViewById(id);
                    if (view == null || !view.isShown()) {
                        throw new IllegalArgumentException("no " + step + " on the screen");
                    }
                    view.performClick();
                    host.runServices();
                }
                report(activity, step);
            }
        } finally {
            store.stop();
        }
    }

    // the screen, the dialog on it, and the toasts, broadcasts and activities the step led to
    private void report(ThemePreviewActivity activity, String step) throws Exception {
        show(activity.getWindow().getDecorView(), step.replace(':', '-'));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), "dialog");
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        for (; mBroadcasts < broadcasts.size(); mBroadcasts++) {
            System.out.println("  broadcast: " + broadcasts.get(mBroadcasts).getAction()
                    + " package=" + broadcasts.get(mBroadcasts).getStringExtra("package"));
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  activity: " + started.getAction() + " " + started.getData()
                    + " " + started.getType());
        }
    }

    private void show(View root, String name) throws Exception {
        File file = new File(mOut, String.format("%02d-%s.png", ++mShots, name));
        System.out.println("== " + name + " (" + file + ")");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    // the visible views that show something, with their id names
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown() || !onScreen(view)) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println("  " + id + ": " + ((ProgressBar) view).getProgress() + "%");
        } else if (view instanceof ImageView && !id.isEmpty()) {
            ImageView image = (ImageView) view;
            String what = image.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
                    + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() + " image"
                    : "button";
            System.out.println("  " + id + ": " + what);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // pages of the ViewPager beside the current one are laid out off the screen
    private boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] < view.getRootView().getWidth() && location[0] + view.getWidth() > 0;
    }
}
