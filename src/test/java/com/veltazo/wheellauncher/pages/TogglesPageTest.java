/*
 * Checks the toggles page with native graphics, so icon bitmaps are really decoded and their
 * pixels can be read. setUp writes solid green and red PNGs as the user's Bluetooth on and off
 * icons. Each test stores one item with the toggles icon, opens the wheel, taps that item and
 * finds its toggle among the adapter items. The Bluetooth test follows the icon colour through a
 * tap and two state broadcasts. The flash test declares the flash feature without adding a camera
 * and expects a flashlight tap to leave the state at 0.
 */
package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.toggles.BluetoothToggle;
import com.veltazo.wheellauncher.toggles.FlashToggle;
import com.veltazo.wheellauncher.toggles.ToggleBase;
import com.veltazo.wheellauncher.toggles.WifiToggle;
import com.veltazo.wheellauncher.wrapper.WheelItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TogglesPageTest {

    Application app;
    OnWheel user;

    @Before
    public void setUp() throws IOException {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        user = new OnWheel(app);
        // The user's own toggle icons (the custom folder the page reads first): on green, off red.
        icon("ic_bluetooth_on", Color.GREEN);
        icon("ic_bluetooth_off", Color.RED);
    }

    /**
     * Writes a 48x48 bitmap of one colour as <name>.png in the .togglesCustom folder under the
     * app's files dir, creating the folder first. PNG is lossless and ignores the quality value,
     * so the exact colour survives.
     */
    private void icon(String name, int color) throws IOException {
        File dir = new File(app.getFilesDir(), ".togglesCustom");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Returns the centre pixel of the item's icon bitmap; since the icons are solid colours, that
     * one pixel tells which file is shown. The test fails if the icon is not a BitmapDrawable.
     */
    private static int shownColor(View item) {
        Drawable d = ((WheelItemView) item).iconView.getDrawable();
        assertTrue(String.valueOf(d), d instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void bluetoothShowsOffATapTurnsItOnAndTheIconFollows() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the first icon read must be the red off icon.
        shadowOf(adapter).setEnabled(false);
        OnWheel.addItem(app, 10, null, "ic_toggles", "");
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tapFirst();
        assertEquals("toggles", wheel.currentPage);
        List<String> kinds = new ArrayList<>();
        BluetoothToggle bluetooth = null;
        for (Object item : user.adapterItems()) {
            kinds.add(item.getClass().getSimpleName());
            if (item instanceof BluetoothToggle) bluetooth = (BluetoothToggle) item;
        }
        // Apps can no longer switch Wi-Fi from Android Q on, so the page leaves that toggle out there.
        assertFalse(kinds.contains(WifiToggle.class.getSimpleName()));
        assertTrue(kinds.toString(), kinds.contains("VolumeToggle") && kinds.contains("GpsToggle") && kinds.contains("RotationToggle"));
        // Each read looks the view up again through itemFor by identity with the toggle object
        // taken from the adapter.
        assertEquals(Color.RED, shownColor(user.itemFor(bluetooth)));

        user.tap(user.itemFor(bluetooth), "Bluetooth");
        // The tap must enable the adapter. The icon colour is checked only after the state
        // broadcast and a refresh have run.
        assertTrue(adapter.isEnabled());
        // The system reports the new adapter state to the page's receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        user.refresh();
        assertEquals(Color.GREEN, shownColor(user.itemFor(bluetooth)));

        // Switched off elsewhere (system settings): the icon follows the broadcast.
        adapter.disable();
        // Disabling the adapter alone is not what the test relies on; it is the STATE_OFF
        // broadcast followed by a refresh that must bring the red icon back.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        user.refresh();
        assertEquals(Color.RED, shownColor(user.itemFor(bluetooth)));
    }

    @Test
    public void withAFlashButNoCameraListedThePageOpensAndAFlashlightTapLeavesItOff() {
        // Only the flash feature is declared and no camera is added, so the flashlight tap must
        // leave the toggle's state at 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        OnWheel.addItem(app, 10, null, "ic_toggles", "");
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tapFirst();
        assertEquals("toggles", wheel.currentPage);
        FlashToggle flash = null;
        for (Object item : user.adapterItems()) {
            if (item instanceof FlashToggle) flash = (FlashToggle) item;
        }
        user.tap(user.itemFor(flash), "Flashlight");
        assertEquals(0, flash.getState());
    }
}
