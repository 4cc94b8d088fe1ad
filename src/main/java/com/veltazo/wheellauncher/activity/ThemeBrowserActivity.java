/*
 * Browses themes in two tabs. Both tabs are ThemeSelectorFragment instances that differ only by
 * their "tab" argument, installed or market. MainTabsAdapter pages them through a ViewPager, and
 * TabLayout is linked to that pager. A resumed broadcast goes out on resume and a paused broadcast
 * on finish, the same pairing the other activities use.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.veltazo.wheellauncher.adapters.MainTabsAdapter;
import com.veltazo.wheellauncherfull.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ThemeBrowserActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainTabsAdapter pagerAdapter;
    /**
     * Replaced in onCreate. The order of the list is the order of the tabs.
     */
    List<Fragment> fragments = new ArrayList<>();

    @Override
    public void finish() {
        // Paused is broadcast on every finish call, whichever way the screen closes.
        super.finish();
        Intent i = new Intent();
        i.setAction("settings.action.PAUSED");
        i.putExtra("package", getPackageName());
        this.getApplicationContext().sendBroadcast(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.theme_title));

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);

        fragments = new ArrayList<>();
        fragments.add(new ThemeSelectorFragment());
        Bundle args = new Bundle();
        args.putString("tab", getString(R.string.tab_installed));
        // get(0) and get(1) rely on the add order above, installed first and market second.
        fragments.get(0).setArguments(args);

        fragments.add(new ThemeSelectorFragment());
        Bundle args2 = new Bundle();
        args2.putString("tab", getString(R.string.tab_market));
        fragments.get(1).setArguments(args2);

        pagerAdapter =
                new MainTabsAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Called after the adapter is set, so the tabs are built from the pager's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent();
        i.setAction("settings.action.RESUMED");
        i.putExtra("package", getPackageName());
        this.getApplicationContext().sendBroadcast(i);
    }
}
