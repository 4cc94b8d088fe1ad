/*
 * Capture session callback for LegacyFlashToggle: once the session is configured it stores it on
 * the toggle and starts repeating the toggle's prepared request, which keeps the torch lit.
 */
package com.veltazo.wheellauncher.toggles;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

class FlashSessionCallback extends CameraCaptureSession.StateCallback {

    final LegacyFlashToggle toggle;

    FlashSessionCallback(LegacyFlashToggle toggle) {
        this.toggle = toggle;
    }

    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        toggle.session = cameraCaptureSession;
        try {
            // No capture callback or handler is passed, so capture results are not observed.
            toggle.session.setRepeatingRequest(toggle.requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

    }
}
