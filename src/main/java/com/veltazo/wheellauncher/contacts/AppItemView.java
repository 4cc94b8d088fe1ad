/*
 * A wheel item that shows one ContactApp and starts the action matching its type. launchAction
 * builds an intent for calls (type 1), SMS (type 2) and email (type 6), while types 3 to 5 hand
 * off to ContactIntents helpers and build no intent. Built intents go through the current panel's
 * canLaunch and launchIntent, and any exception is shown as a toast.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.ContactIntents;
import com.veltazo.wheellauncher.wrapper.WheelItemView;

public class AppItemView extends WheelItemView {
    /**
     * The icon load started by AppListAdapter for this view; cancelled when the view is reused and
     * cleared by LoadInfoTask when it finishes.
     */
    public AsyncTask<ResolveInfo, Void, Object> loadTask = null;

    public AppItemView(Context context) {
        super(context);
        inflateContent();
    }

    @Override
    protected void inflateContent() {
        super.inflateContent();
        if (WheelData.getInstance(getContext()).hideLabels) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
            nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            nameView.setShadowLayer(WheelData.getInstance(getContext()).density * 2, 0.0f, 0.0f, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }
    }


    /**
     * Needs getContext() to be the AppService, whose currentPanel is a WheelWindow; a failing cast
     * lands in the catch below.
     */
    public void launchAction(ContactApp app) {
        Intent intent = null;
        try {
            switch (app.getType()) {
                case 1:
                    intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.fromParts("tel", app.getName(), null));
                    break;
                case 2:
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("sms:" + app.getName()));
                    break;
                case 3:
                    ContactIntents.callWhatsApp(getContext(), app.getName());
                    break;
                case 4:
                    ContactIntents.callViber(getContext(), app.getName());
                    break;
                case 5:
                    ContactIntents.startLync(getContext(), app.getName());
                    break;
                case 6:
                    ComponentName cn = new ComponentName(app.getResolveInfo().activityInfo.applicationInfo.packageName, app.getResolveInfo().activityInfo.name);

                    intent = new Intent("android.intent.action.SENDTO");
                    intent.setComponent(cn);
                    // The address comes from getData, while the other types use getName as their
                    // target.
                    intent.putExtra("android.intent.extra.EMAIL", new String[] {app.getData()});
                    break;
            }

            if (intent != null) {
                // Type 1 keeps no component so the call goes to whatever the system resolves for
                // CALL; type 2 goes to the resolved app when one is set, and type 6 gets the
                // component it already has.
                if ((app.getResolveInfo() != null) && (app.getType() != 1) && (app.getType() != 4)) {
                    intent.setComponent(new ComponentName(app.getResolveInfo().activityInfo.applicationInfo.packageName, app.getResolveInfo().activityInfo.name));
                }
                // NEW_TASK is required because the context here is a service, not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // canLaunch asks for CALL_PHONE first when a call is not yet allowed.
                if (((WheelWindow) ((AppService) getContext()).currentPanel).canLaunch(intent)) {
                    ((WheelWindow) ((AppService) getContext()).currentPanel).launchIntent(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Sets clickEnabled back to true after a failure; this cast may fail as well, hence
            // its own try.
            try {
                ((WheelWindow) ((AppService) getContext()).currentPanel).clickEnabled = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
