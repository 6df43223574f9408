/*
 * Shows three help pages in a ViewPager, with a row of indicator images that marks the page in
 * view. The pages are inflated once and kept in a list shared with the pager adapter, and a page
 * change listener selects the indicator with the same index. The home button finishes the screen.
 */
package com.huawei.android.karaokeeffect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class KaraokeEffectSettingsHelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_karaoke_effect_settings_help);

        ViewPager pager = (ViewPager) findViewById(R.id.HelpViewPager);
        LinearLayout indicator = (LinearLayout) findViewById(R.id.HelpViewPageIndicator);
        // All pages are inflated up front; the adapter only adds and removes these same views.
        ArrayList<View> pageViews = new ArrayList<View>();
        pageViews.add(View.inflate(this, R.layout.help_page_1, null));
        pageViews.add(View.inflate(this, R.layout.help_page_2, null));
        pageViews.add(View.inflate(this, R.layout.help_page_3, null));

        // add indicator image
        int count = pageViews.size();
        // One indicator per page, in page order, so indicator index i belongs to page i.
        ImageView[] indicatorList = new ImageView[count];
        ImageView indicatorImg = null;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < count; i++) {
            indicatorImg = new ImageView(this);
            indicatorImg.setImageResource(R.drawable.page_selector);
            indicatorList[i] = indicatorImg;
            indicator.addView(indicatorImg, lp);
        }
        // The first indicator starts selected because the pager opens on page 0 and no page-change
        // event is sent for it.
        indicatorList[0].setSelected(true);


        HelpPagerAdapter adapter = new HelpPagerAdapter(pageViews);
        pager.setAdapter(adapter);

        PageIndicatorListener listener = new PageIndicatorListener(indicatorList);
        pager.setOnPageChangeListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Serves the prebuilt page views; each view is also its own page key.
     */
    class HelpPagerAdapter extends PagerAdapter {
        private ArrayList<View> mPageViews;

        HelpPagerAdapter(ArrayList<View> views) {
            mPageViews = views;
        }

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the container and also returned, so the pager can later match
            // it in isViewFromObject.
            container.addView(mPageViews.get(position));
            return mPageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view by position; it stays in mPageViews and is added again when the
            // page comes back.
            container.removeView(mPageViews.get(position));
        }
    }

    /**
     * Keeps the indicators in step with the pager.
     */
    class PageIndicatorListener extends SimpleOnPageChangeListener {
        private ImageView mPageIndicators[];

        PageIndicatorListener(ImageView[] indicatorList) {
            mPageIndicators = indicatorList;
        }

        @Override
        public void onPageSelected(int position) {
            // Exactly one indicator is selected afterwards: the one whose index equals the new
            // page.
            for (int i = 0; i < mPageIndicators.length; i++) {
                if (i == position) {
                    mPageIndicators[i].setSelected(true);
                } else {
                    mPageIndicators[i].setSelected(false);
                }
            }
        }
    }
}
