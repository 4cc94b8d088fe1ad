/*
 * Lets the user pick an image from the device, crop it with UCrop into a square, icon-sized PNG in
 * the app's files directory, and then tell a listener that the crop is ready. The gallery button
 * opens a document picker under request code 1006. The picked URI goes to startCrop, and the crop
 * result comes back under UCrop.REQUEST_CROP. Around each launched screen the host
 * IconGalleryActivity's notifyOnPause flag is cleared, and it is set again when a result arrives.
 * The "type" extra read in onCreate decides whether a denied permission result closes the host.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.veltazo.wheellauncherfull.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class IconGalleryFragment extends Fragment {
    private Button galleryButton;
    /**
     * Copied from the host intent's "type" extra and read only when permission request 31 is
     * denied.
     */
    private int iconType;
    /**
     * May stay null; onActivityResult checks it before calling.
     */
    private CropResultListener resultListener;

    /**
     * Told when a crop has been written to files/SampleCropImage.png.
     */
    public interface CropResultListener {
        void onCropResult();
    }

    /**
     * Caps the output at 48 dp converted to pixels and forces a 1:1 aspect ratio. With density 2.0
     * that is 96x96, and with density 2.625 it is 126.0 truncated to 126. PNG at quality 100 keeps
     * the icon lossless; the remaining options only colour and title the crop screen.
     */
    private UCrop configureCrop(UCrop uCrop) {
        int dimensionPixelSize = (int) (getActivity().getResources().getDisplayMetrics().density * 48.0f);
        float cropSize = dimensionPixelSize;
        UCrop withMaxResultSize = uCrop.withAspectRatio(cropSize, cropSize).withMaxResultSize(dimensionPixelSize, dimensionPixelSize);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        options.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        options.setToolbarTitle(getResources().getString(R.string.ucrop_label_edit_photo));
        return withMaxResultSize.withOptions(options);
    }

    /**
     * Uses the same path as startCrop and as IconRecyclerFragment.applyCroppedIcon, which reads
     * the file back.
     */
    private boolean sampleCropExists() {
        return new File(getActivity().getFilesDir(), "SampleCropImage.png").exists();
    }

    private void onPickCancelled() {
    }

    /**
     * Falls back to a generic string resource with a short toast when the result intent carries no
     * Throwable.
     */
    private void showCropError(Intent intent) {
        Throwable error = UCrop.getError(intent);
        if (error != null) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
        onPickCancelled();
    }

    /**
     * Sends two broadcasts, each tagged with this app's package name in the "package" extra,
     * through the application context. The only caller is the permission-denied path, just before
     * the host is finished.
     */
    private void broadcastSettings() {
        Intent intent = new Intent();
        intent.setAction("settings.action.ZERO_DELAY");
        intent.putExtra("package", getActivity().getPackageName());
        getActivity().getApplicationContext().sendBroadcast(intent);

        Intent intent2 = new Intent();
        intent2.setAction("settings.action.PAUSED");
        intent2.putExtra("package", getActivity().getPackageName());
        getActivity().getApplicationContext().sendBroadcast(intent2);
    }

    /**
     * The picked URI is the source and files/SampleCropImage.png is the fixed destination.
     * Starting with this fragment makes the crop result arrive in this fragment's
     * onActivityResult.
     */
    private void startCrop(Uri uri) {
        configureCrop(UCrop.of(uri, Uri.fromFile(new File(getActivity().getFilesDir(), "SampleCropImage.png")))).start(IconGalleryFragment.this);
    }

    private void openGallery() {
        ((IconGalleryActivity) getActivity()).notifyOnPause = false;
        Intent intent = new Intent();
        intent.setType("image/*");
        // OPEN_DOCUMENT exists from KitKat on, and older releases fall back to GET_CONTENT.
        // OPENABLE limits the choices to items that can be opened as a stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction("android.intent.action.OPEN_DOCUMENT");
        } else {
            intent.setAction("android.intent.action.GET_CONTENT");
        }
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_from_gallery)), 1006);
    }

    /**
     * Needs onCreateView to have run first, because galleryButton is assigned there.
     */
    public void setGalleryEnabled(boolean enabled) {
        this.galleryButton.setEnabled(enabled);
    }

    public void setResultListener(CropResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1006 is the image picker result
        if (requestCode == UCrop.REQUEST_CROP) {
            ((IconGalleryActivity) getActivity()).notifyOnPause = true;
            // The listener is told only if the crop file was written and a listener is set.
            if (resultCode == Activity.RESULT_OK) {
                if (sampleCropExists() && this.resultListener != null) {
                    this.resultListener.onCropResult();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onPickCancelled();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // The error message is shown if one is attached.
                showCropError(intent);
            }
        } else if (requestCode == 1006) {
            ((IconGalleryActivity) getActivity()).notifyOnPause = true;
            if (resultCode == Activity.RESULT_OK) {
                // A picked URI leads straight into the crop screen, so the flag is cleared again
                // before leaving. An OK result without data returns with the flag left set.
                if (intent.getData() != null) {
                    ((IconGalleryActivity) getActivity()).notifyOnPause = false;
                    startCrop(intent.getData());
                    return;
                }
                return;
            }
            // Any picker result other than RESULT_OK ends here.
            onPickCancelled();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Expects the host to have been started with extras; getInt gives 0 when "type" is absent.
        Bundle extras = getActivity().getIntent().getExtras();
        this.iconType = extras.getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View inflate = layoutInflater.inflate(R.layout.fragment_icon_gallery, null);
        inflate.getRootView().setBackgroundColor(0xFF2F2F2F);
        this.galleryButton = inflate.findViewById(R.id.bt_gallery);
        this.galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IconGalleryFragment.this.openGallery();
            }
        });
        return inflate;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ((IconGalleryActivity) getActivity()).notifyOnPause = true;
        if (requestCode == 31) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else if (this.iconType != 12 && this.iconType != 10) {
                broadcastSettings();
                getActivity().finish();
            }
        }
    }
}
