/*
 * onCreate snapshots the configured categories. onCreateView builds the view once, with one page
 * fragment per category whose tabindex argument is its position, and each page later calls a(int)
 * with that index to read its rows. The pager's adapter keeps the fragments array in step with the
 * pages the child manager really holds. Pager scroll events go to the indicator, and
 * setUserVisibleHint prompts the page on screen.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.widget.TabIndicator;
import com.shuqi.contq4.R;

import app.config.BookCategoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import proto.ReaderConfig;

/**
 * Bookstore tab: one BookCategoryListViewFragment page per configured category, switched by a
 * TabIndicator over a ViewPager. The pages read their rows back through a(int).
 */
public class BookCategoryFragment extends Fragment {

    private View rootView;
    private TabIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * The categories are copied when the fragment is created, so a config update while the tab
     * is showing does not change the rows under the pages.
     */
    private List<ReaderConfig.BookCategory> categories;
    private BookCategoryListViewFragment[] fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = new ArrayList<>(BookCategoryManager.getInstance().getCategories());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept; a kept view is detached from its old parent first.
        if (rootView == null) {
            // attachToRoot is false: the fragment manager adds the returned view to its container.
            rootView = inflater.inflate(R.layout.fragment_book_category, container, false);
            tabIndicator = (TabIndicator) rootView.findViewById(R.id.tabindicator);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

            ArrayList<TabIndicator.TabTitle> tabs = new ArrayList<TabIndicator.TabTitle>();
            // Array index, page position, tab index and category index are all the same number.
            fragments = new BookCategoryListViewFragment[categories.size()];
            for (int i = 0; i < categories.size(); i++) {
                tabs.add(new TabIndicator.TabTitle(categories.get(i).getName()));
                BookCategoryListViewFragment fragment = new BookCategoryListViewFragment();
                Bundle args = new Bundle();
                args.putInt("tabindex", i);
                fragment.setArguments(args);
                fragments[i] = fragment;
            }

            // Before the first config arrives there are no categories, and a pager with no
            // titles can't lay out its indicator.
            if (!tabs.isEmpty()) {
                tabIndicator.setViewPager(viewPager);
                tabIndicator.setTitle(tabs);
            }

            // The child fragment manager owns the pages, so they are found again through
            // getParentFragment().
            viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // FragmentPagerAdapter calls getItem only for a position whose page is not yet
                    // in the child fragment manager.
                    return fragments[position];
                }

                @Override
                public int getCount() {
                    // Zero when there are no categories, leaving the pager empty.
                    return fragments.length;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    Object item = super.instantiateItem(container, position);
                    // After a restore the child manager hands back the old page instead of calling
                    // getItem; storing it keeps fragments pointing at the pages on screen, so
                    // setUserVisibleHint reaches the live one.
                    fragments[position] = (BookCategoryListViewFragment) item;
                    return item;
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    tabIndicator.onPageSelected(position);
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    tabIndicator.onPageScrolled(position, offset, offsetPixels);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    tabIndicator.onPageScrollStateChanged(state);
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // Adding a view that still has a parent throws IllegalStateException, which is why
                // the removal comes before the view is returned.
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    /**
     * When the bookstore tab itself becomes visible, the page on show loads its placeholders,
     * since its own visibility hint did not change.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can come before onCreateView, when viewPager and fragments are still
        // null.
        if (getUserVisibleHint() && viewPager != null && fragments != null) {
            int current = viewPager.getCurrentItem();
            // With no categories fragments is empty and current is 0, so nothing is called.
            if (current >= 0 && current < fragments.length) {
                fragments[current].requestPlaceholders();
            }
        }
    }

    /**
     * Returns the items of the category at tabIndex, or an empty list for an index out of range.
     */
    public List<ReaderConfig.CategoryItem> a(int tabIndex) {
        // categories is null only before onCreate. Example: with 3 categories, a(3) or a(-1)
        // returns an empty list instead of throwing.
        if (categories == null || tabIndex < 0 || tabIndex >= categories.size()) {
            return Collections.emptyList();
        }
        return categories.get(tabIndex).getItemsList();
    }
}
