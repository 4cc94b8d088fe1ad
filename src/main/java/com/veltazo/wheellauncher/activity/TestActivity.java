/*
 * Shows the app list on a RecyclerView laid out by WheelLayoutManager. AppListLoader builds a
 * WheelAppAdapter and hands it back through an IconPackLoadCallback. The callback attaches the
 * adapter only while the activity is not finishing.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.adapters.AppListLoader;
import com.veltazo.wheellauncher.adapters.IconPackLoadCallback;
import com.veltazo.wheellauncher.adapters.WheelAppAdapter;
import com.veltazo.wheellauncher.wheelrecycler.WheelLayoutManager;
import com.veltazo.wheellauncherfull.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.item_help_title));

        final RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(
                new WheelLayoutManager(this, Gravity.END, 1, 900, 0, false));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound, so scrolling back along the wheel does not
        // rebind them.
        recyclerView.setItemViewCacheSize(20);


        AppListLoader loader = new AppListLoader(this);
        loader.setListener(new IconPackLoadCallback() {
            @Override
            public void onAdapterReady(WheelAppAdapter adapter) {
                // Once the activity is finishing, the callback attaches nothing.
                if (!isFinishing()) {
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The listener is registered before loading starts, so the adapter callback has a receiver
        // whenever it fires.
        loader.loadApps();
    }
}
