/*
 * Flashlight toggle built on the camera torch API, with state 0 meaning off and 1 meaning on. The
 * camera is looked up lazily on the first open or toggle; open registers a torch callback and
 * close unregisters it. toggle sets the torch mode directly and records the result in torchOn, and
 * the callback also updates torchOn when the torch changes elsewhere, so refreshState only mirrors
 * that flag.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class FlashToggle extends ToggleBase {
    private boolean initialized = false;
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Last known torch mode; refreshState derives state from it rather than querying the camera.
     */
    private boolean torchOn;

    public FlashToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    /**
     * Uses the first listed camera id. initialized is set even when the lookup throws or no camera
     * is listed, and cameraId then stays null.
     */
    private void initCamera() {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        initialized = true;
    }

    private void unregisterTorch(boolean force) {
        if (cameraManager != null) {
            try {
                // Failures are printed and ignored so close never throws.
                cameraManager.unregisterTorchCallback(torchCallback);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    @Override
    public void close() {
        unregisterTorch(false);
    }

    @Override
    public void open() {
        if (!initialized) {
            initCamera();
        }
        if (cameraManager != null) {
            try {
                // Registration reports the current torch mode to the callback, which brings
                // torchOn in line with the hardware.
                cameraManager.registerTorchCallback(torchCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void toggle() {
        // From off (0) this yields 1 and turns the torch on; from on (1) it wraps 2 to 0 and turns
        // it off.
        int newState = state + 1;
        if (newState > 1) {
            newState = 0;
        }
        if (!initialized) {
            // Lets toggle work even if open was never called.
            initCamera();
        }
        switch (newState) {
            case 0:
                try {
                    if (cameraManager != null) {
                        // A failing call is caught below, leaving torchOn unchanged and the
                        // listener not notified.
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                        if (listener != null) {
                            listener.notifyStateChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (cameraManager != null) {
                        cameraManager.setTorchMode(cameraId, true);
                        torchOn = true;
                        if (listener != null) {
                            listener.notifyStateChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void refreshState() {
        if (torchOn) {
            state = 1;
        } else {
            state = 0;
        }
    }

    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            // Keeps torchOn in step with changes made outside this toggle, then lets the listener
            // refresh state and redraw.
            torchOn = enabled;
            if (listener != null) {
                listener.notifyStateChanged();
            }
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };
}
