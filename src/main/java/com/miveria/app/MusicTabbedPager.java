/*
 * A vertical layout, built in code, with a tab strip over a ViewPager. Clicking a title pages the
 * ViewPager, and each page change bolds the matching title, so both taps and swipes keep the strip
 * in step. The strip is child 0 and the pager is child 1, an order the tests rely on.
 */
package com.miveria.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of the three tab titles above a ViewPager; tapping a title shows its page, and the
 * shown page's title is bold.
 */
public class MusicTabbedPager extends LinearLayout {
    private static final int[] TITLES = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3};

    private final LinearLayout mTabs;
    private final ViewPager mViewPager;

    public MusicTabbedPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabs = new LinearLayout(context);
        addView(mTabs);
        mViewPager = new ViewPager(context);
        // The pager needs an id of its own because fragment pager adapters use the container id to
        // place and find their pages.
        mViewPager.setId(R.id.view_pager);
        // A height of 0 with weight 1 gives the pager all the height left under the strip.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < TITLES.length; i++) {
            final int page = i;
            TextView tab = new TextView(context);
            tab.setText(TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            // A width of 0 and weight 1 give the three titles equal widths.
            mTabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        // The page listener is not called for the first page, so the starting title is bolded
        // here.
        markTab(0);
    }

    private void markTab(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            ((TextView) mTabs.getChildAt(i)).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }
}
