package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePreviewActivityTest {

    static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        PreviewFragment fragment = (PreviewFragment) pager.getAdapter()
                .instantiateItem(pager, position);
        return fragment.getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPreviewImagesThenThemeDetails() {
        ThemePreviewActivity activity = Robolectric.setupActivity(ThemePreviewActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        View imagePage = page(pager, 0);
        assertEquals(View.VISIBLE, imagePage.findViewById(R.id.preview_imageview).getVisibility());
        assertEquals(View.GONE, imagePage.findViewById(R.id.preview_textview).getVisibility());
        ImageView image = (ImageView) imagePage.findViewById(R.id.preview_theme_image);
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
}
