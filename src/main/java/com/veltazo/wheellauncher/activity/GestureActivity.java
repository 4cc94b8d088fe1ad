/*
 * Lets the user bind each of nine wheel gestures to the item named by the intent's "id" extra, or
 * to opening the launcher itself, and test a gesture by drawing on an icon. onCreate loads
 * settings, picks a layout by stick side, shows the wallpaper behind the screen and builds a
 * one-column list whose rows come from WheelData's gesture item list and launchGesture. Tapping a
 * row passes its slot to assignGesture, which writes preferences and the WrapperStore and clears
 * that gesture from other holders; the list is then rebuilt. The touch listener feeds
 * WheelGestures with offsets from the touch-down point, and on release the recognized code
 * highlights its row and vibrates. All settings are shared through the WheelData singleton.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelGestures;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestureActivity extends BaseFullscreenActivity {
    private RecyclerView recyclerView;
    private GestureAdapter adapter;
    /**
     * Id of the item being assigned, read from the "id" extra; -2 takes the launch-gesture branch
     * in assignGesture and the broadcast branch in onPause.
     */
    private long gestureId;
    private ImageView backgroundView;
    private ImageView reminderIcon;
    private Vibrator vibrator;
    /**
     * Touch-down coordinates, kept so each move point is sent to WheelGestures as an offset from
     * where the stroke began.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * Reloads gestureItemList from storage, then builds one row per slot 1 to 9. Because the inner
     * loop keeps going, the last item holding a slot wins. launchGesture then overrides both: if
     * launchGesture is 3 and an item also holds 3, row 3 shows "Wheel Launcher" with id -2. The
     * adapter's list is replaced and fully redrawn.
     */
    private void reloadGestures() {
        List<GestureItem> list = new ArrayList<>();
        WheelData.getInstance(this).gestureItemList = IconPackHelper.loadGestureItems(this);
        for (int i = 1; i <= 9; i++) {
            String name = getResources().getString(R.string.not_set);
            // -1 marks a row with nothing assigned.
            long id = -1L;
            if (WheelData.getInstance(this).gestureItemList != null) {
                for (WrapperInfo item : WheelData.getInstance(this).gestureItemList) {
                    if (item.getGesture() == i) {
                        name = item.getLabel(this);
                        id = item.getId();
                    }
                }
            }
            if (WheelData.getInstance(this).launchGesture == i) {
                name = "Wheel Launcher";
                id = -2;
            }
            GestureItem item = new GestureItem(i, name, id);
            list.add(item);
        }
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * A haptic value of 0 turns vibration off and -1 (the default) uses the view's own haptic
     * feedback, as on the trigger. Otherwise it is passed as the duration in milliseconds, and the
     * vibrator is fetched again if it was null.
     */
    private void vibrate() {
        if (WheelData.getInstance(this).haptic == -1) {
            reminderIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (WheelData.getInstance(this).haptic != 0) {
            if(vibrator != null){
                vibrator.vibrate(WheelData.getInstance(this).haptic);
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator != null) {
                    vibrator.vibrate(WheelData.getInstance(this).haptic);
                }
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must be loaded before the WheelData fields below are read.
        WheelHelper.loadAllSettings(this, true);
        Intent intent = getIntent();
        // With no extras there is no target id, so the screen closes; the return keeps the layout
        // from being set on a finishing activity.
        if (intent.getExtras() == null) {
            finish();
            return;
        }
        // Bundle.getLong yields 0 when "id" is absent from a non-empty bundle.
        gestureId = intent.getExtras().getLong("id");

        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            setContentView(R.layout.activity_gestures_left);
        } else {
            setContentView(R.layout.activity_gestures);
        }

        backgroundView = findViewById(R.id.iv_background);
        // The background is filled before the list is set up.
        loadBackground();
        setupViews();

        WheelData.getInstance(this).resumeID = -2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unless the target is the launcher (-2), AppService shows the launcher when this screen
        // is paused; for -2 a "settings.action.PAUSED" broadcast carrying this package name is
        // sent instead.
        if (gestureId != -2) {
            AppService.showLauncher(this, true);
        } else {
            Intent intent = new Intent();
            intent.setAction("settings.action.PAUSED");
            intent.putExtra("package", this.getPackageName());
            getApplicationContext().sendBroadcast(intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 99 matches the one loadBackground uses; the wallpaper load is retried only
        // when the first permission was granted.
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    backgroundView.setImageDrawable(wallpaperManager.getDrawable());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A failure to start the service is only logged, so resuming continues.
            AppService.startStandOut(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads gesture items only when the list is null or empty; wrapperList is loaded first if
     * null, wrapped in a synchronized list. Builds the same nine rows as reloadGestures, then
     * creates the adapter and its listener. Selecting a row assigns that row's slot to gestureId;
     * the close icon resets the row's own item to gesture 0.
     */
    private void setupAdapter() {
        if (WheelData.getInstance(this).gestureItemList == null || WheelData.getInstance(this).gestureItemList.size() == 0) {
            if (WheelData.getInstance(this).wrapperList == null) {
                WheelData.getInstance(this).wrapperList = Collections.synchronizedList(IconPackHelper.loadWrappers(this, -2));
            }
            WheelData.getInstance(this).gestureItemList = IconPackHelper.loadGestureItems(this);
        }

        List<GestureItem> list = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            String name = getResources().getString(R.string.not_set);
            long id = -1;
            if (WheelData.getInstance(this).gestureItemList != null) {
                for (WrapperInfo item : WheelData.getInstance(this).gestureItemList) {
                    if (item.getGesture() == i) {
                        name = item.getLabel(this);
                        id = item.getId();
                    }
                }
            }
            if (WheelData.getInstance(this).launchGesture == i) {
                name = "Wheel Launcher";
                id = -2;
            }
            GestureItem item = new GestureItem(i, name, id);
            list.add(item);
        }
        adapter = new GestureAdapter(this, list);
        adapter.setListener(new GestureListener() {
            @Override
            public void onGestureSelected(int position, int gesture) {
                // The assigned item is always the one from the intent, not the tapped row's
                // current item.
                assignGesture(gesture, gestureId);
                reloadGestures();

                Bundle b = new Bundle();
                // The slot number is logged as a string under the "Gesture" event.
                b.putString("GestureIndex", String.valueOf(gesture));
                AnalyticsTracker.getInstance(GestureActivity.this).logEvent("Gesture", b);
            }

            @Override
            public void onGestureReset(int position, long id) {
                // Resetting a "Wheel Launcher" row passes id -2, so assignGesture stores
                // launchGesture 0.
                assignGesture(0, id);
                reloadGestures();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Walks the rows, tracking the adapter position j, and highlights the row whose slot equals
     * the recognized code. Slots are 1 to 9 and distinct, so at most one row matches; a code
     * matching no slot does nothing. If the row is off screen the holder is null and highlightItem
     * skips it, but the vibration still runs.
     */
    private void refreshGestureAt(int gesture) {
        int j = 0;
        for (GestureItem item : adapter.items) {
            if (item.index == gesture) {
                adapter.highlightItem(
                        (GestureAdapter.ItemViewHolder)recyclerView.findViewHolderForAdapterPosition(j));
                vibrate();
            }
            j++;
        }
    }

    /**
     * Shows the system wallpaper. If that throws on Android M or later and storage read permission
     * is missing, it is requested with code 99; onRequestPermissionsResult then retries the load.
     */
    private void loadBackground(){
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            backgroundView.setImageDrawable(wallpaperManager.getDrawable());
        } catch (Exception e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
                }
            }
        }
    }

    private void setupViews() {
        // Fetched once here; vibrate fetches it again if it came back null.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager lm = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(lm);
        // Needs recyclerView assigned above, since setupAdapter attaches the adapter to it.
        setupAdapter();

        reminderIcon = findViewById(R.id.reminder_icon_view);

        // Sets the static threshold in WheelGestures from a dimension resource, so it is in pixels
        // for this screen's density.
        WheelGestures.sensitivity = getResources().getDimensionPixelSize(R.dimen.gesture_threshold);
        reminderIcon.setOnTouchListener(touchListener);
    }

    /**
     * One row: slot index 1 to 9, the shown label, and itemId, which is -1 when unset, -2 for the
     * launcher, or a wrapper id.
     */
    class GestureItem {
        public int index;
        public String label;
        private long itemId;

        public GestureItem(int index, String label, long id) {
            this.index = index;
            this.label = label;
            this.itemId = id;
        }
    }

    public interface GestureListener {
        void onGestureSelected(int position, int gesture);

        void onGestureReset(int position, long id);
    }

    /**
     * Binds GestureItem rows to item_gesture views and forwards row and close-icon clicks to the
     * listener.
     */
    class GestureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<GestureItem> items;
        private Context context;
        private GestureListener listener;

        public GestureAdapter(Context context, List<GestureItem> items) {
            this.items = items;
            this.context = context;
        }

        /**
         * Puts a new TransitionDrawable on the row that fades from the accent color to white over
         * 2000 ms; any resource failure is only logged.
         */
        public void highlightItem(ItemViewHolder holder) {
            if(holder != null) {
                try {
                    ColorDrawable[] color = {new ColorDrawable(getResources().getColor(R.color.colorAccent)), new ColorDrawable(getResources().getColor(R.color.colorWhite))};
                    TransitionDrawable trans = new TransitionDrawable(color);
                    holder.container.setBackground(trans);
                    trans.startTransition(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_gesture, null);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            ((ItemViewHolder) viewHolder).labelView.setText(items.get(i).label);
            // Unset rows, with a null label or the not_set text, are grey and hide the close icon,
            // so there is nothing to reset.
            if (items.get(i).label == null || items.get(i).label.equals(getResources().getString(R.string.not_set))) {
                ((ItemViewHolder) viewHolder).labelView.setTextColor(getResources().getColor(R.color.colorMediumGray));
                ((ItemViewHolder) viewHolder).closeIcon.setVisibility(View.INVISIBLE);
            } else {
                ((ItemViewHolder) viewHolder).labelView.setTextColor(getResources().getColor(R.color.colorAccent));
                ((ItemViewHolder) viewHolder).closeIcon.setVisibility(View.VISIBLE);
            }

            try {
                VectorDrawableCompat icon = null;
                // Picks the icon by slot; an index outside 1 to 9 leaves icon null, which clears
                // the image.
                switch (items.get(i).index) {
                    case 1:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_up, null);
                        break;
                    case 2:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_up_down, null);
                        break;
                    case 3:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_up_out, null);
                        break;
                    case 4:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_down, null);
                        break;
                    case 5:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_down_up, null);
                        break;
                    case 6:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_down_out, null);
                        break;
                    case 7:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_out, null);
                        break;
                    case 8:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_out_up, null);
                        break;
                    case 9:
                        icon = VectorDrawableCompat.create(context.getResources(),
                                    R.drawable.ic_gesture_out_down, null);
                        break;
                }
                ((ItemViewHolder) viewHolder).iconView.setImageDrawable(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setItems(List<GestureItem> items) {
            this.items = items;
        }

        public void setListener(GestureListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView labelView;
            public AppCompatImageView iconView;
            public AppCompatImageView closeIcon;
            public RelativeLayout container;

            public ItemViewHolder(View v) {
                super(v);
                closeIcon = v.findViewById(R.id.icon_close);
                iconView = v.findViewById(R.id.icon);
                // The icon is mirrored horizontally when the wheel sticks to the left side.
                if (WheelData.getInstance(context).stickSide == WheelData.getInstance(context).STICK_LEFT) {
                    iconView.setScaleX(-1);
                }
                container = v.findViewById(R.id.base);
                labelView = v.findViewById(R.id.textView);
                v.setOnClickListener(this);
                closeIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while the adapter is changing; such clicks are dropped.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The row and its close icon share this listener, so the clicked view decides
                // between reset and select.
                if (v == closeIcon) {
                    if (listener != null) {
                        listener.onGestureReset(position, items.get(position).itemId);
                    }
                } else if (listener != null) {
                    listener.onGestureSelected(position, items.get(position).index);
                }
            }
        }
    }

    /**
     * Gesture 0 removes an assignment. For -2 the slot becomes the launch gesture and tap
     * launching is turned off. For other ids, the in-memory item and the stored row are both
     * updated.
     */
    public void assignGesture(int gestureIndex, long itemId) {
        // The launch branch does not reload gestureItemList or set resetFolder; the listener's
        // reloadGestures call afterwards reloads the list. Passing -2 to clearConflictingGestures
        // skips its launcher check, so every wrapper holding this gesture loses it.
        if(itemId == -2){
            AppPreferences.getInstance(GestureActivity.this).putInt("launchGesture", gestureIndex, false);
            WheelData.getInstance(GestureActivity.this).launchGesture = gestureIndex;
            // clear tap
            AppPreferences.getInstance(GestureActivity.this).putBoolean("tapEnabled", false, true);
            WheelData.getInstance(GestureActivity.this).tapEnabled = false;
            // Conflicts are cleared, and the store is opened, only when wrapperList is
            // loaded.
            if (WheelData.getInstance(GestureActivity.this).wrapperList != null) {
                WrapperStore store = new WrapperStore(GestureActivity.this);
                store.openWritableDatabase();

                clearConflictingGestures(gestureIndex, store, -2);

                store.close();
            }
        } else {
            if (WheelData.getInstance(GestureActivity.this).wrapperList != null) {
                WrapperStore store = new WrapperStore(GestureActivity.this);
                // The store stays open for the gesture write and the conflict scan, and is closed
                // afterwards.
                store.openWritableDatabase();

                // If no item has this id, nothing is written and no conflicts are cleared.
                WrapperInfo item = IconPackHelper.findById(GestureActivity.this, itemId);
                if(item != null) {
                    item.setGesture(gestureIndex);
                    store.setGesture(itemId, gestureIndex);
                }

                if(item != null) {
                    // With gesture 0 this rewrites items already at 0 as 0; if launchGesture is
                    // also 0, it returns early without scanning.
                    clearConflictingGestures(gestureIndex, store, item.getId());
                }

                store.close();
            }

            // Reloaded after the writes so the list reflects the stored gestures.
            WheelData.getInstance(GestureActivity.this).gestureItemList = IconPackHelper.loadGestureItems(GestureActivity.this);
            WheelData.getInstance(GestureActivity.this).resetFolder = true;
        }
    }

    /**
     * Needs an open store from the caller. For a non-launcher item, the launcher gives up the
     * gesture first and the method returns: assigning 4 to item 12 while launchGesture is 4 sets
     * launchGesture to 0 and checks no wrapper. Otherwise it scans top-level wrappers, and the
     * contents of type 7 entries, setting any other holder of the gesture to 0 in memory and in
     * the store.
     */
    private void clearConflictingGestures(int gestureIndex, WrapperStore store, long itemId) {


        // check if the launcher's own launch gesture matches this
        if (itemId != -2) {
            if (WheelData.getInstance(GestureActivity.this).launchGesture == gestureIndex) {
                // remove conflicting gesture
                AppPreferences.getInstance(GestureActivity.this).putInt("launchGesture", 0, false);
                WheelData.getInstance(GestureActivity.this).launchGesture = 0;
                return;
            }
        }

        if (WheelData.getInstance(GestureActivity.this).wrapperList != null) {
            for (int i = 0; i < WheelData.getInstance(GestureActivity.this).wrapperList.size(); i++) {
                WrapperInfo item = WheelData.getInstance(GestureActivity.this).wrapperList.get(i);

                // items inside folders
                if (item.getType() == 7) {
                    // Contents are looked up by the type 7 entry's id within wrapperList.
                    List<WrapperInfo> items = WheelHelper.findFolderContents(GestureActivity.this, WheelData.getInstance(GestureActivity.this).wrapperList, item.getId());
                    for (int j = 0; j < items.size(); j++) {
                        WrapperInfo folderItem = items.get(j);
                        if (itemId == folderItem.getId()) {
                            // don't clear the selected item
                            continue;
                        }
                        if (folderItem.getGesture() == gestureIndex) {
                            // remove conflicting gesture
                            folderItem.setGesture(0);
                            store.setGesture(folderItem.getId(), 0);
                        }
                    }
                }

                // This skip comes after the folder scan, so a selected type 7 entry still has its
                // contents cleared.
                if (itemId == item.getId()) {
                    // skip gesture selected item
                    continue;
                }
                if (item.getGesture() == gestureIndex) {
                    // remove conflicting gesture
                    item.setGesture(0);
                    store.setGesture(item.getId(), 0);
                }
            }
        }
    }

    /**
     * Records a stroke on the reminder icon and, on release, shows which row it matched. No points
     * are reset, recorded or recognized while WheelData.movable is true.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    if (!WheelData.getInstance(GestureActivity.this).movable) {
                        WheelGestures.reset();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The offset from the down point is what WheelGestures receives; for example,
                    // a move from (100, 200) to (100, 80) adds (0, -120).
                    final int dx = (int) (event.getX() - touchDownX);
                    final int dy = (int) (event.getY() - touchDownY);
                    if (!WheelData.getInstance(GestureActivity.this).movable) {
                        WheelGestures.addPoint(dx, dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!WheelData.getInstance(GestureActivity.this).movable) {
                        // The returned code is compared with the row slots 1 to 9 in
                        // refreshGestureAt.
                        index = WheelGestures.getGestureCode(GestureActivity.this, 500);

                        refreshGestureAt(index);
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event keeps move and up events coming to this listener.
            return true;
        }
    };
}
