/*
 * Shows one page of a theme preview: either an image loaded from assets, scaled to a fixed height,
 * or a text summary of a theme's details. newInstance stores the arguments Bundle. onCreate reads
 * it and keeps either the asset path or the text fields copied into a ThemeModel. onCreateView
 * inflates a layout holding both an image group and a text group and shows only the one that
 * matches the type. Both methods compare the type with "IMAGE" case-insensitively, so any other or
 * missing value picks the text page.
 */
package com.zenlanor.cma.clauncher.theme;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Util;

/**
 * 各个预览页显示内容的Fragment
 */
public class PreviewFragment extends Fragment {
    /**
     * Read once in onCreate and checked again in onCreateView; exactly one of mPreviewPath and
     * mThemeModel is filled, depending on it.
     */
    private String mType;

    // 用于显示type=image的图片地址
    private String mPreviewPath;
    // 用于非图片类型的主题详情展示
    private ThemeModel mThemeModel;

    /**
     * Callers should create pages here, because onCreate reads its fields from getArguments() and
     * would fail on a fragment created without arguments.
     */
    public static PreviewFragment newInstance(Bundle data) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        mType = data.getString("type");
        // equalsIgnoreCase on the literal is null-safe, so a Bundle without "type" falls through
        // to the text branch.
        if ("IMAGE".equalsIgnoreCase(mType)) {
            mPreviewPath = data.getString("path");
        } else {
            mThemeModel = new ThemeModel();
            mThemeModel.setTitle(data.getString("title"));
            mThemeModel.setAuthor(data.getString("author"));
            mThemeModel.setCategory(data.getString("category"));
            mThemeModel.setDate(data.getString("date"));
            // getInt returns 0 when the key is absent, which later leaves the downloads view
            // untouched.
            mThemeModel.setDownloads(data.getInt("downloads"));
            mThemeModel.setDescription(data.getString("description"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // 根据已有数据，填充实际的View
        View view = inflater.inflate(R.layout.preview_slide_page, container, false);
        if (view == null) {
            return null;
        }

        ViewGroup imageGroup = view.findViewById(R.id.preview_imageview);
        ViewGroup textGroup = view.findViewById(R.id.preview_textview);
        // Returning null here gives the fragment no view instead of failing later on a missing
        // group.
        if (imageGroup == null || textGroup == null) {
            return null;
        }
        if ("IMAGE".equalsIgnoreCase(mType)) {
            // 显示图片
            Bitmap bitmap = Util.getBitmapFromAssets(getActivity(), mPreviewPath);
            if (bitmap != null) {
                // Only set up when the asset decodes; otherwise the image group is still shown,
                // just without a sized bitmap.
                ImageView imageView = imageGroup.findViewById(R.id.preview_theme_image);
                // 首先固定高度，按比例设置宽度
                int previewHeight = (int) (Util.getScreenHeight(getActivity())
                        - 200.0F * Util.getScreenDensity(getActivity()));
                // Keeps the aspect ratio at the fixed height; for example, a screen height of 1920
                // px at density 3 gives 1920 - 600 = 1320, and a 720x1280 bitmap then gets 720 *
                // 1320 / 1280 = 742 px wide after integer division.
                int previewWidth = bitmap.getWidth() * previewHeight / bitmap.getHeight();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(previewWidth,
                        previewHeight);
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(bitmap);
            }

            // Both groups exist in the layout, so the unused one must be set to GONE explicitly.
            imageGroup.setVisibility(View.VISIBLE);
            textGroup.setVisibility(View.GONE);
        } else {
            // 显示主题详情

            TextView titleView = textGroup.findViewById(R.id.preview_theme_title);
            TextView authorView = textGroup.findViewById(R.id.preview_theme_author);
            TextView categoryView = textGroup.findViewById(R.id.preview_theme_category);
            TextView dateView = textGroup.findViewById(R.id.preview_theme_date);
            TextView downloadsView = textGroup.findViewById(R.id.preview_theme_downloads);
            TextView descriptionView = textGroup.findViewById(R.id.preview_theme_description);
            titleView.setText(mThemeModel.getTitle());
            authorView.setText(mThemeModel.getAuthor());
            categoryView.setText(mThemeModel.getCategory());
            dateView.setText(mThemeModel.getDate());
            // A zero count keeps whatever text the layout already gives this view.
            if (mThemeModel.getDownloads() > 0) {
                downloadsView.setText(Integer.toString(mThemeModel.getDownloads()));
            }
            descriptionView.setText(mThemeModel.getDescription());
            // 可滑动
            descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

            imageGroup.setVisibility(View.GONE);
            textGroup.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
