/*
 * Subclasses FileProvider unchanged, so the app's provider has its own class name.
 */
package com.veltazo.wheellauncher.files;

public class WheelLauncherFileProvider extends androidx.core.content.FileProvider {
}
