/*
 * Hosts the gallery picker, links its two fragments and announces its lifecycle by broadcast. A
 * result from an IconGalleryFragment makes the fragment with id fragment_recycler reload through
 * updateFromGallery. Selection changes in an IconRecyclerFragment enable or disable the gallery in
 * the fragment with id fragment_settings. Resume sends RESUMED, and pause sends ZERO_DELAY then
 * PAUSED, each tagged with this package name.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncherfull.R;

public class IconGalleryActivity extends AppCompatActivity
{

	/**
	 * Public and never changed in this class; when false, onPause sends nothing.
	 */
	public boolean notifyOnPause = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_icon_gallery);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle(getResources().getString(R.string.select_from_gallery));
		WheelHelper.loadAllSettings(this, true);

		// The layout and settings are set up before this check, so that work still runs when the
		// activity finishes for lack of extras.
		if(getIntent().getExtras() == null)
			finish();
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
		if(notifyOnPause) {
			Intent intent = new Intent();
			intent.setAction("settings.action.ZERO_DELAY");
			intent.putExtra("package", getPackageName());
			getApplicationContext().sendBroadcast(intent);
			Intent intent2 = new Intent();
			intent2.setAction("settings.action.PAUSED");
			intent2.putExtra("package", getPackageName());
			getApplicationContext().sendBroadcast(intent2);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		intent.setAction("settings.action.RESUMED");
		intent.putExtra("package", getPackageName());
		getApplicationContext().sendBroadcast(intent);
	}


	@Override
	public void onAttachFragment(Fragment fragment) {
		if(fragment instanceof IconGalleryFragment) {
			IconGalleryFragment galleryFragment = (IconGalleryFragment) fragment;
			galleryFragment.setResultListener(() -> refreshFragment());
		}else if(fragment instanceof IconRecyclerFragment){
			IconRecyclerFragment irf = (IconRecyclerFragment) fragment;
					irf.setSelectionListener(new IconSelectionListener() {
						@Override
						public void onSelectionChanged(boolean hasSelection) {
							// The settings fragment is looked up on each change, and a missing one
							// is ignored.
							IconGalleryFragment fragment = (IconGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
							if(fragment!=null){
								fragment.setGalleryEnabled(hasSelection);
							}
						}


					});
		}
	}


	private void refreshFragment(){
		IconRecyclerFragment fragment = (IconRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_recycler);
		// Does nothing when the recycler fragment is not in the layout.
		if(fragment!=null){
			fragment.updateFromGallery();
		}
	}
}
