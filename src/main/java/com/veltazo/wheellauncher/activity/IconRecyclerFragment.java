/*
 * Shows the items of WheelData's cached wrapper list in a horizontal list. The user can select an
 * item and give it a new icon, taken either from a drawable in a resource package or from the
 * cropped gallery image, or reset one icon or all of them. Loading and folder navigation go
 * through IconRecyclerLoadTask, which sets parentId and hands the level's items to showWrappers.
 * Icon changes go through IconRecyclerUpdateTask, which calls applyDrawableIcon, applyCroppedIcon,
 * resetIcon or resetAllIcons off the main thread and then refreshes the adapter. The adapter
 * callbacks write the selection fields that those background methods read. Items of type 10 and 12
 * swap in an IconNameAdapter, whose picks are saved as files in the custom directories instead of
 * the store.
 */
package com.veltazo.wheellauncher.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.adapters.IconBrowserAdapter;
import com.veltazo.wheellauncher.adapters.IconNameAdapter;
import com.veltazo.wheellauncher.adapters.WrapperClickListener;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.icons.IconSaveTask;
import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.helpers.BitmapDecoder;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IconRecyclerFragment extends Fragment {
    /**
     * Action strings for IconRecyclerUpdateTask, which compares them case-insensitively to choose
     * both the work and the adapter refresh.
     */
    static final String ACTION_RESET = "reset";
    static final String ACTION_RESET_ALL = "reset_all";
    static final String ACTION_UPDATE = "update";
    static final String ACTION_UPDATE_GALLERY = "update_gallery";
    /**
     * Rebuilt by each resetAllIcons run and filled by applyFinalIcons with every reverted item, so
     * that one broadcast can be sent per item.
     */
    private List<WrapperInfo> addedInfos;
    private File audioDir;
    private File customAudioDir;
    private File customTogglesDir;
    private File databaseDir;
    private View divider;
    private String iconName;
    private PackageManager packageManager;
    /**
     * Written by IconRecyclerLoadTask on its worker thread. -2 marks the top level, and navigateUp
     * passes this value to the load task to find its parent.
     */
    long parentId;
    /**
     * -1 means there is nothing selected to receive an icon; the apply and reset methods check it.
     */
    int position;
    private RecyclerView recycler;
    private Button resetButton;
    private WrapperInfo selectedInfo;
    private IconSelectionListener selectionListener;
    private File togglesDir;
    /**
     * Starts as the host intent's "id" extra, so that item is the preselected one; set to -1
     * whenever a selection is cleared.
     */
    Long selectedId;
    /**
     * -1 after navigation or deselection. It is 10 or 12 while a name list is shown, and that
     * routes applied icons to .togglesCustom or .audioCustom.
     */
    private int selectedType;

    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ImageView upButton;

    /**
     * Creates five hidden folders under the files directory. mkdirs leaves existing folders and
     * their contents in place, so running this on each onCreateView keeps saved files.
     */
    private void createDirs() {
        this.audioDir = new File(getActivity().getFilesDir(), ".audio");
        this.audioDir.mkdirs();
        this.togglesDir = new File(getActivity().getFilesDir(), ".toggles");
        this.togglesDir.mkdirs();
        this.customAudioDir = new File(getActivity().getFilesDir(), ".audioCustom");
        this.customAudioDir.mkdirs();
        this.customTogglesDir = new File(getActivity().getFilesDir(), ".togglesCustom");
        this.customTogglesDir.mkdirs();
        this.databaseDir = new File(getActivity().getFilesDir(), ".database");
        this.databaseDir.mkdirs();
    }

    /**
     * Disables reset and clears the selection, then reloads with openFolder false, so the load
     * task looks up parentId's own parent instead of opening parentId.
     */
    private void navigateUp(View view) {
        this.resetButton.setEnabled(false);
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(false);
        }
        this.selectedType = -1;
        new IconRecyclerLoadTask(this, getActivity().getApplicationContext()).execute(Boolean.FALSE, this.parentId);
    }

    /**
     * Reached only from IconNameAdapter clicks. The name becomes iconName, which names the file
     * the apply methods write and removeCustomIcon deletes.
     */
    private void setSelection(int selectedPosition, String name) {
        this.position = selectedPosition;
        this.iconName = name;
        this.resetButton.setEnabled(true);
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(true);
        }
    }

    /**
     * Walks the list depth-first, recursing into type 7 children. It reverts each item still named
     * "final_icon" except type 9 items and shortcut type 6 items, and records each reverted item
     * in addedInfos. It returns whether anything in this list or below it changed, and a null list
     * returns false. For example, a type 7 item with one custom child reverts the child, the
     * recursion returns true, and the type 7 item is flagged changed.
     */
    private boolean applyFinalIcons(WrapperStore wrapperStore, List<WrapperInfo> list) {
        boolean changed;
        boolean result = false;
        if (list != null) {
            changed = false;
            for (int i = 0; i < list.size(); i++) {
                WrapperInfo wrapperInfo = list.get(i);
                if (wrapperInfo.getType() == 7 && applyFinalIcons(wrapperStore, wrapperInfo.getChildren())) {
                    wrapperInfo.setChanged(true);
                    changed = true;
                }
                if (wrapperInfo.getIconName().equals("final_icon") && wrapperInfo.getType() != 9 && (wrapperInfo.getType() != 6 || !wrapperInfo.isShortcut())) {
                    applyDefaultIcon(wrapperStore, wrapperInfo);
                    this.addedInfos.add(wrapperInfo);
                    if (wrapperInfo.getType() == 7) {
                        wrapperInfo.setChanged(true);
                    }
                    changed = true;
                }
            }
        } else {
            changed = false;
        }
        if (list != null) {
            result = changed;
        }
        return result;
    }

    /**
     * Runs on the update task's worker thread and needs a selection (position not -1 and
     * selectedInfo set). It writes the default icon to the store, updates the folder icon, then
     * broadcasts SET_ICON with the item id and package name.
     */
    final void resetIcon() {
        // The activity check also drops the call when the screen closed while the task was queued.
        if (getActivity() != null && !getActivity().isFinishing() && this.position != -1 && this.selectedInfo != null) {
            WrapperStore wrapperStore = new WrapperStore(getActivity());
            wrapperStore.openWritableDatabase();
            applyDefaultIcon(wrapperStore, this.selectedInfo);
            wrapperStore.close();
            WheelHelper.refreshFolderIcon(getActivity(), this.selectedInfo);
            Intent intent = new Intent("settings.action.SET_ICON");
            intent.putExtra("itemId", this.selectedInfo.getItemId());
            intent.putExtra("package", getActivity().getPackageName());
            getActivity().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Maps an item's type to the icon name stored through updateIcon. Types 11 and 13 derive the
     * name from an intent extra via WheelHelper, and types not listed leave the store untouched.
     */
    private void applyDefaultIcon(WrapperStore wrapperStore, WrapperInfo wrapperInfo) {
        switch (wrapperInfo.getType()) {
            case 4:
                wrapperStore.updateIcon(wrapperInfo, "ic_apps");
                return;
            case 6:
                // Type 6 stores the component of the first activity that resolves its intent,
                // written as ComponentName.toString(). An empty result makes get(0) throw; the
                // catch then skips the item.
                List<ResolveInfo> queryIntentActivities = this.packageManager.queryIntentActivities(wrapperInfo.getIntent(), 0);
                try {
                    String packageName = queryIntentActivities.get(0).activityInfo.packageName;
                    String className = queryIntentActivities.get(0).activityInfo.name;
                    if (!(packageName == null || className == null)) {
                        wrapperStore.updateIcon(wrapperInfo, new ComponentName(packageName, className).toString());
                        return;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 7:
                wrapperStore.updateIcon(wrapperInfo, "ic_folder_bg");
                return;
            case 8:
                wrapperStore.updateIcon(wrapperInfo, "ic_recents");
                return;
            case 10:
                wrapperStore.updateIcon(wrapperInfo, "ic_toggles");
                return;
            case 11:
                wrapperStore.updateIcon(wrapperInfo, WheelHelper.getSettingsIconName(wrapperInfo.getIntent().getExtras().getString("systemShortcutType")));
                return;
            case 12:
                wrapperStore.updateIcon(wrapperInfo, "ic_music");
                return;
            case 13:
                wrapperStore.updateIcon(wrapperInfo, WheelHelper.getPopupIconName(wrapperInfo.getIntent().getExtras().getInt("accessibilityType")));
                return;
            case 15:
                wrapperStore.updateIcon(wrapperInfo, "ic_all_contacts");
                return;
            case 16:
                wrapperStore.updateIcon(wrapperInfo, "ic_file_manager");
                return;
            default:
                return;
        }
    }

    /**
     * Empties the custom audio and toggle folders and reverts every "final_icon" item in the
     * cached list within one open/close of the store. It then saves folder icons again for the
     * whole tree and finally sends one SET_ICON broadcast per reverted item, after the store is
     * closed.
     */
    final void resetAllIcons() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            clearCustomDirs();
            this.addedInfos = new ArrayList();
            WrapperStore wrapperStore = new WrapperStore(getActivity());
            wrapperStore.openWritableDatabase();
            // If the load task has not filled wrapperList yet, applyFinalIcons receives null and
            // changes nothing.
            applyFinalIcons(wrapperStore, WheelData.getInstance(getActivity()).wrapperList);
            wrapperStore.close();
            WheelHelper.saveFolderIconsRecursive(getActivity(), WheelData.getInstance(getActivity()).wrapperList);
            for (WrapperInfo next : this.addedInfos) {
                Intent intent = new Intent("settings.action.SET_ICON");
                intent.putExtra("itemId", next.getItemId());
                intent.putExtra("package", getActivity().getPackageName());
                getActivity().getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds the IconBrowserAdapter once and afterwards only swaps its items. A fresh adapter is
     * built when none exists or when an IconNameAdapter is showing, for example after a type 10 or
     * 12 item was opened. The first scroll goes to the adapter's selected position, which derives
     * from selectedId.
     */
    final void showWrappers(List<WrapperInfo> list) {
        if (this.adapter == null || !(this.adapter instanceof IconBrowserAdapter)) {
            this.adapter = new IconBrowserAdapter(getActivity(), list, this.selectedId, new WrapperClickListener() {
                @Override
                public void onSelectedItemClicked(int clickedPosition, WrapperInfo wrapperInfo) {
                    if (IconRecyclerFragment.this.selectionListener != null) {
                        IconRecyclerFragment.this.selectionListener.onSelectionChanged(false);
                    }
                    IconRecyclerFragment.this.selectedId = -1L;
                    IconRecyclerFragment.this.resetButton.setEnabled(false);
                    IconRecyclerFragment.this.selectedType = -1;
                    if (wrapperInfo.getType() == 7) {
                        IconRecyclerFragment.this.position = -1;
                        new IconRecyclerLoadTask(IconRecyclerFragment.this, IconRecyclerFragment.this.getActivity().getApplicationContext()).execute(Boolean.TRUE, wrapperInfo.getItemId());
                    } else if (wrapperInfo.getType() == 10) {
                        IconRecyclerFragment.this.position = -1;
                        ArrayList names = new ArrayList();
                        names.addAll(Arrays.asList(IconSaveTask.toggleIconNames));
                        IconRecyclerFragment.this.parentId = -2;
                        IconRecyclerFragment.this.selectedType = 10;
                        IconRecyclerFragment.this.setHeaderVisible(true);
                        IconRecyclerFragment.this.showIconNames(names);
                    } else if (wrapperInfo.getType() == 12) {
                        IconRecyclerFragment.this.position = -1;
                        ArrayList names = new ArrayList();
                        names.addAll(Arrays.asList(IconSaveTask.audioIconNames));
                        IconRecyclerFragment.this.selectedType = 12;
                        IconRecyclerFragment.this.showIconNames(names);
                        IconRecyclerFragment.this.parentId = -2;
                        IconRecyclerFragment.this.setHeaderVisible(true);
                    } else {
                        IconRecyclerFragment.this.position = clickedPosition;
                        IconRecyclerFragment.this.iconName = String.valueOf(wrapperInfo.getItemId());
                    }
                    IconRecyclerFragment.this.recycler.scrollToPosition(0);
                }

                @Override
                public void onItemSelected(int selectedPosition, WrapperInfo wrapperInfo) {
                    if (IconRecyclerFragment.this.selectionListener != null) {
                        IconRecyclerFragment.this.selectionListener.onSelectionChanged(true);
                    }
                    IconRecyclerFragment.this.selectedInfo = wrapperInfo;
                    if (IconRecyclerFragment.this.selectedInfo.getType() == 9 || (IconRecyclerFragment.this.selectedInfo.getType() == 6 && IconRecyclerFragment.this.selectedInfo.isShortcut())) {
                        IconRecyclerFragment.this.resetButton.setEnabled(false);
                    } else {
                        IconRecyclerFragment.this.resetButton.setEnabled(true);
                    }
                    IconRecyclerFragment.this.position = selectedPosition;
                    IconRecyclerFragment.this.selectedId = wrapperInfo.getItemId();
                    // The item id as text, used as the PNG file name under .database by the apply
                    // methods.
                    IconRecyclerFragment.this.iconName = String.valueOf(wrapperInfo.getItemId());
                }
            });
            this.recycler.setAdapter(this.adapter);
            this.recycler.scrollToPosition(((IconBrowserAdapter) this.adapter).getSelectedPosition());
            return;
        }
        ((IconBrowserAdapter) this.adapter).setItems(list);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the named drawable in the given package's resources, renders it and scales it to 48
     * dp square (96 px at density 2.0). Outside a name list it needs a real selection, meaning
     * both selectedId and position are not -1. It then stores the bitmap for the item, marks the
     * in-memory item "final_icon", saves a PNG named after the item id under .database, updates
     * the folder icon and broadcasts SET_ICON. In a type 10 or 12 list it only writes the file
     * named iconName into the matching custom folder.
     */
    final void applyDrawableIcon(Resources resources, String name, String packageName) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            float density = getActivity().getResources().getDisplayMetrics().density;
            Bitmap bitmap = null;
            try {
                // getIdentifier returns 0 for an unknown name, so getDrawable throws. The catch
                // then leaves bitmap null and nothing is saved.
                int identifier = resources.getIdentifier(name, "drawable", packageName);
                bitmap = IconRenderer.drawableToBitmap(resources.getDrawable(identifier));
                int size = (int) (density * 48.0f);
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                int type = this.selectedType;
                if (!(type == 12 || type == 10)) {
                    if (this.selectedId.longValue() != -1 && this.position != -1) {
                        WrapperStore wrapperStore = new WrapperStore(getActivity());
                        wrapperStore.openWritableDatabase();
                        wrapperStore.setCustomIcon(this.selectedId, bitmap);
                        wrapperStore.close();
                        // This is the marker applyFinalIcons searches for, so reset all will
                        // revert this item.
                        this.selectedInfo.setIconName("final_icon");
                        IconSaveTask.saveBitmap(this.databaseDir, bitmap, this.iconName);
                        WheelHelper.refreshFolderIcon(getActivity(), this.selectedInfo);
                        Intent intent = new Intent("settings.action.SET_ICON");
                        intent.putExtra("itemId", this.selectedId);
                        intent.putExtra("package", getActivity().getPackageName());
                        getActivity().getApplicationContext().sendBroadcast(intent);
                        return;
                    }
                    return;
                } else if (this.position != -1) {
                    IconSaveTask.saveBitmap(this.selectedType == 12 ? this.customAudioDir : this.customTogglesDir, bitmap, this.iconName);
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Follows the same storage steps as applyDrawableIcon, but the bitmap is the crop file written
     * by IconGalleryFragment, decoded and center-cropped to 48 dp square. A null decode leaves
     * everything unchanged.
     */
    final void applyCroppedIcon() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            String path = new File(getActivity().getFilesDir(), "SampleCropImage.png").getPath();
            if (path != null) {
                int dimensionPixelSize = (int) (getActivity().getResources().getDisplayMetrics().density * 48.0f);
                Bitmap decodeCenterCrop = BitmapDecoder.decodeCenterCrop(path, dimensionPixelSize, dimensionPixelSize);
                if (decodeCenterCrop != null) {
                    int type = this.selectedType;
                    if (!(type == 12 || type == 10)) {
                        if (this.selectedId.longValue() != -1 && this.position != -1) {
                            WrapperStore wrapperStore = new WrapperStore(getActivity());
                            wrapperStore.openWritableDatabase();
                            wrapperStore.setCustomIcon(this.selectedId, decodeCenterCrop);
                            wrapperStore.close();
                            this.selectedInfo.setIconName("final_icon");
                            IconSaveTask.saveBitmap(this.databaseDir, decodeCenterCrop, this.iconName);
                            WheelHelper.refreshFolderIcon(getActivity(), this.selectedInfo);
                            Intent intent = new Intent("settings.action.SET_ICON");
                            intent.putExtra("itemId", this.selectedId);
                            intent.putExtra("package", getActivity().getPackageName());
                            getActivity().getApplicationContext().sendBroadcast(intent);
                            return;
                        }
                        return;
                    } else if (this.position != -1) {
                        IconSaveTask.saveBitmap(this.selectedType == 12 ? this.customAudioDir : this.customTogglesDir, decodeCenterCrop, this.iconName);
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces whichever adapter is showing, which makes the next showWrappers build a new
     * IconBrowserAdapter. Clicks in the list go to setSelection.
     */
    private void showIconNames(List<String> list) {
        IconNameAdapter iconNameAdapter = new IconNameAdapter(getActivity(), this.selectedType, list);
        iconNameAdapter.setIconClickListener((clickedPosition, name) -> setSelection(clickedPosition, name));
        this.adapter = iconNameAdapter;
        this.recycler.setAdapter(iconNameAdapter);
    }

    final void setHeaderVisible(boolean visible) {
        if (visible) {
            this.divider.setVisibility(View.VISIBLE);
            this.upButton.setVisibility(View.VISIBLE);
            return;
        }
        this.divider.setVisibility(View.GONE);
        this.upButton.setVisibility(View.GONE);
    }

    /**
     * Called on the main thread by the reset button while a name list is shown. It deletes
     * iconName plus ".png" from the matching custom folder and redraws that row; for example,
     * iconName "x" in a type 12 list removes .audioCustom/x.png.
     */
    private void removeCustomIcon() {
        int type = this.selectedType;
        if (type == 12) {
            IconSaveTask.deleteFile(this.customAudioDir, this.iconName + ".png");
        } else if (type == 10) {
            IconSaveTask.deleteFile(this.customTogglesDir, this.iconName + ".png");
        }
        this.adapter.notifyItemChanged(this.position);
    }

    public void setSelectionListener(IconSelectionListener iconSelectionListener) {
        this.selectionListener = iconSelectionListener;
    }

    /**
     * Runs applyDrawableIcon off the main thread; the task afterwards redraws the row at position
     * if one is selected.
     */
    public void updateIcon(Resources resources, String name, String packageName) {
        new IconRecyclerUpdateTask(this, ACTION_UPDATE).execute(resources, name, packageName);
    }

    /**
     * Runs applyCroppedIcon in the background once the crop file exists.
     */
    public void updateFromGallery() {
        new IconRecyclerUpdateTask(this, ACTION_UPDATE_GALLERY).execute();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Expects host intent extras; getLong gives 0 when "id" is absent.
        Bundle extras = getActivity().getIntent().getExtras();
        this.selectedId = Long.valueOf(extras.getLong("id"));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_icon_recycler, null);
        inflate.getRootView().setBackgroundColor(0xFF2F2F2F);
        // Clears the shared cached list so that the first load task rebuilds it through
        // IconPackHelper.
        WheelData.getInstance(getActivity()).wrapperList = null;
        this.packageManager = getActivity().getPackageManager();
        this.divider = inflate.findViewById(R.id.divider);
        this.upButton = inflate.findViewById(R.id.iv_up);
        this.recycler = inflate.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        this.recycler.setLayoutManager(linearLayoutManager);
        this.divider.setVisibility(View.GONE);
        this.upButton.setVisibility(View.GONE);
        this.upButton.setOnClickListener(view1 -> navigateUp(view1));
        this.resetButton = inflate.findViewById(R.id.bt_reset);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the item browser, reset goes through the background task and the store. In a
                // name list it deletes the custom file directly.
                if (IconRecyclerFragment.this.adapter instanceof IconBrowserAdapter) {
                    new IconRecyclerUpdateTask(IconRecyclerFragment.this, IconRecyclerFragment.ACTION_RESET).execute();
                } else {
                    IconRecyclerFragment.this.removeCustomIcon();
                }
            }
        });
        inflate.findViewById(R.id.bt_reset_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new IconRecyclerUpdateTask(IconRecyclerFragment.this, IconRecyclerFragment.ACTION_RESET_ALL).execute();
            }
        });
        // The folders must exist before any apply or reset. The first load uses openFolder false,
        // so it opens the level that contains the preselected id.
        createDirs();
        new IconRecyclerLoadTask(this, getActivity().getApplicationContext()).execute(Boolean.FALSE, this.selectedId);
        return inflate;
    }

    /**
     * Called by resetAllIcons; it relies on createDirs having set both folder fields.
     */
    public void clearCustomDirs() {
        IconSaveTask.clearDirectory(this.customAudioDir);
        IconSaveTask.clearDirectory(this.customTogglesDir);
    }
}
