package com.zenlanor.cma.clauncher.theme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题预览：每张预览图一页，最后一页是主题详情
 */
public class ThemePreviewActivity extends FragmentActivity {

    private List<Bundle> mPages = new ArrayList<Bundle>();
    private ViewPager mViewPager;
    private PreviewPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_preview_activity);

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

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
    }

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
            return PagerAdapter.POSITION_NONE;
        }
    }
}
