/*
 * A wheel item for one Contact, with a letter view shown when the contact has no photo. Its
 * inflateContent replaces the base one rather than calling it, applying the wheel and item scale
 * and the label settings from WheelData. callContact dials the contact's first phone number
 * through the AppService's launcher panel once CALL_PHONE is granted, and openContact opens the
 * panel's popup for the contact.
 */
package com.veltazo.wheellauncher.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.ContactIntents;
import com.veltazo.wheellauncher.wrapper.WheelItemView;
import com.veltazo.wheellauncherfull.R;

public class ContactItemView extends WheelItemView {
    public TextView letterView;
    public AsyncTask<ResolveInfo, Void, Object> loadTask = null;

    public ContactItemView(Context context, int count) {
        super(context);
        inflateContent();
    }

    @Override
    protected void inflateContent() {
        FrameLayout.inflate(new ContextThemeWrapper(getContext(), R.style.AppTheme), R.layout.item_wheel_contact, this);
        // The scale multiplies the two settings: wheelScale 0.8 with itemScale 1.25 gives 1.0.
        setScaleX(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        setScaleY(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        this.iconView = this.findViewById(R.id.app_icon);
        this.nameView = this.findViewById(R.id.app_name);
        this.letterView = this.findViewById(R.id.letter);
        // Setting both lines and max lines fixes the label at textLines rows whatever the name's
        // length.
        this.nameView.setLines(WheelData.getInstance(getContext()).textLines);
        this.nameView.setMaxLines(WheelData.getInstance(getContext()).textLines);

        if (WheelData.getInstance(getContext()).hideLabels) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
            nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            nameView.setShadowLayer(WheelData.getInstance(getContext()).density * 2, 0.0f, 0.0f, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }
    }

    public void callContact(Contact c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions start at API 23; below that CALL_PHONE is granted at install.
            int r = ((AppService) getContext()).launcherPanel.context.checkSelfPermission(Manifest.permission.CALL_PHONE);
            // Without the permission, clicks are re-enabled and openPermission is called; no call
            // is placed.
            if (r != PackageManager.PERMISSION_GRANTED) {

                ((AppService) getContext()).launcherPanel.clickEnabled = true;

                ((AppService) getContext()).launcherPanel.openPermission();
                return;
            }
        }
        // These run before c.phones is read below.
        ContactIntents.addEmails(getContext(), c);
        ContactIntents.addPhones(getContext(), c);

        Intent intent = null;

        // Only the first number is dialled; a contact with no numbers gets no call.
        if (c.phones.size() > 0) {
            try {
                intent = new Intent("android.intent.action.CALL");
                intent.setData(Uri.fromParts("tel", c.phones.get(0).number, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ((AppService) getContext()).launcherPanel.launchIntent(intent);
            } catch (Exception e) {
                ((AppService) getContext()).launcherPanel.clickEnabled = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Errors are only logged, and nothing happens when the service has no launcherPanel.
     */
    public void openContact(Contact c) {
        try {
            if (((AppService) getContext()).launcherPanel != null) {
                ((AppService) getContext()).launcherPanel.showAppPopup(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
