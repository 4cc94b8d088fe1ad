/*
 * Lets the user edit a theme's color slots while previewing them on a scaled copy of the app
 * wheel. onCreate sets a gradient background and tries the system wallpaper, then builds the color
 * list and the wheel, and finally loads the apps on a background task. Each way of editing a slot
 * first records selectedIndex, and the chosen color then goes through saveColor. saveColor writes
 * it into the shared WheelData theme, redraws the parts that use that slot and rewrites
 * structure.json. Wallpaper picking hides the wheel and list, samples the pixel under a draggable
 * target, and saves the last sampled color when the finger lifts.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.FlingAnimation;
import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.theme.ThemeColorAdapter;
import com.veltazo.wheellauncher.theme.ThemeJson;
import com.veltazo.wheellauncher.theme.ColorPickerDialog;
import com.veltazo.wheellauncher.theme.IntHolder;
import com.veltazo.wheellauncher.theme.PickerListener;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.apps.AppListAdapter;
import com.veltazo.wheellauncherfull.R;
import com.veltazo.widget.wheel.PartialWheelListView;
import com.veltazo.widget.wheel.WheelAnimator;

import common.util.tools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ColorPreviewActivity extends AppCompatActivity {

	public Button addButton;
	private TextView letterTextView;
	private Button backButton;
	private PartialWheelListView wheelListView;
	private ImageView letterImage;
	private ImageView bottomImage;
	private CoordinatorLayout mainLayout;
	private PackageManager packageManager = null;
	private AppListAdapter appAdapter;
	private boolean loading;
	/**
	 * Adapter indices where the uppercase first letter of the app labels changes, built on the
	 * background thread by buildSnapPositions.
	 */
	private Integer[] snapPositions;
	private ColorPickerDialog colorPicker = new ColorPickerDialog();

	private ImageView targetImage;
	private View colorView;
	private FrameLayout colorLayout;
	private ThemeColorAdapter colorAdapter;

	private Bitmap wallpaperBitmap;
	private RecyclerView recyclerView;
	private View wallpaperButton;
	private RelativeLayout recyclerContainer;
	private ImageView backgroundImage;
	/**
	 * Slot currently being edited. -1 means none yet, and applyThemeColors treats -1 as "refresh
	 * every themed part".
	 */
	private int selectedIndex = -1;
	/**
	 * Last pixel sampled from the wallpaper; exitPicker saves it.
	 */
	private int pickedColor = 0xFFFFFFFF;


	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both setupColorAdapter and applyThemeColors read themeColorData.colors, so the screen
		// closes before inflating anything when there is no theme to edit.
		if(WheelData.getInstance(this).themeColorData == null){
			finish();
			return;
		}

		setContentView(R.layout.activity_color_preview);
		backgroundImage = findViewById(R.id.iv_background);
		wallpaperButton = findViewById(R.id.button_wallpaper);

		// Placeholder shown until the wallpaper loads. It is not a BitmapDrawable, so wallpaper
		// picking stays disabled while it is shown.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF233F55,0xFF284C62,0xFF447989,0xFF7FB2B1,0xFFA6D4CA});
		backgroundImage.setImageDrawable(gd);

		// Order matters: loadWallpaper needs the two views found above, setupWheel calls
		// applyThemeColors on the wheel views, and loadApps configures the wheelListView that
		// setupWheel finds.
		loadWallpaper();
		setupColorList();
		setupWheel();
		loadApps();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Announces the pause with this package's name, mirroring the RESUMED broadcast sent in
		// onResume.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("settings.action.PAUSED");
		broadcastIntent.putExtra("package", getPackageName());
		getApplicationContext().sendBroadcast(broadcastIntent);


	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// 99 is the request code used by the wallpaper button. Once storage access is granted,
			// loading the wallpaper is retried.
			case 99:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadWallpaper();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The back button is kept in its pressed state here and by its touch listener, so it
		// always shows its pressed look.
		backButton.setPressed(true);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("settings.action.RESUMED");
		broadcastIntent.putExtra("package", getPackageName());
		getApplicationContext().sendBroadcast(broadcastIntent);


	}

	/**
	 * On API 17 and later this returns the full real display size. Older versions fall back to the
	 * display metrics.
	 */
	public Point getScreenSize(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		Point size = new Point();

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			display.getRealSize(size);
		} else {
			size.x = metrics.widthPixels;
			size.y = metrics.heightPixels;
		}
		return size;
	}

	/**
	 * Also called again by saveColor when the text color slot changes, so the wheel gets a newly
	 * built adapter.
	 */
	public void loadApps() {
		wheelListView.setFastScrollEnabled(true);
		wheelListView.setInfiniteScroll(false);
		wheelListView.setMinimumAngle(WheelData.getInstance(this).angle);


			LoadApps task = new LoadApps(this);
			task.execute("apps");


	}

	/**
	 * Builds the app adapter and snap positions off the UI thread, then attaches them to the wheel
	 * in onPostExecute. The weak reference lets both steps skip their work once the context is
	 * gone.
	 */
	class LoadApps extends AsyncTask<String, Void, String> {

		private final WeakReference<Context> contextRef;
		public LoadApps(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected String doInBackground(String... args) {
			Context context = contextRef.get();
			if(context != null) {
				// The app list is cached in the shared WheelData, so only the first run queries
				// the package manager. It is wrapped as a synchronized list.
				if (WheelData.getInstance(context).appList == null) {
					WheelData.getInstance(context).appList = Collections.synchronizedList(WheelHelper.getLauncherApps(ColorPreviewActivity.this, packageManager));
				}

				if (WheelData.getInstance(context).appList != null) {
					// A fresh adapter is built on every run, and buildSnapPositions reads it, so
					// the two calls must stay in this order.
					appAdapter = new AppListAdapter(context, R.layout.item_wheel_app, WheelData.getInstance(context).appList, false);
					buildSnapPositions();
				}
			}
			// The argument is passed through unchanged; onPostExecute does not use it.
			return args[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String o) {
			try {
				Context context = contextRef.get();
				if (context != null) {
					// Runs on the UI thread. If the app list was null, appAdapter keeps whatever
					// value it had before.
					wheelListView.setAdapter(appAdapter);


					// Snap positions are applied only when the snap-to-letter setting is on.
					if (WheelData.getInstance(context).snapToLetter) {
						wheelListView.setSnapPositions(snapPositions);
					}

					loading = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(o);
		}
	}

	private void setupWheel() {
		wheelListView = findViewById(R.id.wheel_list);
		wheelListView.setRingAnimation(new WheelAnimator(wheelListView));
		letterTextView = findViewById(R.id.letterTextView);
		letterImage = findViewById(R.id.letterImageView);
		findViewById(R.id.searchTextView).setVisibility(View.GONE);


		// The shadow radius is two density units in pixels; for example, density 3 gives a 6 px
		// glow.
		letterTextView.setShadowLayer(WheelData.getInstance(this).density*2, 0, 0, WheelData.getInstance(this).letterTextShadowColor);

		// Assigned here, before loadApps starts the task that passes it to
		// WheelHelper.getLauncherApps.
		packageManager = getPackageManager();
		addButton = findViewById(R.id.button_add);

		backButton = findViewById(R.id.button_back);
		backButton.setPressed(true);
		// Consumes every touch and re-asserts the pressed state, so the button never handles a
		// click on this screen.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				backButton.setPressed(true);
				return true;
			}
		});

		mainLayout = findViewById(R.id.main);

		bottomImage = findViewById(R.id.bottom);

		wheelListView.setFastScrollEnabled(true);
		wheelListView.setInfiniteScroll(false);

		wheelListView.setDynamics(new FlingAnimation(0.93f));

		// selectedIndex is still -1 at this point, so every themed drawable is applied.
		applyThemeColors();

		layoutViews();


	}

	/**
	 * Scales each wheel part's dimension resource by wheelScale; for example, a 300 px wheel_width
	 * at scale 0.8 gives 240 px.
	 */
	private void layoutViews() {
		CoordinatorLayout.LayoutParams p;
		int size;
		Point screen = getScreenSize();
		int h = screen.y;
		int w = screen.x;

		mainLayout.measure(w, h);
		// The pivot sits at the vertical middle of the layout's measured height.
		mainLayout.setPivotY(mainLayout.getMeasuredHeight()/2);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
		lp.width = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_width) * WheelData.getInstance(this).wheelScale);
		lp.height = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(this).wheelScale);
		mainLayout.setLayoutParams(lp);

		// The horizontal pivot is on the side the wheel sticks to: 0 for left, otherwise the
		// screen width.
		if(WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT){
			mainLayout.setPivotX(0);
		}else{
			mainLayout.setPivotX(w);
		}

		// The letter image and the letter text share the same scaled square size.
		p = (CoordinatorLayout.LayoutParams) letterImage.getLayoutParams();
		size = (int) (getResources().getDimensionPixelSize(R.dimen.letter_size) * WheelData.getInstance(this).wheelScale);
		p.width = size;
		p.height = size;
		letterImage.setLayoutParams(p);


		p = (CoordinatorLayout.LayoutParams) letterTextView.getLayoutParams();
		size = (int) (getResources().getDimensionPixelSize(R.dimen.letter_size) * WheelData.getInstance(this).wheelScale);
		p.width = size;
		p.height = size;
		letterTextView.setLayoutParams(p);


		p = (CoordinatorLayout.LayoutParams) bottomImage.getLayoutParams();
		p.width = (int) (getResources().getDimensionPixelSize(R.dimen.bottom_width) * WheelData.getInstance(this).wheelScale);
		p.height = (int) (getResources().getDimensionPixelSize(R.dimen.bottom_height) * WheelData.getInstance(this).wheelScale);
		bottomImage.setLayoutParams(p);


		// Both buttons are square, with buttons_width used for width and height.
		p = (CoordinatorLayout.LayoutParams) addButton.getLayoutParams();
		p.width = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
		p.height = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
		addButton.setLayoutParams(p);

		p = (CoordinatorLayout.LayoutParams) backButton.getLayoutParams();
		p.width = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
		p.height = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
		backButton.setLayoutParams(p);

		// The letter text size is 35 dp scaled; at scale 0.8 it becomes 28 dp.
		letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,WheelData.getInstance(this).wheelScale*35);
	}


	private void setupColorList() {
		recyclerContainer = findViewById(R.id.recycler_container);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// A single-column grid, so the color slots stack vertically.
		int cols = 1;
		RecyclerView.LayoutManager layout = new GridLayoutManager(this, cols);

		recyclerView.setLayoutManager(layout);

		setupColorAdapter();

		// Cancelling only restores the back button's pressed look. Confirming updates the
		// adapter's slot and then persists the color through saveColor.
		colorPicker.setListener(new PickerListener(){
			@Override
			public void onCancel() {
				backButton.setPressed(true);
			}

			@Override
			public void onColorSelected(int color) {
				colorAdapter.setItemColor(selectedIndex, color);
				DebugLog.log("ColorPreviewActivity", "onOk", color);
				saveColor(color);
			}
		});

		// The target and the color preview stay hidden until showPicker runs.
		targetImage = findViewById(R.id.image_view_target);
		colorView = findViewById(R.id.color_view);
		colorLayout = findViewById(R.id.color_layout);
		targetImage.setVisibility(View.GONE);
		colorLayout.setVisibility(View.GONE);



		wallpaperButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only on API 23 and later, and only when storage access is missing, does this
				// request it. The result arrives in onRequestPermissionsResult with code 99;
				// otherwise the click does nothing.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
					}
				}
			}
		});

	}


	/**
	 * On success the wallpaper replaces the gradient and the button is hidden. On any exception,
	 * both the gradient and the button stay.
	 */
	private void loadWallpaper(){
		try {
			WallpaperManager wm = WallpaperManager.getInstance(this);
			Drawable img = wm.getDrawable();
			backgroundImage.setImageDrawable(img);

			wallpaperButton.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Copies each theme color into an IntHolder list the adapter owns. Edits reach WheelData only
	 * through saveColor.
	 */
	private void setupColorAdapter() {
		List<IntHolder> data = new ArrayList<>();

		for(int i = 0; i< WheelData.getInstance(this).themeColorData.colors.size(); i++){
			data.add(new IntHolder(WheelData.getInstance(this).themeColorData.colors.get(i)));
		}


		colorAdapter = new ThemeColorAdapter(this, data);

		// onColorClicked opens the color dialog, onColorSet saves the given color directly, and
		// onPickFromWallpaper opens the wallpaper picker. Each first records which slot is being
		// edited.
		colorAdapter.setOnColorListener(new ThemeColorAdapter.OnColorListener() {
			@Override
			public void onColorClicked(int i, int color) {

				selectedIndex = i;
				colorPicker.show(ColorPreviewActivity.this, color);
			}

			@Override
			public void onColorSet(int i, int color) {
				selectedIndex = i;
				saveColor(color);
			}

			@Override
			public void onPickFromWallpaper(int i) {
				selectedIndex = i;

				// Wallpaper picking starts only when the background holds a bitmap, not the
				// gradient placeholder.
				if(backgroundImage.getDrawable() instanceof BitmapDrawable){
					showPicker();
				}
			}
		});

		recyclerView.setAdapter(colorAdapter);



		colorAdapter.attachToRecyclerView(recyclerView);

	}

	/**
	 * Places the preview above the target's centre: x = targetX + size/2 − offset/2 and y =
	 * targetY + size/2 − 2·offset. With size 48, offset 32 and the target at (100, 200), the
	 * preview lands at (108, 160).
	 */
	public void showPicker() {

		recyclerContainer.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		targetImage.setVisibility(View.VISIBLE);
		colorLayout.setVisibility(View.VISIBLE);
		backgroundImage.setOnTouchListener(pickTouchListener);


		float targetSize = getResources().getDimension(R.dimen.target_size);

		float offset = getResources().getDimension(R.dimen.thumb_color_size);
		float x = targetImage.getX();
		float y = targetImage.getY();

		float dx = targetSize*0.5f;
		float dy = targetSize*0.5f;



		colorLayout.setX(x+dx-offset*0.5f);
		colorLayout.setY(y+dy-offset*2);


		// This cast relies on onPickFromWallpaper opening the picker only when the background
		// holds a BitmapDrawable. The gradient placeholder never does.
		wallpaperBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

		// pick the color under the centre of the target, mapped into bitmap coordinates
		float[] eventXY = new float[] {targetImage.getX()+targetSize*0.5f, targetImage.getY()+targetSize*0.5f};
		Matrix invertMatrix = new Matrix();
		// Inverting the image matrix turns view coordinates into bitmap pixel coordinates, which
		// accounts for how the wallpaper is scaled in the ImageView.
		backgroundImage.getImageMatrix().invert(invertMatrix);
		invertMatrix.mapPoints(eventXY);

		// Takes an initial sample so the preview shows a color before the first touch.
		pickColorAt((int)eventXY[0], (int)eventXY[1]);
	}

	private void saveColor(int color){
		DebugLog.log("ColorPreviewActivity", "updateColor", color, WheelData.getInstance(this).themeColorData.packageName);

		// Only indices below the list size are written.
		if(WheelData.getInstance(this).themeColorData != null && WheelData.getInstance(this).themeColorData.colors.size() > selectedIndex) {
			WheelData.getInstance(this).themeColorData.colors.set(selectedIndex, color);

			// With selectedIndex set, only the parts whose drawables use this slot are refreshed.
			applyThemeColors();

			try {
				// The whole theme is rewritten into a new file. A write error is only printed, and
				// the in-memory change remains.
				File tempFile = new File(getFilesDir(), "structure.json");
				if (tempFile.exists()) {
					tempFile.delete();
				}
				FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
				ThemeJson.write(fileOutputStream,WheelData.getInstance(this).themeColorData);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			backButton.setPressed(true);
			// Editing the text color slot stops the wheel and reloads the apps so the rows are
			// rebuilt.
			if(WheelData.getInstance(this).themeColorData.textColorIndex == selectedIndex){
				wheelListView.stopMotion();
				loadApps();
			}
			AppPreferences.getInstance(this).putString("themePackage", WheelData.getInstance(this).themeColorData.packageName, true);
		}
	}

	/**
	 * Each touch event moves the target and samples the pixel under the finger. ACTION_UP ends
	 * picking and saves the color sampled by the previous event, not the lift point.
	 */
	View.OnTouchListener pickTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {


			if(event.getAction() == MotionEvent.ACTION_UP) {
				exitPicker();
				return true;
			}

			// map the touch point into bitmap coordinates
			float[] eventXY = new float[] {event.getX(), event.getY()};
			Matrix invertMatrix = new Matrix();
			((ImageView)v).getImageMatrix().invert(invertMatrix);
			invertMatrix.mapPoints(eventXY);
			int eventX = (int) eventXY[0];
			int eventY = (int) eventXY[1];

			float offset = getResources().getDimension(R.dimen.thumb_color_size);
			float targetSize = getResources().getDimension(R.dimen.target_size);

			float x = event.getX();
			float y = event.getY();

			// The preview sits half its size left of the finger and two sizes above it. The target
			// is centred on the finger.
			float dx = offset*0.5f;
			float dy = offset*2f;

			float ox = targetSize*0.5f;
			float oy = targetSize*0.5f;

			// keep the color preview on screen by moving it below the finger near the top edge
			float layoutY = y-dy;
			// Near the top edge the preview moves down three sizes, ending one size below the
			// finger. For example, with y = 20 and offset 32: 20 − 64 = −44, and −44 + 96 = 52.
			if (layoutY < 0){
				layoutY += offset*3f;
			}

			colorLayout.setX(x-dx);
			colorLayout.setY(layoutY);

			targetImage.setX(x-ox);
			targetImage.setY(y-oy);


			pickColorAt(eventX, eventY);

			return true;
		}
	};

	/**
	 * Removing the touch listener stops later touches from sampling. The picked color then goes to
	 * the adapter slot and to saveColor.
	 */
	private void exitPicker() {

		backgroundImage.setOnTouchListener(null);
		recyclerContainer.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
		targetImage.setVisibility(View.GONE);
		colorLayout.setVisibility(View.GONE);



		colorAdapter.setItemColor(selectedIndex, pickedColor);

		saveColor(pickedColor);



	}

	/**
	 * Clamps the point into the bitmap so getPixel stays in range; for example, with width 1080, x
	 * = 1200 becomes 1079 and x = −5 becomes 0.
	 */
	private void pickColorAt(int x, int y){
		if(x < 0){
			x = 0;
		}else if(x > wallpaperBitmap.getWidth()-1) {
			x = wallpaperBitmap.getWidth()-1;
		}

		if(y < 0){
			y = 0;
		}else if(y > wallpaperBitmap.getHeight()-1) {
			y = wallpaperBitmap.getHeight()-1;
		}


		pickedColor = wallpaperBitmap.getPixel(x, y);

		colorView.setBackgroundColor(pickedColor);
	}

	/**
	 * Each item is compared only with the previous one, so a letter that reappears later starts a
	 * new run. Labels "Apple", "Atlas", "Bing", "camera" give [0, 2, 3]. Null items and empty
	 * labels count as '?'. Index 0 is recorded unless the first label starts with a space.
	 */
	private void buildSnapPositions() {
		List<Integer> values = new ArrayList<Integer>();
		char prevLetter = ' ';
		char currentLetter;

		for (int i = 0; i < appAdapter.getCount(); i++) {
			AppEntry item = appAdapter.getItem(i);
			if (item != null && item.label.length() > 0) {
				currentLetter = Character.toUpperCase(item.label.charAt(0));
			} else {
				currentLetter = '?';
			}

			if (currentLetter != prevLetter) {
				prevLetter = currentLetter;
				values.add(i);
			}
		}

		snapPositions = values.toArray(new Integer[values.size()]);
	}

	private void applyThemeColors(){

		// Both the letter text color and the wheel text color come from the theme's text color
		// slot.
		WheelData.getInstance(this).letterTextColor = WheelData.getInstance(this).themeColorData.colors.get(WheelData.getInstance(this).themeColorData.textColorIndex);
		WheelData.getInstance(this).wheelTextColor = WheelData.getInstance(this).themeColorData.colors.get(WheelData.getInstance(this).themeColorData.textColorIndex);

		Drawable d;
		// Each part is reloaded when nothing is selected yet (-1), or when WheelHelper reports
		// that its drawable uses the edited slot.
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(ColorPreviewActivity.this, "button_add_right", selectedIndex)){

			d = WheelHelper.getDefaultDrawable(ColorPreviewActivity.this,"button_add_right");
			addButton.setBackgroundDrawable(d);

		}
		if (selectedIndex == -1 ||WheelHelper.isColorInTheme(ColorPreviewActivity.this, "button_back_right", selectedIndex)) {

			d = WheelHelper.getDefaultDrawable(ColorPreviewActivity.this,"button_back_right");
			backButton.setBackgroundDrawable(d);

		}
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(ColorPreviewActivity.this, "bottom_right", selectedIndex)) {

			d = WheelHelper.getDefaultDrawable(ColorPreviewActivity.this,"bottom_right");
			bottomImage.setImageDrawable(d);

		}
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(ColorPreviewActivity.this, "bg_right", selectedIndex)) {
			d = WheelHelper.getDefaultDrawable(ColorPreviewActivity.this, "bg_right");
			wheelListView.setBackgroundDrawable(d);
		}
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(this, "scrollbg_right", selectedIndex)){
			d = WheelHelper.getDefaultDrawable(this, "scrollbg_right");
			wheelListView.getFastScroller().setOverlay(d);
		}
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(this, "scrollfg_right", selectedIndex)){
			d = WheelHelper.getDefaultDrawable(this, "scrollfg_right");
			wheelListView.getFastScroller().setBackground(d);
		}
		// The letter text color is set every time, whichever slot changed.
		letterTextView.setTextColor(WheelData.getInstance(this).letterTextColor);
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(this, "thumb", selectedIndex)){
			d = WheelHelper.getDefaultDrawable(this, "thumb");
			wheelListView.getFastScroller().setThumb(d);
			// Redraws the wheel so the new thumb shows.
			wheelListView.invalidate();
		}
		if (selectedIndex == -1 || WheelHelper.isColorInTheme(this, "bg_letter", selectedIndex)){
			d = WheelHelper.getDefaultDrawable(this, "bg_letter");
			letterImage.setImageDrawable(d);
		}
	}



}
