/*
 * Lists installed apps with ticks and saves the ticked packages when the screen is left.
 * AppPickerList builds its adapter asynchronously and reports it through onAppsLoaded. onPause
 * then writes the file, updates WheelData and sets the flag the service watches, in that order.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.adapters.AppPickerAdapter;
import com.veltazo.wheellauncher.adapters.AppPickerList;
import com.veltazo.wheellauncher.adapters.AppSelectionListener;
import com.veltazo.wheellauncher.adapters.PackageJson;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Restricted apps, opened from the settings hub: the wheel's handle hides while a ticked app is in
 * front. The ticked packages are saved to restricted_apps2.json when the screen is left, and the
 * service reloads them on the "reloadRestrictedApps" setting.
 */
public class RestrictedAppsActivity extends AppCompatActivity {

    private AppPickerList appPickerList;
    /**
     * Set only once the adapter is attached. Until then onPause saves nothing, so leaving before
     * the list appears never overwrites the stored packages with an empty selection.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker pre-ticks WheelData.restrictedApps and looks up icons in WheelData.iconList.
        WheelHelper.loadAllSettings(this, true);
        setContentView(R.layout.activity_restricted_apps);
        setTitle(R.string.settings_restricted_apps);

        final RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        appPickerList = new AppPickerList(this);
        appPickerList.setListener(new AppSelectionListener() {
            @Override
            public void onAppsLoaded(AppPickerAdapter adapter) {
                // A result that arrives after finish is not attached, and loaded stays false.
                if (!isFinishing()) {
                    recyclerView.setAdapter(adapter);
                    loaded = true;
                }
            }
        });
        appPickerList.loadApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!loaded) {
            return;
        }
        List<String> packages = appPickerList.getSelectedPackages();
        try {
            // If the write fails, the method returns before WheelData and the reload flag change,
            // so memory and the service keep the previous list.
            PackageJson.writePackages(new FileOutputStream(new File(getFilesDir(), "restricted_apps2.json")), packages);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        WheelData.getInstance(this).restrictedApps = packages;
        AppPreferences.getInstance(this).putBoolean("reloadRestrictedApps", true, true);
    }
}
