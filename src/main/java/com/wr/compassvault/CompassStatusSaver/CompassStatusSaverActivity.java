/*
 * Shows a two-tab ViewPager: StatusSaverFragment is on the first tab and StatusSaverFragment2 on
 * the second. The inner adapter also keeps the activity's two fragment fields pointing at the
 * instances the pager actually displays. The back button and the toolbar's up arrow go to the
 * fragment of the current tab first. On destruction, every path in the shared
 * AdsManager.sharedUnlockedPaths list is renamed back to its ".lock" name and the list is dropped,
 * which undoes unlocks made when the full-screen viewer shares files.
 */
package com.wr.compassvault.CompassStatusSaver;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompassStatusSaverActivity extends CompassBaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    Toolbar toolbar;
    private StatusSaverFragment recentFragment;
    private StatusSaverFragment2 savedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        setContentView(R.layout.compass_activity_status_saver);
        initViews();
        setupTabs();
        setupListeners();
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabs);
        toolbar = findViewById(R.id.my_toolbar);
    }

    private void setupTabs() {
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        // setSupportActionBar must run before getSupportActionBar, which otherwise has no
        // toolbar-backed bar to enable the up arrow on.
        setSupportActionBar(toolbar); getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages are added in order, so index 0 is the recent tab and index 1 the saved tab;
        // instantiateItem and onBackPressed both depend on this order.
        StatusPagerAdapter adapter = new StatusPagerAdapter(getSupportFragmentManager());
        recentFragment = new StatusSaverFragment();
        savedFragment = new StatusSaverFragment2();
        adapter.addFragment(recentFragment, "Recent Status");
        adapter.addFragment(savedFragment, "Saved Status");
        viewPager.setAdapter(adapter);
    }

    private void setupListeners() {
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when the current tab's handler returns true; on
        // false the fragment is left to consume the press.
        if (viewPager.getCurrentItem() == 0) {
            if (recentFragment.handleBackPress())
                super.onBackPressed();
        } else if (savedFragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Re-lock files that were temporarily unlocked for sharing
        if (AdsManager.sharedUnlockedPaths != null) {
            // Each stored path is the unlocked name, so appending ".lock" restores the hidden
            // name, e.g. "a.jpg" becomes "a.jpg.lock". The list is then emptied and set to null so
            // the next share starts a fresh one.
            if (AdsManager.sharedUnlockedPaths.size() > 0) {
                for (String str : AdsManager.sharedUnlockedPaths) {
                    File file = new File(str);
                    String parent = file.getParent();
                    String name = file.getName();
                    file.renameTo(new File(parent, name + ".lock"));
                }
                AdsManager.sharedUnlockedPaths.clear();
                AdsManager.sharedUnlockedPaths = null;
            }
        }
        super.onDestroy();
    }

    class StatusPagerAdapter extends FragmentPagerAdapter {
        /**
         * addFragment keeps the two lists parallel, so one position indexes both a fragment and
         * its tab title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public StatusPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rotation the pager reuses the restored fragment rather than the one getItem
            // holds, so the fields follow the instance that is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                recentFragment = (StatusSaverFragment) fragment;
            else
                savedFragment = (StatusSaverFragment2) fragment;
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same route as the back button, including the fragment check.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
