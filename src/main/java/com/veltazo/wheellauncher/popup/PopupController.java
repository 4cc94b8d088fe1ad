/*
 * Builds the lists shown in the popup pickers: apps, shortcuts, settings actions, popup types,
 * contact actions and icon packs. Each public starter sets pickMode, builds an Intent and starts
 * ActionTask with a code. In the background, ActionTask calls one of the load or build methods
 * here, which clears and refills the single items list and replaces currentAdapter. ActionTask
 * then passes currentAdapter to listener on the main thread. Scans of shortcut apps, icon packs
 * and apps are cached in WheelData and reused until its rescan flags or sort setting call for a
 * new scan.
 */
package com.veltazo.wheellauncher.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.ContactIntents;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PopupController {
    /**
     * Context for package queries, resources and WheelData, and the context each adapter inflates
     * rows with.
     */
    AppService service;
    /**
     * Replaced by every load; ActionTask.onPostExecute passes it to the listener.
     */
    AppListAdapter currentAdapter = null;
    PackageManager packageManager;
    /**
     * One list reused by every load: each load clears it before refilling, and the adapter built
     * from it is handed this same list.
     */
    private List<AppInfo> items;
    /**
     * Read by AppListAdapter.getView; it is false only during the code 0 load, when hidden
     * packages are dimmed.
     */
    boolean showAllItems = true;
    PopupListener listener;
    /**
     * Package names from IconPackHelper, set by loadApps and used only to dim rows while
     * showAllItems is false.
     */
    List<String> hiddenPackages;
    /**
     * Set by each starter before ActionTask runs and read by loadIntentActivities; only
     * loadGallery sets it true.
     */
    private boolean pickMode;
    /**
     * Set when the full-version package finds no icon packs; ActionTask shows a toast and clears
     * it.
     */
    boolean iconPackMissing;

    public PopupController(AppService s) {
        service = s;
        packageManager = service.getPackageManager();
    }

    /**
     * SRC_IN paints every visible pixel in the popup text color while keeping the drawable's
     * alpha, so icons match the labels. The drawable passed in is changed and also returned.
     */
    public static Drawable tintDrawable(Context context, Drawable icon) {
        int iconColor = WheelData.getInstance(context).popupTextColor;
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    /**
     * Code 2 routes to loadIntentActivities, which lists the apps that handle this intent.
     */
    public void loadDialer() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        pickMode = false;

        new ActionTask(this).execute(intent, 2);
    }

    /**
     * Code 1 runs loadShortcutApps with the shortcut-creation intent.
     */
    public void loadShortcuts() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CREATE_SHORTCUT);

        pickMode = false;
        new ActionTask(this).execute(intent, 1);
    }

    public void loadShortcutApps(Intent intent) {
        PackageManager packageManager = service.getPackageManager();
        // Rescans when nothing is cached or WheelData asks for a rescan, sorting by display name
        // before building the cached entries. It then clears the flag so later loads reuse the
        // cache.
        if (WheelData.getInstance(service).shortcutAppList == null
                || WheelData.getInstance(service).shouldScanShortcuts) {
            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
            WheelData.getInstance(service).shortcutAppList = AppEntry.buildAppList(packageManager, apps);
            WheelData.getInstance(service).shouldScanShortcuts = false;
        }
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        items.addAll(wrapItems(WheelData.getInstance(service).shortcutAppList));

        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(0);

        currentAdapter.setCheckboxVisible(false);
    }

    /**
     * Code 7 needs no Intent, so null is passed.
     */
    public void loadSystemShortcuts() {
        pickMode = false;

        new ActionTask(this).execute(null, 7);
    }

    /**
     * Builds a fixed list of settings actions, each labelled by WheelHelper. Actions that need a
     * newer API level are added only on such devices. "settings.MOBILE_DATA" is a literal string
     * rather than a Settings constant and is passed to the helper as is. Checkboxes are shown, and
     * icon names use rule 7.
     */
    public void loadSettingsShortcuts() {
        PackageManager packageManager = service.getPackageManager();

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        items.add(new AppInfo(Settings.ACTION_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_APPLICATION_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_APPLICATION_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_DATE_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_DATE_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_LOCALE_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_LOCALE_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_SECURITY_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_SECURITY_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_DISPLAY_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_DISPLAY_SETTINGS)
        ));
        items.add(new AppInfo(Settings.ACTION_SOUND_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_SOUND_SETTINGS)
        ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            items.add(new AppInfo(Settings.ACTION_PRINT_SETTINGS,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_PRINT_SETTINGS)
            ));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            items.add(new AppInfo(Settings.ACTION_DREAM_SETTINGS,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_DREAM_SETTINGS)
            ));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new AppInfo(Settings.ACTION_HOME_SETTINGS,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_HOME_SETTINGS)
            ));
        }

        items.add(new AppInfo(Settings.ACTION_ADD_ACCOUNT,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_ADD_ACCOUNT)
        ));

        items.add(new AppInfo(Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_AIRPLANE_MODE_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_WIRELESS_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_WIRELESS_SETTINGS)
        ));

        items.add(new AppInfo("settings.MOBILE_DATA",
                WheelHelper.getSettingsShortcutLabel(service, "settings.MOBILE_DATA")
        ));

        items.add(new AppInfo(Settings.ACTION_WIFI_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_WIFI_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_BLUETOOTH_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_BLUETOOTH_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_NFC_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_NFC_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_INPUT_METHOD_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_INPUT_METHOD_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
        ));

        items.add(new AppInfo(Settings.ACTION_MEMORY_CARD_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_MEMORY_CARD_SETTINGS)
        ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            items.add(new AppInfo(Settings.ACTION_BATTERY_SAVER_SETTINGS,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_BATTERY_SAVER_SETTINGS)
            ));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(new AppInfo(Settings.ACTION_FINGERPRINT_ENROLL,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_FINGERPRINT_ENROLL)
            ));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            items.add(new AppInfo(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            ));
        }
        items.add(new AppInfo(Settings.ACTION_PRIVACY_SETTINGS,
                WheelHelper.getSettingsShortcutLabel(service, Settings.ACTION_PRIVACY_SETTINGS)
        ));


        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(7);
        currentAdapter.setCheckboxVisible(true);
    }

    /**
     * Called by CheckChangeListener when no row is left checked; does nothing without a listener.
     */
    public void notifyNoneChecked() {
        if (listener != null) {
            listener.setNormalMode();
        }
    }

    /**
     * Called by CheckChangeListener while at least one row is checked.
     */
    public void notifySelectionMade() {
        if (listener != null) {
            listener.setMultiSelectMode();
        }
    }

    /**
     * Empties the shared list and the current adapter and hides its checkboxes. The list is
     * created when no load has run yet.
     */
    public void clearItems() {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        if (currentAdapter != null) {
            currentAdapter.setCheckboxVisible(false);
            currentAdapter.clear();
        }
    }

    /**
     * Wraps each AppEntry in an AppInfo in the same order; a null list gives an empty result.
     */
    public List<AppInfo> wrapItems(List<AppEntry> entries) {
        List<AppInfo> wrappedItems = new ArrayList<>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                wrappedItems.add(new AppInfo(entries.get(i)));
            }
        }
        return wrappedItems;
    }

    /**
     * Compares with one package name. loadIconPacks uses the result to choose between the
     * missing-pack toast and the store entry.
     */
    protected boolean isFullVersionPackage() {
        return service.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull");
    }

    public void setListener(PopupListener l) {
        listener = l;
    }

    /**
     * Code 8 runs buildIconTypeItems, which needs no Intent.
     */
    public void loadIconTypeList() {
        pickMode = false;
        new ActionTask(this).execute(null, 8);
    }

    public void buildIconTypeItems() {
        PackageManager packageManager = service.getPackageManager();

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // Popup action types with their labels; later ones depend on the API level
        items.add(new AppInfo(3, WheelHelper.getPopupLabel(service, 3)));
        items.add(new AppInfo(2, WheelHelper.getPopupLabel(service, 2)));
        items.add(new AppInfo(1, WheelHelper.getPopupLabel(service, 1)));
        items.add(new AppInfo(4, WheelHelper.getPopupLabel(service, 4)));

        // On an API 28 device the rows come out in the order 3, 2, 1, 4, 8, 9, 7, 6, 5, because
        // each gated block appends after the one before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(new AppInfo(8, WheelHelper.getPopupLabel(service, 8)));

            items.add(new AppInfo(9, WheelHelper.getPopupLabel(service, 9)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items.add(new AppInfo(7, WheelHelper.getPopupLabel(service, 7)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new AppInfo(6, WheelHelper.getPopupLabel(service, 6)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            items.add(new AppInfo(5, WheelHelper.getPopupLabel(service, 5)));
        }

        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(8);
        currentAdapter.setCheckboxVisible(true);
    }

    /**
     * Code 0 makes ActionTask clear showAllItems and load apps with checkboxes shown, so hidden
     * packages appear dimmed.
     */
    public void loadHomeActivities() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        pickMode = false;

        new ActionTask(this).execute(intent, 0);

    }

    /**
     * Appends to items without clearing, one entry per app that resolves the query intent with
     * MATCH_DEFAULT_ONLY. Each label is the app name followed by the number or address in
     * parentheses. Type 1 builds an ACTION_CALL intent with a tel: URI, type 2 an ACTION_VIEW sms:
     * intent, and type 3 an ACTION_SENDTO aimed at that app's component with the address in
     * EXTRA_EMAIL. Any other type adds nothing.
     */
    public void addContactActions(Context context, Intent intent, int type, String id, String number) {
        List<ResolveInfo> resolved = packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo ri : resolved) {
            Intent newIntent;
            switch (type) {
            case 1:
                newIntent = new Intent(Intent.ACTION_CALL);
                Uri conUri = Uri.fromParts("tel", number, null);
                newIntent.setData(conUri);
                items.add(new AppInfo(newIntent, ri, ri.loadLabel(packageManager) + " (" + number + ")"));
                break;
            case 2:
                newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setData(Uri.parse("sms:" + number));
                items.add(new AppInfo(newIntent, ri, ri.loadLabel(packageManager) + " (" + number + ")"));
                break;
            case 3:
                ActivityInfo activity = ri.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                newIntent = new Intent(Intent.ACTION_SENDTO);
                newIntent.setComponent(name);
                newIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{number});
                items.add(new AppInfo(newIntent, ri, ri.loadLabel(packageManager) + " (" + number + ")"));
                break;
            default:
                break;
            }
        }
    }

    /**
     * iconType is the icon-name type handed to loadIconNames; pick mode does not use it.
     */
    public void loadIntentActivities(Intent intent, final int iconType) {
        PackageManager packageManager = service.getPackageManager();

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // Without pick mode, the resolved apps are listed sorted by label with checkboxes hidden.
        // Code 2 has no naming rule of its own, so it falls to the default rule. In pick mode,
        // expandByPackage lists the launcher activities of each resolving package instead.
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<AppInfo> apps = wrapItems(AppEntry.buildAppList(packageManager, resolved));
        if (!pickMode) {
            items.addAll(apps);
            Collections.sort(items, new LabelComparator(packageManager));
            currentAdapter = new AppListAdapter(this, packageManager, items);
            currentAdapter.loadIconNames(iconType);
            currentAdapter.setCheckboxVisible(false);
        } else {
            expandByPackage(apps);
        }
    }

    public void loadCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pickMode = false;
        new ActionTask(this).execute(intent, 2);
    }

    /**
     * Fills the contact's phones and emails through ContactIntents, then passes name, id and the
     * joined phone and email strings as extras. loadContactActions splits those strings on commas.
     */
    public void shareContact(Contact individual) {
        ContactIntents.addEmails(service, individual);
        ContactIntents.addPhones(service, individual);
        Intent intent = new Intent();
        intent.putExtra("name", individual.name);
        intent.putExtra("id", individual.id);
        intent.putExtra("number", individual.joinPhones());
        intent.putExtra("email", individual.joinEmails());
        pickMode = false;

        new ActionTask(this).execute(intent, 9);

    }

    /**
     * For each phone, adds call entries, SMS entries and, for three messaging packages found
     * installed, one entry each. For each email, adds mail apps. Checkboxes stay hidden.
     */
    public void loadContactActions(Intent intent) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        String id = null;
        String[] contactPhones = null;
        String[] contactEmails = null;
        if (intent.getExtras() != null) {
            id = intent.getExtras().getString("id");
            try {
                // A missing extra makes getString return null, so split throws. The exception is
                // printed and that array stays null, which skips its section below.
                contactPhones = intent.getExtras().getString("number").split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                contactEmails = intent.getExtras().getString("email").split(",");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (contactPhones != null && contactPhones.length > 0) {
            for (String contactPhone : contactPhones) {
                // split keeps inner empty pieces, so "123,,456" gives three entries and the middle
                // one is skipped. An empty extra gives one empty entry and adds nothing.
                if (contactPhone.equals("")) {
                    continue;
                }

                // The apps queried are those handling ACTION_DIAL; addContactActions gives each
                // one an ACTION_CALL item for this number.
                Intent newIntent = new Intent(Intent.ACTION_DIAL);
                addContactActions(
                        service,
                        newIntent,
                        1,
                        id,
                        contactPhone
                );
                newIntent = new Intent(Intent.ACTION_VIEW);
                // A bare sms: URI finds the messaging apps; addContactActions puts the number into
                // each item's own URI.
                newIntent.setData(Uri.parse("sms:"));
                addContactActions(service, newIntent,
                        2,
                        id,
                        contactPhone
                );
                // Each of these three checks adds at most one entry, for the first activity
                // resolving the helper's intent. It adds nothing unless the package is installed
                // and the helper returns an intent.
                if (ContactIntents.isPackageInstalled("com.skype.raider", service)) {
                    newIntent = ContactIntents.skypeIntent(contactPhone, false);
                    if (newIntent != null) {
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        List<ResolveInfo> resolved = packageManager
                                .queryIntentActivities(newIntent, 0);

                        if (resolved.size() > 0) {
                            items.add(
                                    new AppInfo(newIntent, resolved.get(0), resolved.get(0).loadLabel(packageManager) + " (" + contactPhone + ")"));
                        }
                    }
                }

                if (ContactIntents.isPackageInstalled("com.whatsapp", service)) {
                    newIntent = ContactIntents.getWhatsAppIntent(service, contactPhone);
                    if (newIntent != null) {
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        List<ResolveInfo> resolved = packageManager
                                .queryIntentActivities(newIntent, 0);

                        if (resolved.size() > 0) {
                            items.add(
                                    new AppInfo(newIntent, resolved.get(0), resolved.get(0).loadLabel(packageManager) + " (" + contactPhone + ")"));
                        }
                    }
                }

                if (ContactIntents.isPackageInstalled("com.viber.voip", service)) {
                    newIntent = ContactIntents.getViberIntent(service, contactPhone);
                    if (newIntent != null) {
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        List<ResolveInfo> resolved = packageManager
                                .queryIntentActivities(newIntent, 0);

                        if (resolved.size() > 0) {
                            items.add(
                                    new AppInfo(newIntent, resolved.get(0), resolved.get(0).loadLabel(packageManager) + " (" + contactPhone + ")"));
                        }
                    }
                }
            }
        }

        if (contactEmails != null && contactEmails.length > 0) {
            for (String contactEmail : contactEmails) {
                if (contactEmail.equals("")) {
                    continue;
                }
                Intent newIntent = new Intent(Intent.ACTION_SENDTO);
                // mailto: finds mail apps; addContactActions aims each item at its own component
                // with the address in EXTRA_EMAIL.
                newIntent.setData(Uri.parse("mailto:"));
                addContactActions(service, newIntent,
                        3,
                        id,
                        contactEmail
                );
            }
        }
        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(0);

        currentAdapter.setCheckboxVisible(false);
    }

    /**
     * Code 6 lists the apps resolving a mailto: SENDTO intent, with icon names from rule 6.
     */
    public void loadMailApps() {
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        pickMode = false;
        new ActionTask(this).execute(intent, 6);
    }

    /**
     * The only starter that sets pickMode, so the apps resolving ACTION_PICK are replaced by their
     * packages' launcher activities.
     */
    public void loadGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        pickMode = true;
        new ActionTask(this).execute(intent, 2);
    }

    /**
     * Appends every launcher activity of each parent's package, then sorts all of items by label.
     * Icon names come only from the constructor's default rule, and checkboxes stay hidden. Each
     * parent must carry a ResolveInfo with an activityInfo.
     */
    public void expandByPackage(List<AppInfo> parents) {
        PackageManager pm = service.getPackageManager();
        Intent mainIntent;
        List<ResolveInfo> resolved;
        for (AppInfo parent : parents) {
            ActivityInfo activityInfo = parent.getResolveInfo().activityInfo;
            mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(activityInfo.packageName);
            resolved = pm.queryIntentActivities(mainIntent, PackageManager.GET_SIGNATURES);
            items.addAll(wrapItems(AppEntry.buildAppList(pm, resolved)));
        }

        Collections.sort(items, new LabelComparator(pm));
        currentAdapter = new AppListAdapter(this, pm, items);
        currentAdapter.setCheckboxVisible(false);
    }

    /**
     * Lists an optional "default" entry (wrappers only), then the icon packs, then always a final
     * "gallery" entry; these titles select AppListAdapter's view types. With no packs, the
     * full-version package sets iconPackMissing for a toast, and any other adds a "market" entry.
     * For example, wrappers with no packs outside the full version give default, market, gallery.
     */
    public void loadIconPacks(Intent iconIntent, final boolean isWrappers) {
        iconPackMissing = false;
        PackageManager packageManager = service.getPackageManager();
        // Rescans when nothing is cached or WheelData asks for a rescan, then clears the flag so
        // later loads reuse the sorted cache.
        if (WheelData.getInstance(service).iconPackList == null
                || WheelData.getInstance(service).shouldScanIconPacks) {
            List<ResolveInfo> packs = packageManager.queryIntentActivities(iconIntent, 0);
            Collections.sort(packs, new ResolveInfo.DisplayNameComparator(packageManager));
            WheelData.getInstance(service).iconPackList = AppEntry.buildAppList(packageManager, packs);
            WheelData.getInstance(service).shouldScanIconPacks = false;

        }
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        AppInfo ai;
        if (isWrappers) {
            ai = new AppInfo();
            ai.label = service.getResources().getString(R.string.default_icon);
            ai.title = "default";
            items.add(ai);
        }
        if (WheelData.getInstance(service).iconPackList != null && WheelData.getInstance(service).iconPackList.size() != 0) {
            items.addAll(wrapItems(WheelData.getInstance(service).iconPackList));
        } else if (isFullVersionPackage()) {
            iconPackMissing = true;
        } else {
            ai = new AppInfo();
            ai.label = service.getResources().getString(R.string.download_market);
            ai.title = "market";
            items.add(ai);
        }

        ai = new AppInfo();
        ai.label = service.getResources().getString(R.string.select_from_gallery);
        ai.title = "gallery";
        items.add(ai);

        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(0);
        currentAdapter.setCheckboxVisible(false);
    }

    /**
     * Themes are found as icon packs through a launcher theme category. Code 5 loads them for
     * wrappers, with the default entry; code 3 loads them without it.
     */
    public void loadThemes(boolean isWrappers) {
        Intent themeIntent = new Intent("android.intent.action.MAIN");
        themeIntent.addCategory("com.anddoes.launcher.THEME");

        pickMode = false;
        new ActionTask(this).execute(themeIntent, isWrappers ? 5 : 3);

    }

    /**
     * Code 2 lists the apps that handle the SMS/MMS content type.
     */
    public void loadMessaging() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setType("vnd.android-dir/mms-sms");

        pickMode = false;
        new ActionTask(this).execute(intent, 2);
    }

    /**
     * Code 4 loads apps with checkboxes hidden and showAllItems left true, so no row is dimmed.
     */
    public void loadLauncherApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        pickMode = false;
        new ActionTask(this).execute(intent, 4);
    }

    public void loadApps(Intent mainIntent, boolean checkVisible) {
        PackageManager packageManager = service.getPackageManager();
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // The cached WheelData.appList is used only when it exists and appSort is 0. Otherwise a
        // freshly sorted launcher app list is loaded on every call.
        if (WheelData.getInstance(service).appList == null
                || WheelData.getInstance(service).appSort != 0) {
            items.addAll(wrapItems(WheelHelper.loadSortedLauncherApps(service, packageManager, true)));
        } else {
            items.addAll(wrapItems(WheelData.getInstance(service).appList));
        }

        currentAdapter = new AppListAdapter(this, packageManager, items);
        currentAdapter.loadIconNames(0);
        currentAdapter.setCheckboxVisible(checkVisible);
        // Assigned after the adapter is built but still in the background step. It is therefore
        // set before ActionTask passes the adapter to the listener and rows are drawn.
        hiddenPackages = IconPackHelper.getHiddenPackages(service);

    }
}
