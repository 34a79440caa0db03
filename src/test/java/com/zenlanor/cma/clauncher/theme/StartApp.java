package com.zenlanor.cma.clauncher.theme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs ThemePreviewActivity under Robolectric, which stands in for the device. Each
 * page of the preview is printed and saved as a picture in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File mOut = new File("target/start");
    private int mShots;

    @Test
    public void start() throws Exception {
        mOut.mkdirs();
        ThemePreviewActivity activity = Robolectric.setupActivity(ThemePreviewActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            show(activity.getWindow().getDecorView(), "page" + (i + 1));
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
