/*
 * Hosts an icon-pack browser titled with that pack's app label and forwards icon picks between its
 * fragments. onCreate needs extras; it looks up the label for packageName and loads all wheel
 * settings. onAttachFragment connects an IconBrowserFragment's selection callback to
 * refreshFragment, which calls updateIcon on the fragment with id fragment_recycler when one is
 * present. Pausing calls AppService.showLauncher, and resuming calls AppService.startStandOut.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncherfull.R;

public class IconBrowserActivity extends AppCompatActivity
{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent.getExtras() == null) {
			finish();
			return;
		}
		String packageName = intent.getExtras().getString("packageName");

		PackageManager pm = getApplicationContext().getPackageManager();
		String appName = getResources().getString(R.string.popup_title_iconpack);
		// If packageName is not installed, the lookup throws and the title stays the generic
		// icon-pack string.
		try {
			ApplicationInfo app;
			app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appName = (String) pm.getApplicationLabel(app);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_icon_browser);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle(appName);
		WheelHelper.loadAllSettings(this, true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppService.showLauncher(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// A failure here is printed and ignored, so resuming still completes.
			AppService.startStandOut(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onAttachFragment(Fragment fragment) {
		if(fragment instanceof IconBrowserFragment) {
			IconBrowserFragment ibf = (IconBrowserFragment) fragment;
			ibf.setIconSelectedListener(
					(resources, iconPackageName, resourceName) -> refreshFragment(resources, iconPackageName, resourceName));
		}
	}


	private void refreshFragment(Resources newR, String iconPackage, String resourceName){
		IconRecyclerFragment fragment = (IconRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_recycler);
		if(fragment!=null){

			// The arguments are reordered: updateIcon takes the resource name before the icon
			// package.
			fragment.updateIcon(newR, resourceName, iconPackage);
		}
	}
}
