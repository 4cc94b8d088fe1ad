/*
 * Flashlight toggle that drives camera "0" through a camera2 capture session instead of the torch
 * API, with state 0 off and 1 on. The first turn-on calls openFlashCamera; DeviceCallback.onOpened
 * then builds a preview request with FLASH_MODE_TORCH and a texture surface and creates the
 * session, and FlashSessionCallback stores the session and starts the request. Later toggles only
 * change FLASH_MODE on requestBuilder and resend it, and refreshState reads the state back from
 * that builder.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

public class LegacyFlashToggle extends ToggleBase {
    private CameraManager cameraManager;
    private CameraDevice device;
    /**
     * Shared with FlashSessionCallback, which builds from it once the session is ready; its
     * FLASH_MODE is the source of state.
     */
    CaptureRequest.Builder requestBuilder;
    CameraCaptureSession session;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * True from openFlashCamera until a release or a camera error, and keeps toggle from opening
     * the camera a second time.
     */
    private boolean initialized = false;

    public LegacyFlashToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    // Picks the smallest output size the camera offers for a SurfaceTexture.
    private Size getPreviewSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap streamConfigurationMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }

        Size chosen = sizes[0];
        // A size replaces the choice only if it is no larger in both dimensions: from 1920x1080,
        // 640x480, 320x240 it ends at 320x240, while 640x480 followed by 720x400 keeps 640x480.
        for (Size size : sizes) {
            if (chosen.getWidth() >= size.getWidth() && chosen.getHeight() >= size
                    .getHeight()) {
                chosen = size;
            }
        }
        return chosen;
    }

    private class DeviceCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            LegacyFlashToggle.this.device = camera;

            try {
                // A preview template with auto exposure on and FLASH_MODE_TORCH keeps the flash
                // lit for as long as the request repeats.
                requestBuilder = camera.createCaptureRequest(
                        CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder
                        .set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);

                requestBuilder
                        .set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

                List<Surface> surfaces = new ArrayList<>();

                // A capture session needs at least one output, so a texture surface sized to the
                // smallest supported output serves as the only target.
                surfaceTexture = new SurfaceTexture(1);
                Size previewSize = getPreviewSize(device.getId());

                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(),
                        previewSize.getHeight());

                surface = new Surface(surfaceTexture);
                surfaces.add(surface);
                requestBuilder.addTarget(surface);

                camera.createCaptureSession(surfaces, new FlashSessionCallback(LegacyFlashToggle.this), null);
                // Notifies before the session is configured; refreshState already reads TORCH from
                // the builder, so the icon shows on.
                if (listener != null) {
                    listener.notifyStateChanged();
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Any setup failure closes the camera and resets the fields through onError.
                onError(camera, 0);
            } catch (Exception e) {
                e.printStackTrace();
                onError(camera, 0);
            }

        }

        @Override public void onDisconnected(CameraDevice camera) {
            onError(camera, 0);
        }

        // Releases the camera, so the next turn-on opens it again.
        @Override public void onError(CameraDevice camera, int error) {
            camera.close();
            device = null;
            session = null;
            initialized = false;
        }
    }

    private void openFlashCamera() throws CameraAccessException {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = "0";
        boolean isFlash = this.cameraManager.getCameraCharacteristics(cameraId)
                         .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        if (isFlash) {
            cameraManager.openCamera(cameraId, new DeviceCallback(), null);
        } else {
            // Without a flash unit no camera is opened and a short message is shown.
            Toast.makeText(context, context.getString(R.string.flashlight_failed), Toast.LENGTH_SHORT).show();
        }

        // Set even when no flash was found, so later turn-ons go through the initialized branch.
        initialized = true;
    }

    // Releases the camera only while the flash is off, unless forced.
    private void releaseCamera(boolean force) {
        try {
            // While the flash is on (state 1) a non-forced release returns early so the torch
            // stays lit.
            if (state == 0 || force) {

            } else {
                return;
            }
            // Only a fully set-up camera is released, and clearing initialized makes the next
            // turn-on open it again.
            if (device != null && session != null) {
                session.close();
                device.close();
                surface.release();
                surfaceTexture.release();
                device = null;
                this.session = null;
                this.initialized = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void close() {
        releaseCamera(false);
    }

    @Override
    public void open() {

    }

    @Override
    public void toggle() {
        // From off (0) this yields 1; from on (1) it wraps 2 to 0 and turns the flash off.
        int newState = state + 1;
        if (newState > 1) {
            newState = 0;
        }
        switch (newState) {
            case 0:
                try {
                    if (device != null && session != null) {
                        // Switching off keeps the session and only resends the request with
                        // FLASH_MODE_OFF.
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

                        session.setRepeatingRequest(requestBuilder.build(), null, null);
                        if (listener != null) {
                            listener.notifyStateChanged();
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (!initialized) {
                        // The first turn-on only starts the asynchronous open; the torch lights
                        // once FlashSessionCallback starts the request.
                        openFlashCamera();
                    } else {
                        if (device != null && session != null) {
                            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

                            session.setRepeatingRequest(requestBuilder.build(), null, null);
                            if (listener != null) {
                                listener.notifyStateChanged();
                            }
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void refreshState() {
        if (requestBuilder != null) {
            // The Integer from the builder is unboxed for the comparison; any mode other than
            // TORCH, such as OFF, gives state 0.
            if (requestBuilder.get(CaptureRequest.FLASH_MODE) != CameraMetadata.FLASH_MODE_TORCH) {
                state = 0;
            } else {
                state = 1;
            }
        } else {
            state = 0;
        }
    }
}
