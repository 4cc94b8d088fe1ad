/*
 * Builds the list of toggles for the wheel and shows them on its toggles page. getToggleNames
 * decides by device features and platform version which toggles may appear, and addToggles turns
 * those names into toggle objects, dropping some when hardware is missing. populate configures the
 * wheel list, creates the toggle list once and keeps it in WheelData, builds or reuses a
 * ToggleAdapter, refreshes every toggle and attaches the adapter when the current page is
 * "toggles". isToggleSupported reports, per toggle class, whether the permission or hardware it
 * needs is present.
 */
package com.veltazo.wheellauncher.toggles;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

public class ToggleManager {

    private WheelWindow wheel;

    /**
     * Null until the first populate, so stop does nothing before then.
     */
    private ToggleAdapter adapter = null;

    public ToggleManager(WheelWindow wheel) {
        this.wheel = wheel;
    }

    private boolean isBluetoothAvailable(Context context) {
        // A null default adapter means the device has no Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    private boolean isFlashAvailable(Context context) {
        return true;
    }

    private boolean hasDndAccess(Context context) {
        NotificationManager mNotificationManager;
        // Stays false when the notification service is unavailable.
        boolean mHasDndAccess = false;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mHasDndAccess = mNotificationManager.isNotificationPolicyAccessGranted();
        }
        return mHasDndAccess;
    }

    private boolean hasLocationPermission(Context context) {
        // checkSelfPermission needs M or later; isToggleSupported only reaches this from M on.
        return context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean canWriteSettings(Context context) {
        // Settings.System.canWrite also needs M, and its caller likewise only reaches it from M
        // on.
        return Settings.System.canWrite(context);
    }

    private ToggleBase createBluetoothToggle(Context context) {
        return new BluetoothToggle(context, new String[]{"ic_bluetooth_on", "ic_bluetooth_off"});
    }

    private ToggleBase createFlashToggle(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M the torch API of FlashToggle is used; earlier versions drive the flash
            // through a camera2 capture session.
            return new FlashToggle(context, new String[]{"ic_flashlight_off", "ic_flashlight_on"});
        } else {
            return new LegacyFlashToggle(context, new String[]{"ic_flashlight_off", "ic_flashlight_on"});
        }
    }

    /**
     * The order of the names is the order of the toggles on the wheel.
     */
    private ArrayList<String> getToggleNames(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add("Volume");
        if (context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            list.add("FlashLight");
        }
        // WiFi is left out for one manufacturer and from Android Q on.
        if (!Build.MANUFACTURER.toLowerCase().contains("xiaomi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            list.add("WiFi");
        }
        list.add("Bluetooth");
        list.add("Location");
        list.add("Rotation");
        return list;
    }

    private ToggleBase createLocationToggle(Context context) {
        return new GpsToggle(context, new String[]{"ic_location_on", "ic_location_off"});
    }

    private ToggleBase createRotationToggle(Context context) {
        return new RotationToggle(context, new String[]{"ic_rotation_lock", "ic_rotation"});
    }

    private ToggleBase createVolumeToggle(Context context) {
        return new VolumeToggle(context, new String[]{"ic_volume_on", "ic_vibrate", "ic_volume_off"});
    }

    private ToggleBase createWifiToggle(Context context) {
        return new WifiToggle(context, new String[]{"ic_wifi_on", "ic_wifi_off"});
    }

    private void addToggles(Context context, List<ToggleBase> toggles, boolean placeholderBroken) {
        List<String> toggleNames = getToggleNames(context);
        // Names are matched as exact strings; a name with no branch adds nothing.
        for (String s : toggleNames) {
            if (s.equals("Volume")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasDndAccess(context);
                }
                toggles.add(createVolumeToggle(context));
            } else if (s.equals("FlashLight")) {
                // FlashLight needs Lollipop because both flash toggles use camera2 classes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toggles.add(createFlashToggle(context));
                }
            } else if (s.equals("WiFi")) {
                toggles.add(createWifiToggle(context));
            } else if (s.equals("Rotation")) {
                toggles.add(createRotationToggle(context));
            } else if (s.equals("Location")) {
                toggles.add(createLocationToggle(context));
            } else if (s.equals("Bluetooth")) {
                // getToggleNames lists Bluetooth unconditionally, so this adapter check decides.
                if (isBluetoothAvailable(context)) {
                    toggles.add(createBluetoothToggle(context));
                }
            }
        }
    }

    public boolean isToggleSupported(Context context, Class<? extends ToggleBase> toggleClass) {

        // Before Android M these permissions and accesses are granted at install time.
        if (toggleClass == VolumeToggle.class) {
            // On an M device without notification policy access this gives false; on any earlier
            // version it gives true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasDndAccess(context);
        } else if (toggleClass == LegacyFlashToggle.class || toggleClass == FlashToggle.class) {
            // isFlashAvailable returns true, so both flash classes always count as supported.
            return isFlashAvailable(context);
        } else if (toggleClass == WifiToggle.class) {
            return true;
        } else if (toggleClass == BluetoothToggle.class) {
            return isBluetoothAvailable(context);
        } else if (toggleClass == GpsToggle.class) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(context);
        } else if (toggleClass == RotationToggle.class) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings(context);
        } else {
            // Unknown classes count as unsupported.
            return false;
        }
    }

    public void stop() {
        if (adapter != null) {
            // Closes each toggle, which unregisters receivers and torch callbacks where a toggle
            // has them.
            adapter.closeAll();
        }
    }

    public List<ToggleBase> getToggles(Context context) {
        List<ToggleBase> toggles = new ArrayList<>();
        // Returns a new list on each call.
        addToggles(context, toggles, false);
        return toggles;
    }

    public void populate() {
        this.wheel.getWheelList().reset();
        this.wheel.configureWheel();
        this.wheel.getWheelList().setRadiusScale(0.7f);
        this.wheel.getWheelList().setFastScrollEnabled(false);
        // Infinite scroll needs infiniteScroll on and fastScroll off: true and false gives true,
        // true and true gives false.
        this.wheel.getWheelList().setInfiniteScroll(WheelData.getInstance(wheel.service).infiniteScroll && !WheelData.getInstance(wheel.service).fastScroll);
        this.wheel.getWheelList().setMinimumAngle(25f);

        // The toggle list is built once and kept in WheelData, so later populate calls reuse the
        // same toggle objects and their state.
        if (WheelData.getInstance(wheel.service).toggleList == null) {
            WheelData.getInstance(wheel.service).toggleList = getToggles(wheel.service);
        }
        // A new adapter is built on first use or when shouldScanContactApps is set. Otherwise the
        // existing one is reattached when the toggles page is showing.
        if (adapter == null || WheelData.getInstance(wheel.service).shouldScanContactApps) {
            adapter = new ToggleAdapter(wheel.service, R.layout.item_wheel_app, WheelData.getInstance(wheel.service).toggleList);
        } else if (wheel.currentPage.equals("toggles")) {
            wheel.getWheelList().setAdapter(adapter);
            wheel.clickEnabled = true;
        }
        // Runs for both new and reused adapters, opening each toggle and rereading its state
        // before the page is shown.
        adapter.refreshAll();

        if (wheel.currentPage.equals("toggles")) {
            wheel.getWheelList().setAdapter(adapter);
            wheel.clickEnabled = true;
            // Clicks and buttons are switched on only when the toggles page is current.
            wheel.enableButtons();
        }
    }
}
