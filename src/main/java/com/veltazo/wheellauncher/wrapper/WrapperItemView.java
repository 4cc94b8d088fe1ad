/*
 * Draws one wheel entry, styling its badges and label from the shared WheelData settings, and
 * turns a tap on an entry into an action on the current WheelWindow panel. The hosting context
 * must be an AppService whose currentPanel is a WheelWindow, because every action casts through
 * both. A tap is dispatched on the entry's numeric type. Most types hide the wheel list, open a
 * panel and record the opening with trackOpen. Entries of any other type launch their intent, or
 * fall back to the item popup when they have none.
 */
package com.veltazo.wheellauncher.wrapper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncherfull.R;

public class WrapperItemView extends WheelItemView {

    public String label;


    public WrapperItemView(final Context context) {
        super(context);

        inflateContent();


    }


    /**
     * Adds settings-driven styling to the base layout, reading each setting from the WheelData
     * singleton at the moment this runs.
     */
    @Override
    protected void inflateContent() {
        super.inflateContent();

        // Badges are restyled only on API 26 or later and only when showBadges is on; otherwise
        // they keep what the base layout gave them.
        if (Build.VERSION.SDK_INT >= 26 && WheelData.getInstance(getContext()).showBadges) {

            countBadge.setBackgroundResource(R.drawable.badge16);
            countBadge.setBGColor(WheelData.getInstance(getContext()).badgeColor);

            dotBadge.setImageResource(R.drawable.badge10);
            dotBadge.setBGColor(WheelData.getInstance(getContext()).badgeColor);

        }

        if (WheelData.getInstance(getContext()).hideLabels ) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP , WheelData.getInstance(getContext()).iconTextSize);
            nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            // The shadow radius scales with screen density: at density 3.0 the radius is 6 px,
            // centred with no offset.
            nameView.setShadowLayer(2* WheelData.getInstance(getContext()).density, 0f, 0f, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }



    }

    /**
     * The numbered types are checked first, so an item of one of those types is never launched
     * through its intent. Only other types with a non-null intent reach launchIntent, and those
     * without an intent open the popup with false. Any exception from the casts or the panel calls
     * is printed and swallowed, so the tap has no further effect.
     */
    public void onItemClicked(WrapperInfo info) {
        try {
            if (info.getType() == 8) {
                // Before API 23 no task permission is checked. From API 23 on, a missing
                // permission turns the tap into a permission request instead of showing tasks.
                if (Build.VERSION.SDK_INT>=23 ) {
                    if (DeviceUtils.hasTaskPermission(((WheelWindow)((AppService)getContext()).currentPanel).service)) {
                        ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                        ((WheelWindow)((AppService)getContext()).currentPanel).showTasks();
                        ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Switcher", null);
                    } else {
                        ((WheelWindow)((AppService)getContext()).currentPanel).requestPermission("TASK_PERMISSION_ONLY");
                    }
                } else {
                    ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                    ((WheelWindow)((AppService)getContext()).currentPanel).showTasks();
                    ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Switcher", null);
                }
            } else if (info.getType() == 4) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).showApps();
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Drawer", null);
            } else if (info.getType() == 15) {
                // The contacts panel opens when the runtime READ_CONTACTS check passes, or on
                // releases before API 23, where no check is made.
                if (Build.VERSION.SDK_INT>=23 && ((WheelWindow)((AppService)getContext()).currentPanel).service.checkSelfPermission(
                        Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
                    ((WheelWindow)((AppService)getContext()).currentPanel).requestPermission("CONTACT_PERMISSION_ONLY");
                } else {
                    ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                    ((WheelWindow)((AppService)getContext()).currentPanel).showContacts();
                    ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Contacts", null);
                }
            } else if (info.getType() == 7) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).openWrapper(info.getItemId());
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Folder", null);
            } else if (info.getType() == 9) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).openContactAction(info.getItemId());
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Contact", null);
            } else if (info.getType() == 10) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).openToggles(info.getItemId());
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Toggles", null);
            } else if (info.getType() == 12) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).openAudio(info.getItemId());
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Music", null);
            } else if (info.getType() == 16) {
                ((WheelWindow)((AppService)getContext()).currentPanel).getWheelList().hide();
                ((WheelWindow)((AppService)getContext()).currentPanel).openFileManager(info.getItemId());
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("FileManager", null);
            } else if (info.getType() == 13) {


                try {
                    // If the extras lack the accessibilityType key, -1 is passed on. If the intent
                    // or its extras are null, the exception is caught just below, and neither
                    // startAccessibility nor trackOpen runs.
                    int type = info.getIntent().getExtras().getInt("accessibilityType", -1);
                    ((WheelWindow)((AppService)getContext()).currentPanel).startAccessibility(type);
                    ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("Accessibility", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            } else if (info.getIntent() != null) {
                launchIntent(info.getIntent());
            } else {
                ((WheelWindow)((AppService)getContext()).currentPanel).showWrapperPopup(info, false);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }




    /**
     * Shows the same popup used for items without an intent, but with the flag set to true;
     * failures are printed and ignored.
     */
    public void openItem(WrapperInfo info) {

        try {

            ((WheelWindow)((AppService)getContext()).currentPanel).showWrapperPopup(info, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the panel's canLaunch rejects the intent. If launching throws,
     * clickEnabled is set back to true, the exception message is shown as a long toast, and the
     * exception is logged through AnalyticsTracker; trackOpen is skipped.
     */
    public void launchIntent(Intent intent) {
        if (((WheelWindow)((AppService)getContext()).currentPanel).canLaunch(intent)) {
            try {

                ((WheelWindow)((AppService)getContext()).currentPanel).launchIntent(intent);
                ((WheelWindow)((AppService)getContext()).currentPanel).trackOpen("AppMain", null);
            } catch (Exception e) {
                ((WheelWindow)((AppService)getContext()).currentPanel).clickEnabled = true;
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG ).show();
                AnalyticsTracker.getInstance(getContext()).logException(e);
            }
        }
    }




}
