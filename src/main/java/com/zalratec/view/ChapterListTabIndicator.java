/*
 * A two-tab header for a chapter list screen, with catalogue and bookmark tabs, a back button and
 * an edit button, kept in step with a ViewPager. Clicking a tab moves the pager. The pager's
 * page-selected callback then updates which tab is selected and shows the edit button on every
 * page except the first. Tab clicks do nothing until setViewPager has been called.
 */
package com.zalratec.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import java.util.ArrayList;

public class ChapterListTabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * The list index of each tab equals the pager page it selects: 0 is the catalogue and 1 is the
     * bookmarks.
     */
    public ArrayList<TextView> tabs;

    public ViewPager viewPager;

    public ImageView backButton;
    public ImageView editButton;

    public ChapterListTabIndicator(Context context) {
        this(context, null);
    }

    public ChapterListTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        // Inflating with this view as root attaches the layout's children directly to this
        // LinearLayout.
        View space =
                LayoutInflater.from(context).inflate(R.layout.layout_chapter_list_indicator, this);

        tabs = new ArrayList<>();

        tabs.add((TextView) space.findViewById(R.id.novel_dirs_tab_cate_layout));
        tabs.add((TextView) space.findViewById(R.id.novel_dirs_tab_bookmark_layout));

        backButton = (ImageView) space.findViewById(R.id.novel_dirs_back_image);
        editButton = (ImageView) space.findViewById(R.id.novel_dirs_actionbar_edit);

        // Both titles start out formatted with a count of 0.
        tabs.get(0).setText(context.getString(R.string.catalogue_indicator, 0));
        tabs.get(1).setText(context.getString(R.string.bookmark_indicator, 0));

        tabs.get(0).setOnClickListener(this);
        tabs.get(1).setOnClickListener(this);

        // The first tab starts selected, matching pager page 0. The edit button keeps its layout
        // visibility until the first onPageSelected.
        tabs.get(0).setSelected(true);
    }

    @Override
    public void onClick(View v) {

        if (tabs.contains(v) && viewPager != null) {
            // Clicking the tab that is already selected does nothing. Any other tab jumps there
            // without smooth scrolling. This indexes tabs by the pager's current item, so it
            // expects the pager to have no more than two pages.
            if (!tabs.get(viewPager.getCurrentItem()).equals(v)) {
                viewPager.setCurrentItem(tabs.indexOf(v), false);
            }
        }

    }

    public void setBackListener(View.OnClickListener listener) {

        backButton.setOnClickListener(listener);
    }

    public void setEditListener(View.OnClickListener listener) {

        editButton.setOnClickListener(listener);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int index) {

        // Only the tab matching the selected page stays selected.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == index);
        }
        if (index == 0) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCatalogueTitle(String title) {
        tabs.get(0).setText(title);
    }

    public void setBookmarkTitle(String title) {
        tabs.get(1).setText(title);
    }
}
