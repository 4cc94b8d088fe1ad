/*
 * Shows one panel at a time inside a popup attached to a WheelWindow, turning each tap into a call
 * on that window. The panels are a menu of action ids, a list of apps, a rename form, a website
 * shortcut form, a direct-dial toggle, an upgrade prompt, or an app's notifications.
 * setLauncherWindow must run first: it supplies the service and builds the views and the two
 * controllers. Menu panels pass arrays of action ids to ActionMenuController, and list panels show
 * a spinner while PopupController loads entries that come back through setItems or setMenuAdapter.
 * The mode string, set by whichever panel opened last, decides what a tap on a list entry, the -3
 * action and setItems do.
 */
package com.veltazo.wheellauncher.popup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.adapters.NotificationIconAdapter;
import com.veltazo.wheellauncher.adapters.NotificationIconListener;
import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.badges.LauncherItem;
import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.ContactIntents;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncher.helpers.UrlNormalizer;
import com.veltazo.wheellauncher.helpers.animation.SegmentListener;
import com.veltazo.wheellauncher.job.IconFetchTask;
import com.veltazo.wheellauncher.job.IconFetchListener;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PopupContract and PopupListener, whose overridden methods setItems, setMenuAdapter,
 * setSettingsListAdapter, setNormalMode and setMultiSelectMode are how adapters and selection
 * modes reach this view.
 */
public class PopupView extends FrameLayout implements PopupContract, PopupListener {

    /**
     * Set from the window's service in setLauncherWindow and null before that, so every method
     * that reads strings, drawables or system services depends on that call having run.
     */
    public AppService appService;
    private ActionMenuController actionMenu;
    private ListView popupList;
    private LinearLayout container;
    private ListView menuList;
    private TextView titleView;
    private Animation slideAnimation;
    private PopupController menuController;
    private Button doneButton;
    private View listDivider;
    /**
     * Panel context read by the list tap handler, the -3 action and setItems. Values set in this
     * class are app, directDial, rename, iconpack, shortcut, email, contactDrawerLong, drawerLong
     * and intent; setState may store any other string.
     */
    private String mode = "app";
    private LinearLayout renameView;
    private LinearLayout mainContainer;
    private LinearLayout directDialView;
    private LinearLayout urlShortcutView;
    private View progressView;
    private ProgressBar progressBar;
    private LinearLayout notificationView;
    private LinearLayout upgradeView;
    private TextView notificationTitle;
    private TextView notificationSummary;
    private ImageView notificationIcon;
    private TextView notificationHeader;
    private LinearLayout notificationTop;
    private View notificationDivider;
    /**
     * Created on the first notification set with more than one entry and reused afterwards, when
     * only its items are replaced.
     */
    private NotificationIconAdapter notificationAdapter;
    private ListView settingsList;
    private RelativeLayout topContainer;
    /**
     * Kept so setNormalMode can reattach it after setMultiSelectMode removed it from the app list.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    private RecyclerView notificationRecycler;
    /**
     * Tool ids collected by the latest buildMenuIds call; the toolsMenu branch of showMenu copies
     * them, so buildMenuIds must have run before that menu opens.
     */
    private ArrayList<Integer> toolIds;
    /**
     * Receiver of every action, source of appService, and the one that positions and closes the
     * popup.
     */
    private WheelWindow launcherWindow;
    // The watchers the rename view and the URL editor last added, taken off before they open again.
    private TextWatcher nameWatcher, linkWatcher;

    /**
     * Inflation constructor; no child views are looked up here, so the view is unusable until
     * setLauncherWindow calls initViews.
     */
    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same as the two-argument form; setup still waits for setLauncherWindow.
     */
    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dispatches one action id from either the menu list or the settings list. Some ids close the
     * popup and then act, some act and then close, and others keep the popup open and swap in a
     * new panel, usually behind showProgress until a controller delivers the list.
     */
    private void handleMenuAction(MenuAction item) {
        switch (item.getValue()) {
            // Ids -42, -40, -39 and -28 call the window first and close the popup afterwards.
            case -42:
                launcherWindow.editContact();
                dismiss();
                break;
            // Opens an empty website form; showUrlEditor also switches mode to rename.
            case -41:
                showUrlEditor("", "");
                break;
            case -40:
                launcherWindow.pasteItem();
                dismiss();
                break;
            case -39:
                launcherWindow.cutItem();
                dismiss();
                break;
            // Shows the tools submenu built from toolIds without closing the popup.
            case -38:
                showMenu("toolsMenu");
                break;
            case -37:
                mode = "directDial";
                titleView.setText(appService.getString(R.string.direct_dial).toUpperCase());
                showDirectDial();
                break;
            // Loads entries asynchronously; the spinner stays until the controller hands back a
            // list. mode is left unchanged here.
            case -35:
                showProgress();
                titleView.setText(appService.getString(R.string.accessibility).toUpperCase());
                menuController.loadIconTypeList();
                break;
            // Ids -34, -33 and -32 store app sort values 2, 1 and 0 before startJob, so the job
            // runs with the new order already saved.
            case -34:
                WheelHelper.setAppSort(appService, 2);
                launcherWindow.startJob();
                dismiss();
                break;
            case -33:
                WheelHelper.setAppSort(appService, 1);
                launcherWindow.startJob();
                dismiss();
                break;
            case -32:
                WheelHelper.setAppSort(appService, 0);
                launcherWindow.startJob();
                dismiss();
                break;
            case -31:
                dismiss();
                launcherWindow.openAppMarket();
                break;
            // Ids -31, -30 and -29 close the popup before the window opens another screen.
            case -30:
                dismiss();
                launcherWindow.openAppDetails();
                break;
            case -29:
                dismiss();
                launcherWindow.uninstallApp();
                break;
            case -28:
                launcherWindow.refreshContacts();
                dismiss();
                break;
            case -27:
                showProgress();
                titleView.setText(appService.getString(R.string.system_shortcut).toUpperCase());
                menuController.loadSystemShortcuts();
                break;
            // The ten ids from -26 to -17 all lead to the same call and are not told apart here;
            // showIntentMenu picks one of them from the wrapper's gesture index.
            case -26:
            case -25:
            case -24:
            case -23:
            case -22:
            case -21:
            case -20:
            case -19:
            case -18:
            case -17:
                launcherWindow.changeGesture();
                break;
            case -16:
                launcherWindow.openContacts();
                break;
            case -15:
                mode = "rename";
                titleView.setText(appService.getString(R.string.item_rename_title).toUpperCase());
                showRename();
                break;
            case -14:
                launcherWindow.sortByDate();
                dismiss();
                break;
            case -13:
                launcherWindow.sortByName();
                dismiss();
                break;
            // Sets iconpack mode before the theme list loads, so a later tap on a list entry goes
            // to openItemAction.
            case -11:
                showProgress();
                mode = "iconpack";
                titleView.setText(appService.getString(R.string.popup_title_iconpack).toUpperCase());
                WrapperInfo wrapperInfo = launcherWindow.getSelectedWrapper();
                // True for wrapper types 4, 7, 8, 10, 11, 12, 13, 15 and 16, and for type 6 unless
                // it is a shortcut; for example type 6 with isShortcut true, or type 9, gives
                // false.
                boolean shouldShowCustom = wrapperInfo.getType() == 11 || wrapperInfo.getType() == 7 ||
                        wrapperInfo.getType() == 4 || wrapperInfo.getType() == 15 ||
                        wrapperInfo.getType() == 8 || wrapperInfo.getType() == 13 ||
                        wrapperInfo.getType() == 12 || wrapperInfo.getType() == 10 || wrapperInfo.getType() == 16 || (wrapperInfo.getType() == 6 && !wrapperInfo.isShortcut());
                menuController.loadThemes(shouldShowCustom);
                break;
            // The id itself, -10 or -9, is passed to moveItemAt, which tells the two apart.
            case -10:
            case -9:
                launcherWindow.moveItemAt(item.getValue());
                break;
            // shortcut mode makes a later list tap call addShortcut.
            case -8:
                showProgress();
                mode = "shortcut";
                titleView.setText(appService.getString(R.string.item_shortcut_title).toUpperCase());
                menuController.loadShortcuts();
                break;
            case -7:
                launcherWindow.openHelp();
                break;
            case -6:
                launcherWindow.openSettings();
                break;
            case -5:
                launcherWindow.openInfo();
                break;
            // app mode makes a later single tap call requestAddActivities with that one activity.
            case -4:
                showProgress();
                mode = "app";
                titleView.setText(appService.getString(R.string.item_select_title).toUpperCase());
                menuController.loadHomeActivities();
                break;
            // In "email" mode this entry forgets the chosen e-mail app, and otherwise it requests
            // a refresh. The popup closes in both cases.
            case -3:
                if (mode.equals("email")) {
                    launcherWindow.forgetEmailApp();
                } else {
                    launcherWindow.requestRefresh();
                }
                dismiss();
                break;
            // Unlike -4 this leaves mode as it is, so what a tap on the loaded list does depends
            // on the panel that set mode before.
            case -2:
                showProgress();
                titleView.setText(appService.getString(R.string.item_select_title).toUpperCase());
                menuController.loadLauncherApps();
                break;
            // Zero and these positive ids close the popup, then pass the value unchanged to
            // selectMenuItem; buildMenuIds can put 4, 8, 10, 12, 15 and 16 into the tools submenu
            // that leads here.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 12:
            case 15:
            case 16:
                dismiss();
                launcherWindow.selectMenuItem(item.getValue());
                break;
            case 7:
                // Only the full version may add this item, others get the upgrade view
                if (isFullVersion()) {
                    dismiss();
                    launcherWindow.addProItem();
                    break;
                }
                // Reached only without the full version, because the full branch breaks before it.
                titleView.setText(appService.getString(R.string.pro_title).toUpperCase());
                showUpgrade();
                break;
            // Ids not listed, such as -36, -12, 6, 9 or 11, do nothing.
            default:
                break;
        }
    }

    /**
     * Reads the selected wrapper's direct-dial flag once; the summary names the change the buttons
     * will make, enable when the flag is off. Both buttons send the negation of that captured
     * value, the first through setDirectDialNew and the second through setDirectDial, and the
     * popup stays open after either.
     */
    private void showDirectDial() {
        hideAllViews();
        directDialView.setVisibility(VISIBLE);
        TextView summary = directDialView.findViewById(R.id.summary);
        boolean isEnabled = launcherWindow.getSelectedWrapper().isDirectDial();
        if (!isEnabled) {
            summary.setText(appService.getString(R.string.enable));
        } else {
            summary.setText(appService.getString(R.string.disable));
        }

        Button buttonAll = directDialView.findViewById(R.id.button_all);
        buttonAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launcherWindow.setDirectDialNew(!isEnabled);
            }
        });
        Button button = directDialView.findViewById(R.id.button_this);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launcherWindow.setDirectDial(!isEnabled);
            }
        });

        // Colours and backgrounds are applied on each opening, so a theme change shows the next
        // time this panel opens.
        summary.setTextColor(WheelData.getInstance(appService).popupTextColor);
        Drawable buttonBG = WheelHelper.getDefaultDrawable(appService, "done_button_bg");
        buttonAll.setTextColor(WheelData.getInstance(appService).popupTextColor);
        buttonAll.setBackground(buttonBG);
        button.setTextColor(WheelData.getInstance(appService).popupTextColor);
        button.setBackground(buttonBG);
    }

    /**
     * Fills the notification panel for one package from BadgeCounter: the first entry goes in the
     * top row, and the rest, if any, in a horizontal list. With no notifications nothing is
     * changed, so the panel keeps the visibility callers left it with, GONE after hideAllViews.
     */
    private void showNotification(String pkg) {

        ArrayList<LauncherItem> notifications = BadgeCounter.getInstance(launcherWindow.service).getNotificationsFor(pkg);

        if (notifications.size() > 0) {
            final LauncherItem item = notifications.get(0);

            notificationView.setVisibility(VISIBLE);
            notificationTitle.setText(item.title);
            notificationSummary.setText(item.text);
            Drawable drawable = item.getIcon();

            if (drawable != null) {
                notificationIcon.setVisibility(VISIBLE);
                notificationIcon.setImageDrawable(drawable);
                // Only small icons are tinted to the popup text colour; large icons keep their own
                // colours.
                if (!item.isLargeIconUsed()) {
                    drawable.setColorFilter(WheelData.getInstance(launcherWindow.service).popupTextColor, PorterDuff.Mode.SRC_IN);
                }
            } else {
                notificationIcon.setVisibility(GONE);
            }

            // Tapping the top entry closes the popup and fires that notification's content intent.
            notificationTop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    launcherWindow.launchPendingIntent(item.contentIntent);
                }
            });

            // For three notifications, entries 1 and 2 go to the horizontal list, copied out of
            // subList into a new ArrayList.
            if (notifications.size() > 1) {

                if (notificationAdapter == null) {
                    notificationRecycler.setVisibility(VISIBLE);
                    notificationDivider.setVisibility(VISIBLE);
                    notificationAdapter = new NotificationIconAdapter(launcherWindow.service, new ArrayList<>(notifications.subList(1, notifications.size())));

                    // Horizontal with reverseLayout true, so the adapter's first item sits at the
                    // end edge of the row.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(launcherWindow.service, RecyclerView.HORIZONTAL, true);
                    notificationRecycler.setLayoutManager(layoutManager);
                    notificationRecycler.setAdapter(notificationAdapter);
                    notificationAdapter.setListener(new NotificationIconListener() {
                        @Override
                        public void onItemSelected(LauncherItem item) {
                            dismiss();
                            launcherWindow.launchPendingIntent(item.contentIntent);
                        }
                    });
                } else {
                    notificationRecycler.setVisibility(VISIBLE);
                    notificationDivider.setVisibility(VISIBLE);
                    notificationAdapter.setItems(new ArrayList<>(notifications.subList(1, notifications.size())));
                }

            } else {
                // One notification leaves only the top row; the list and its divider are hidden in
                // case an earlier call showed them.
                notificationRecycler.setVisibility(GONE);
                notificationDivider.setVisibility(GONE);
            }
        }
    }

    /**
     * Hides the children of mainContainer that are visible, except the title, as INVISIBLE rather
     * than GONE so they keep their space while the spinner shows. Children already GONE stay GONE.
     */
    private void showProgress() {

        int viewCount = mainContainer.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            View child = mainContainer.getChildAt(i);
            if (child != titleView) {
                if (child.getVisibility() == VISIBLE) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
        progressView.setVisibility(VISIBLE);
        // The settings list is set GONE rather than kept as a placeholder.
        settingsList.setVisibility(GONE);
    }

    /**
     * Prefills the field with the selected wrapper's current title and puts the cursor at the end.
     * Saving goes through saveName from both the OK button and the keyboard action, so the
     * empty-name rule lives in one place.
     */
    private void showRename() {
        hideAllViews();
        renameView.setVisibility(View.VISIBLE);
        final EditText nameInput = renameView.findViewById(R.id.et_name);
        nameInput.setText(launcherWindow.getSelectedWrapper().getTitle(appService));
        nameInput.setSelection(nameInput.getText().length());
        InputMethodManager imm = (InputMethodManager) appService.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks for the keyboard; the system may decline to show it.
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        final Button okButton = renameView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName(nameInput);
            }
        });


        final Button cancelButton = renameView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Drawable buttonBG = WheelHelper.getDefaultDrawable(appService, "done_button_bg");
        okButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        okButton.setBackground(buttonBG);
        cancelButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        cancelButton.setBackground(buttonBG);

        nameInput.setTextColor(WheelData.getInstance(appService).popupTextColor);
        // Taking off the watcher from the previous opening before adding a new one keeps repeated
        // openings from piling up watchers on the same field.
        nameInput.removeTextChangedListener(nameWatcher);
        nameInput.addTextChangedListener(nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only while the field holds at least one character.
                okButton.setEnabled(s.toString().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default action handling run as well.
                saveName(nameInput);
                return false;
            }
        });
    }

    /**
     * OK sends the user to the market through the window without closing the popup; Cancel closes
     * it.
     */
    private void showUpgrade() {
        hideAllViews();
        upgradeView.setVisibility(View.VISIBLE);
        final TextView summary = upgradeView.findViewById(R.id.item_summary);

        final Button okButton = upgradeView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launcherWindow.openMarket();
            }
        });


        final Button cancelButton = upgradeView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Drawable buttonBG = WheelHelper.getDefaultDrawable(appService, "done_button_bg");
        okButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        okButton.setBackground(buttonBG);
        cancelButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        cancelButton.setBackground(buttonBG);
        summary.setTextColor(WheelData.getInstance(appService).popupTextColor);
    }

    /**
     * An empty field does nothing and leaves the form open. Otherwise the popup closes, the label
     * is stored under the selected wrapper's item id, and the window renames the wrapper on
     * screen; the database is opened before the write and closed after the rename.
     */
    private void saveName(EditText nameInput) {
        if (nameInput.getEditableText().toString().length() > 0) {
            dismiss();
            WrapperStore db = new WrapperStore(appService);
            db.openWritableDatabase();
            db.setLabel(launcherWindow.getSelectedWrapper().getItemId(), nameInput.getEditableText().toString());
            launcherWindow.renameWrapper(nameInput.getEditableText().toString());
            db.close();
        }
    }

    /**
     * Every closing path in this class goes through launcherWindow.closePopup.
     */
    private void dismiss() {
        launcherWindow.closePopup();
    }

    /**
     * Does nothing, leaving the form as it is, unless both fields are non-empty and the link
     * matches Patterns.WEB_URL. Then the form is hidden, the spinner shown, and IconFetchTask
     * fetches an icon for the link as typed; its callback passes the name, the final URL, the icon
     * URL and the image to requestAddIcon. The popup is not closed here.
     */
    private void addUrlShortcut(final String name, String urlInput) {
        if (name.length() > 0 && urlInput.length() > 0) {
            if (Patterns.WEB_URL.matcher(urlInput).matches()) {
                urlShortcutView.setVisibility(INVISIBLE);
                showProgress();
                new IconFetchTask(appService, urlInput, new IconFetchListener() {
                    @Override
                    public void onIconFetched(String iconUrl, String finalUrl, Bitmap image) {
                        // The callback arrives after the fetch, so the window reference is checked
                        // before use.
                        if (launcherWindow != null) {
                            launcherWindow.requestAddIcon(name, finalUrl, iconUrl, image);
                        }
                    }
                }).execute();
            }
        }
    }

    /**
     * Clears the checked flag of each AppInfo in the app list so a new list or menu starts with
     * nothing selected; null entries and a list without an adapter are skipped.
     */
    private void uncheckAll() {
        if (popupList != null && popupList.getAdapter() != null) {
            for (int i = 0; i < popupList.getAdapter().getCount(); i++) {
                AppInfo item = (AppInfo) popupList.getAdapter().getItem(i);
                if (item != null) {
                    item.setChecked(false);
                }
            }
        }
    }

    /**
     * Sets every panel to GONE; the title and the outer containers are not touched, so callers
     * reveal one panel afterwards.
     */
    private void hideAllViews() {
        listDivider.setVisibility(GONE);
        popupList.setVisibility(GONE);
        renameView.setVisibility(GONE);
        urlShortcutView.setVisibility(GONE);
        directDialView.setVisibility(GONE);
        upgradeView.setVisibility(GONE);
        menuList.setVisibility(GONE);
        doneButton.setVisibility(GONE);
        progressView.setVisibility(GONE);
        settingsList.setVisibility(GONE);
        notificationView.setVisibility(GONE);
    }

    /**
     * Runs once per setLauncherWindow, after appService is set. Creates the two controllers with
     * this view as their listener and target, chooses the slide direction from the wheel's stick
     * side, looks up child views, and installs the tap and touch handlers for the lists and the
     * Done button.
     */
    private void initViews() {

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.popup_width);

        menuController = new PopupController(appService);
        menuController.setListener(this);
        actionMenu = new ActionMenuController(appService);
        actionMenu.setPopupView(this);

        if (WheelData.getInstance(appService).stickSide == WheelData.getInstance(appService).STICK_LEFT) {
            slideAnimation = AnimationUtils.loadAnimation(appService, R.anim.slide_in_left);
        } else {
            slideAnimation = AnimationUtils.loadAnimation(appService, R.anim.slide_in_right);
        }

        // Custom interpolator over 400 ms, replacing whatever the animation resource set.
        slideAnimation.setInterpolator(new SegmentListener(1, 0));
        slideAnimation.setDuration(400);

        container = findViewById(R.id.container);
        notificationView = findViewById(R.id.notification);
        settingsList = findViewById(R.id.settings_list);
        topContainer = findViewById(R.id.top_container);
        mainContainer = findViewById(R.id.main_container);
        upgradeView = findViewById(R.id.upgrade_view);
        progressView = findViewById(R.id.progress_view);
        progressBar = findViewById(R.id.progressBar);
        directDialView = findViewById(R.id.direct_dial_view);
        directDialView.setVisibility(GONE);
        renameView = findViewById(R.id.rename_view);
        renameView.setVisibility(GONE);
        urlShortcutView = findViewById(R.id.url_shortcut_view);
        urlShortcutView.setVisibility(GONE);
        upgradeView.setVisibility(GONE);
        titleView = findViewById(R.id.title_view);
        doneButton = findViewById(R.id.button_done);
        doneButton.setVisibility(GONE);
        popupList = findViewById(R.id.popup_list);
        menuList = findViewById(R.id.menu_list);
        listDivider = findViewById(R.id.divider_list);
        notificationRecycler = notificationView.findViewById(R.id.recycler);
        notificationTitle = notificationView.findViewById(R.id.title);
        notificationSummary = notificationView.findViewById(R.id.summary);
        notificationIcon = notificationView.findViewById(R.id.icon);
        notificationHeader = notificationView.findViewById(R.id.title_notification);
        notificationDivider = notificationView.findViewById(R.id.divider_notification_bottom);
        notificationTop = notificationView.findViewById(R.id.top_notification);

        // Single-tap handler for the app list. An entry flagged selected goes to
        // requestAddAccessibility with its position, one flagged local goes to requestAddSystem
        // with its package name, and any other is handled by mode: intent, app, shortcut,
        // iconpack, email or contactDrawerLong. In any other mode the tap does nothing.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo item = (AppInfo) popupList.getAdapter().getItem(position);
                if (item != null) {
                    if (item.selected) {
                        List<Integer> itemList = new ArrayList<>();
                        itemList.add(item.position);
                        launcherWindow.requestAddAccessibility(itemList);
                    } else if (item.local) {
                        List<String> itemList = new ArrayList<>();
                        itemList.add(item.packageName);
                        launcherWindow.requestAddSystem(itemList);
                    } else {
                        ResolveInfo itemInfo = item.getResolveInfo();
                        // Stays null when the entry has no ResolveInfo, and is passed on as null
                        // in that case.
                        ActivityInfo activity = null;
                        if (itemInfo != null) {
                            activity = itemInfo.activityInfo;
                        }
                        if (mode.equals("intent")) {
                            launcherWindow.addAppWrapper(activity);
                        } else if (mode.equals("app")) {
                            List<ActivityInfo> activities = new ArrayList<>();
                            activities.add(activity);
                            launcherWindow.requestAddActivities(activities);
                        } else if (mode.equals("shortcut")) {
                            launcherWindow.addShortcut(activity);
                        } else if (mode.equals("iconpack")) {
                            launcherWindow.openItemAction(activity, item.title);
                        } else if (mode.equals("email")) {
                            launcherWindow.addEmailApp(activity);
                        } else if (mode.equals("contactDrawerLong")) {
                            // Contact entries carry their own intent, used instead of the
                            // activity.
                            launcherWindow.launchCall(item.intent);
                        }
                    }
                }
            }
        };

        popupList.setOnItemClickListener(itemClickListener);

        // Done button handler for multi-select mode; acts on ACTION_UP only.
        doneButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    List<ActivityInfo> itemList = new ArrayList<>();
                    List<String> itemListSystem = new ArrayList<>();
                    List<Integer> itemListAccessibility = new ArrayList<>();
                    // Sorts each checked entry into one of three lists. An entry with a
                    // ResolveInfo is taken as an activity first, even if it is also selected or
                    // local, the reverse of the single-tap order.
                    for (int i = 0; i < popupList.getAdapter().getCount(); i++) {
                        AppInfo item = (AppInfo) popupList.getAdapter().getItem(i);
                        if (item.isChecked()) {
                            // Limit is 200 wrappers with the full version and 20 without. The
                            // count does not grow inside this loop, so with 19 wrappers and 5
                            // checked entries all 5 are collected; with 20 the loop stops at the
                            // first checked entry with a toast and nothing is collected.
                            int limit = isFullVersion() ? 200 : 20;
                            if (WheelData.getInstance(appService).wrapperList.size() >= limit) {
                                launcherWindow.showToast(appService.getString(R.string.max_wrappers));
                                break;
                            } else if (item.getResolveInfo() != null) {
                                itemList.add(item.getResolveInfo().activityInfo);
                            } else if (item.selected) {
                                itemListAccessibility.add(item.position);
                            } else if (item.local) {
                                itemListSystem.add(item.packageName);
                            }
                        }
                    }
                    // Only the first non-empty list, in the order activities, system,
                    // accessibility, is sent; a selection of two apps and one accessibility entry
                    // sends only the two apps.
                    if (itemList.size() > 0) {
                        launcherWindow.requestAddActivities(itemList);
                    } else if (itemListSystem.size() > 0) {
                        launcherWindow.requestAddSystem(itemListSystem);
                    } else if (itemListAccessibility.size() > 0) {
                        launcherWindow.requestAddAccessibility(itemListAccessibility);
                    }
                    // Returning false lets the button handle the touch normally as well.
                    return false;
                }
                return false;
            }
        });

        // Both action lists feed the same dispatcher, so an id behaves alike wherever it appears.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleMenuAction((MenuAction) menuList.getAdapter().getItem(position));
            }
        });

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleMenuAction((MenuAction) settingsList.getAdapter().getItem(position));
            }
        });

        // Settings entries -6, -5 and -7, which handleMenuAction maps to openSettings, openInfo
        // and openHelp.
        actionMenu.setSettingsItems(new int[]{-6, -5, -7});
    }

    /**
     * Compares the package name with one fixed name; when it matches, the drawer long-press menu
     * leaves out -31, the market entry.
     */
    protected boolean isAlternatePackage() {
        return appService.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull");
    }

    /**
     * True for either of two fixed package names. It raises the wrapper limit from 20 to 200, adds
     * the -39 cut entry to item menus, and lets id 7 add its item instead of showing the upgrade
     * panel.
     */
    protected boolean isFullVersion() {
        return appService.getPackageName().equals("com.veltazo.wheellauncherfull") || appService.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull");
    }

    /**
     * Re-reads drawables by name from WheelHelper and the popup text colour from WheelData and
     * applies them to the shared frame, lists, dividers, spinner and notification panel. Needs
     * initViews to have run. Panel-specific buttons are themed when their panels open instead.
     */
    public void applyTheme() {
        topContainer.setBackgroundDrawable(WheelHelper.getDefaultDrawable(appService, "dropdown_frame"));
        settingsList.setBackgroundDrawable(WheelHelper.getDefaultDrawable(appService, "dropdown_frame"));
        notificationView.setBackgroundDrawable(WheelHelper.getDefaultDrawable(appService, "dropdown_frame"));
        Drawable buttonBG = WheelHelper.getDefaultDrawable(appService, "done_button_bg");
        titleView.setTextColor(WheelData.getInstance(appService).popupTextColor);
        popupList.setDivider(WheelHelper.getDefaultDrawable(appService, "divider"));
        menuList.setDivider(WheelHelper.getDefaultDrawable(appService, "divider"));
        settingsList.setDivider(WheelHelper.getDefaultDrawable(appService, "divider"));
        // MULTIPLY blends the colour with the spinner's own pixels rather than replacing them.
        progressBar.getIndeterminateDrawable().setColorFilter(WheelData.getInstance(appService).popupTextColor, PorterDuff.Mode.MULTIPLY);
        // List footers get no divider and a transparent overscroll area, so nothing shows below
        // the last entry.
        popupList.setFooterDividersEnabled(false);
        menuList.setFooterDividersEnabled(false);
        settingsList.setFooterDividersEnabled(false);
        popupList.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
        menuList.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
        settingsList.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
        listDivider.setBackgroundDrawable(WheelHelper.getDefaultDrawable(appService, "divider"));
        doneButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        doneButton.setBackgroundDrawable(buttonBG);

        notificationTitle.setTextColor(WheelData.getInstance(appService).popupTextColor);
        notificationSummary.setTextColor(WheelData.getInstance(appService).popupTextColor);
        notificationHeader.setTextColor(WheelData.getInstance(appService).popupTextColor);
        notificationDivider.setBackgroundDrawable(WheelHelper.getDefaultDrawable(appService, "divider"));
        notificationTop.setBackground(WheelHelper.getDefaultDrawable(appService, "list_selector"));

        actionMenu.setSettingsItems(new int[]{-6, -5, -7});
    }

    /**
     * Shows one named action menu in the menu list with the settings list under it; an unknown
     * name changes nothing.
     */
    public void showMenu(String menu) {

        switch (menu) {
            case "mainAddMenu":
                // Before the add menu is built, the wrapper count is checked against 200 or 20; at
                // the limit the menu list is hidden, the popup is repositioned for zero entries
                // and a toast explains why.
                int maxWrappers = 200;
                if (!isFullVersion()) {
                    maxWrappers = 20;
                }
                hideAllViews();
                menuList.setVisibility(VISIBLE);
                settingsList.setVisibility(VISIBLE);
                menuController.clearItems();
                if (WheelData.getInstance(appService).wrapperList.size() < maxWrappers) {

                    int[] items = buildMenuIds();

                    actionMenu.setMenuItems(items);
                } else {
                    menuList.setVisibility(GONE);
                    launcherWindow.positionPopup(0, null, true, false);
                    launcherWindow.showToast(appService.getString(R.string.max_wrappers));
                }
                break;
            // No limit check here, and buildMenuIds leaves out tools whenever the window's page is
            // folder.
            case "folderAddMenu":
                hideAllViews();
                menuList.setVisibility(VISIBLE);
                settingsList.setVisibility(VISIBLE);
                menuController.clearItems();
                int[] items = buildMenuIds();
                actionMenu.setMenuItems(items);
                break;
            case "contactAddMenu":
                hideAllViews();
                menuList.setVisibility(VISIBLE);
                settingsList.setVisibility(VISIBLE);
                menuController.clearItems();
                // The contact menu offers only -28, the contacts refresh.
                actionMenu.setMenuItems(new int[]{-28});
                break;
            case "appsAddMenu":
                titleView.setText(appService.getString(R.string.item_drawer_title).toUpperCase());
                hideAllViews();
                menuList.setVisibility(VISIBLE);
                settingsList.setVisibility(VISIBLE);
                menuController.clearItems();
                // Sort choices: -32, -33 and -34 store app sort 0, 1 and 2.
                actionMenu.setMenuItems(new int[]{-32, -33, -34});
                break;
            case "toolsMenu":
                int maxToolWrappers = 200;
                if (!isFullVersion()) {
                    maxToolWrappers = 20;
                }
                hideAllViews();
                menuList.setVisibility(VISIBLE);
                settingsList.setVisibility(VISIBLE);
                menuController.clearItems();
                if (WheelData.getInstance(appService).wrapperList.size() < maxToolWrappers) {
                    // Copies the boxed ids into an int array for setMenuItems.
                    int[] toolItems = new int[toolIds.size()];
                    for (int i = 0; i < toolIds.size(); i++) {
                        toolItems[i] = toolIds.get(i);
                    }
                    actionMenu.setMenuItems(toolItems);
                } else {
                    menuList.setVisibility(GONE);
                    launcherWindow.positionPopup(0, null, true, false);
                    launcherWindow.showToast(appService.getString(R.string.max_wrappers));
                }
                break;
        }
    }

    public void setTitle(String t) {
        titleView.setText(t);
    }

    /**
     * Opens the website form with the given name and link, sets mode to rename, and wires Paste,
     * OK, Cancel and the keyboard actions. Submitting goes through addUrlShortcut from three
     * places: OK and the keyboard action of each field.
     */
    public void showUrlEditor(String name, String url) {
        mode = "rename";
        setTitle(appService.getString(R.string.website).toUpperCase());
        hideAllViews();
        urlShortcutView.setVisibility(View.VISIBLE);
        final EditText nameInput = urlShortcutView.findViewById(R.id.et_name);
        nameInput.setText(name);
        final EditText linkInput = urlShortcutView.findViewById(R.id.et_link);
        // The old watcher comes off before setText; otherwise setting the link would make it
        // overwrite the given name with one derived from the link. The new watcher is added only
        // at the end.
        linkInput.removeTextChangedListener(linkWatcher);
        linkInput.setText(url);
        // The hint is set only for an empty link; a prefilled link keeps whatever hint was there
        // before.
        if (url.equals("")) {
            linkInput.setHint("http://..");
        }

        final ClipboardManager clipboard = (ClipboardManager) appService.getSystemService(Context.CLIPBOARD_SERVICE);
        AppCompatImageView paste = urlShortcutView.findViewById(R.id.paste);
        TextView subtitle2 = urlShortcutView.findViewById(R.id.subtitle2);
        TextView subtitle = urlShortcutView.findViewById(R.id.subtitle);

        paste.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pastes the first clipboard item's text into the link field, which runs the
                // watcher and refills the name; no clip, no items or non-text content change
                // nothing.
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    if (clip.getItemCount() > 0) {
                        CharSequence clipText = clip.getItemAt(0).getText();
                        if (clipText != null) {
                            String pasteData = clipText.toString();
                            linkInput.setText(pasteData);
                        }
                    }
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) appService.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        }

        final Button okButton = urlShortcutView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addUrlShortcut(nameInput.getEditableText().toString(), linkInput.getEditableText().toString());
            }
        });

        final Button cancelButton = urlShortcutView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Drawable buttonBG = WheelHelper.getDefaultDrawable(appService, "done_button_bg");
        okButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        okButton.setBackground(buttonBG);
        cancelButton.setTextColor(WheelData.getInstance(appService).popupTextColor);
        cancelButton.setBackground(buttonBG);
        // On Android 10 and later the tint uses BlendModeColorFilter, older versions the
        // PorterDuff overload; both replace the icon's colour with the popup text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paste.setColorFilter(new BlendModeColorFilter(WheelData.getInstance(appService).popupTextColor, BlendMode.SRC_IN));
        } else {
            paste.setColorFilter(WheelData.getInstance(appService).popupTextColor, PorterDuff.Mode.SRC_IN);
        }
        subtitle2.setTextColor(WheelData.getInstance(appService).popupTextColor);
        subtitle.setTextColor(WheelData.getInstance(appService).popupTextColor);
        linkInput.setTextColor(WheelData.getInstance(appService).popupTextColor);
        nameInput.setTextColor(WheelData.getInstance(appService).popupTextColor);
        // The hint keeps the text colour's red, green and blue with alpha 100 of 255, about 39%
        // opacity.
        linkInput.setHintTextColor(Color.argb(100, Color.red(WheelData.getInstance(appService).popupTextColor), Color.green(WheelData.getInstance(appService).popupTextColor), Color.blue(WheelData.getInstance(appService).popupTextColor)));


        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addUrlShortcut(nameInput.getEditableText().toString(), linkInput.getEditableText().toString());
                return false;
            }
        });

        // Runs on each link change, including pastes.
        linkInput.addTextChangedListener(linkWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                okButton.setEnabled(s.toString().length() > 0);

                String enteredUrl = s.toString();
                // A valid link is normalised and the name field set to its display name, replacing
                // anything typed there; if normalising throws, the name is left as it was. An
                // empty or non-matching link clears the name.
                if (enteredUrl.length() > 0 && Patterns.WEB_URL.matcher(enteredUrl).matches()) {
                    try {
                        enteredUrl = UrlNormalizer.normalize(enteredUrl);
                        nameInput.setText(UrlNormalizer.toDisplayName(enteredUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    nameInput.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        linkInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addUrlShortcut(nameInput.getEditableText().toString(), linkInput.getEditableText().toString());
                return false;
            }
        });
    }

    @Override
    public void setNormalMode() {
        if (popupList != null && popupList.getAdapter() != null) {
            doneButton.setVisibility(GONE);
            popupList.setOnItemClickListener(itemClickListener);
            popupList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            launcherWindow.positionPopup(popupList.getCount(), popupList, true, false);
        }
    }

    @Override
    public void setMultiSelectMode() {
        if (popupList != null && popupList.getAdapter() != null) {
            doneButton.setVisibility(VISIBLE);
            popupList.setOnItemClickListener(null);
            popupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            launcherWindow.positionPopup(popupList.getAdapter().getCount(), popupList, true, true);
        }
    }

    @Override
    public void setItems(ArrayAdapter<AppInfo> itemList, Boolean showDelete) {
        hideAllViews();
        popupList.setVisibility(VISIBLE);
        popupList.setAdapter(itemList);
        if (showDelete) {
            if (mode.equals("email")) {
                actionMenu.setMenuItems(new int[]{-3});
                menuList.setVisibility(VISIBLE);
                listDivider.setVisibility(VISIBLE);
            } else if (mode.equals("contactDrawerLong")) {
                actionMenu.setMenuItems(new int[]{-42});
                menuList.setVisibility(VISIBLE);
                listDivider.setVisibility(VISIBLE);
            }
        } else {
            menuList.setVisibility(VISIBLE);
            listDivider.setVisibility(VISIBLE);
            if (launcherWindow.getSourceAction().equals("menu")) {
                actionMenu.setMenuItems(new int[]{-2, -9, -10, -13, -14, -11, -3});
            } else if (launcherWindow.getSourceAction().equals("add")) {
                actionMenu.setMenuItems(new int[]{-2});
            }
        }
        // The popup is sized for the new list, checks are cleared and normal mode restored, which
        // positions the popup once more.
        launcherWindow.positionPopup(itemList.getCount(), popupList, true, false);
        uncheckAll();
        setNormalMode();
    }

    /**
     * Plays the slide built in initViews; its direction was fixed then, so a later stick-side
     * change takes effect only after initViews runs again.
     */
    public void animateIn() {
        container.startAnimation(slideAnimation);
    }

    /**
     * email mode makes -3 forget the chosen e-mail app instead of requesting a refresh.
     */
    public void showEmailMenu() {
        hideAllViews();
        mode = "email";
        menuList.setVisibility(VISIBLE);
        actionMenu.setMenuItems(new int[]{-3});
    }

    /**
     * Sets contactDrawerLong before the controller loads, so taps on the returned entries call
     * launchCall and setItems with showDelete offers -42.
     */
    public void showContactDrawerLong(Contact contact) {
        hideAllViews();
        mode = "contactDrawerLong";
        menuController.shareContact(contact);
    }

    /**
     * Long-press menu for a drawer app: -29 uninstall, -30 app details, and -31 market unless the
     * alternate package runs. On Android 8 and later, with badges on, the app's notifications show
     * below; any exception there, including missing activity or application info, is printed and
     * hides the notification panel.
     */
    public void showDrawerLongMenu(ResolveInfo info, boolean toDrawer) {
        hideAllViews();
        mode = "drawerLong";
        menuList.setVisibility(VISIBLE);
        listDivider.setVisibility(GONE);
        if (isAlternatePackage()) {
            actionMenu.setMenuItems(new int[]{-29, -30});
        } else {
            actionMenu.setMenuItems(new int[]{-29, -30, -31});
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (WheelData.getInstance(launcherWindow.service).showBadges) {
                try {
                    showNotification(info.activityInfo.applicationInfo.packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                    notificationView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same email mode as showEmailMenu, but loads the mail app list instead of showing the -3
     * action.
     */
    public void showEmailList() {
        hideAllViews();
        mode = "email";
        menuController.loadMailApps();
    }

    /**
     * Builds the edit menu for a wheel item. Types 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 and 16
     * get a fixed action list; types 0, 1, 2, 3 and 5 load an app list instead; any other type
     * shows nothing after hideAllViews.
     */
    public void showIntentMenu(WrapperInfo wrapper) {
        int gesture = wrapper.getGestureIndex();
        int wrapperType = wrapper.getType();
        hideAllViews();
        mode = "intent";
        // Menu id of the gesture entry depends on the wrapper's gesture index
        int triggerId;
        // Gesture index 1 to 9 maps to -18 to -26, so index 3 gives -20; any other index, 0
        // included, gives -17.
        switch (gesture) {
            case 1:
                triggerId = -18;
                break;
            case 2:
                triggerId = -19;
                break;
            case 3:
                triggerId = -20;
                break;
            case 4:
                triggerId = -21;
                break;
            case 5:
                triggerId = -22;
                break;
            case 6:
                triggerId = -23;
                break;
            case 7:
                triggerId = -24;
                break;
            case 8:
                triggerId = -25;
                break;
            case 9:
                triggerId = -26;
                break;
            default:
                triggerId = -17;
                break;
        }
        // Common order: -9, -10, -13, -14, -11, the gesture id, then -15 unless labels are hidden,
        // then -3. Types 6, 7, 9, 11, 13 and 14 add -39 at the end with the full version, and type
        // 9 also starts with -37.
        switch (wrapperType) {
            case 4:
            case 8:
            case 10:
            case 12:
            case 15:
            case 16:
                menuController.clearItems();
                menuList.setVisibility(VISIBLE);
                if (WheelData.getInstance(appService).hideLabels) {
                    actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -3});
                } else {
                    actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -15, -3});
                }
                break;
            case 6:
                menuController.clearItems();
                menuList.setVisibility(VISIBLE);
                if (WheelData.getInstance(appService).hideLabels) {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -3});
                    }
                } else {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -15, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -15, -3});
                    }
                }
                // Type 6 also shows notifications on Android 8 and later when badges are on and
                // its intent is an app intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (WheelData.getInstance(launcherWindow.service).showBadges && DeviceUtils.isAppIntent(wrapper.getIntent())) {
                        showNotification(wrapper.getPackageName());
                    }
                }
                break;
            // These types pick an app from a loaded list; mode is intent, so a tap calls
            // addAppWrapper.
            case 0:
                menuController.loadDialer();
                break;
            case 1:
                menuController.loadMailApps();
                break;
            case 2:
                menuController.loadMessaging();
                break;
            case 3:
                menuController.loadCamera();
                break;
            case 5:
                menuController.loadGallery();
                break;
            case 7:
            case 11:
            case 13:
            case 14:
                menuController.clearItems();
                menuList.setVisibility(VISIBLE);
                if (WheelData.getInstance(appService).hideLabels) {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -3});
                    }
                } else {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -15, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-9, -10, -13, -14, -11, triggerId, -15, -3});
                    }
                }
                break;
            case 9:
                menuController.clearItems();
                menuList.setVisibility(VISIBLE);
                if (WheelData.getInstance(appService).hideLabels) {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-37, -9, -10, -13, -14, -11, triggerId, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-37, -9, -10, -13, -14, -11, triggerId, -3});
                    }
                } else {
                    if (isFullVersion()) {
                        actionMenu.setMenuItems(new int[]{-37, -9, -10, -13, -14, -11, triggerId, -15, -3, -39});
                    } else {
                        actionMenu.setMenuItems(new int[]{-37, -9, -10, -13, -14, -11, triggerId, -15, -3});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must be called before anything else; it stores the window and its service and builds the
     * views. Calling it again rebuilds the controllers and handlers.
     */
    public void setLauncherWindow(WheelWindow window) {
        this.launcherWindow = window;
        this.appService = window.service;
        initViews();
    }

    @Override
    public void setMenuAdapter(ArrayAdapter<MenuAction> menuListAdapter) {
        if (menuList.getAdapter() != menuListAdapter) {
            menuList.setAdapter(menuListAdapter);
        } else {
            menuListAdapter.notifyDataSetChanged();
        }
        uncheckAll();
        setNormalMode();
        launcherWindow.positionPopup(menuListAdapter.getCount(), menuList, false, false);
    }

    @Override
    public void setSettingsListAdapter(ArrayAdapter<MenuAction> settingsListAdapter) {
        // Replaces the settings adapter without repositioning the popup.
        settingsList.setAdapter(settingsListAdapter);
    }

    /**
     * Sets mode directly; list taps, the -3 action and setItems read it afterwards.
     */
    public void setState(String state) {
        mode = state;
    }

    /**
     * Returns the ids for the add menu and refreshes toolIds. Fixed entries -4, -8, -35, -27 and
     * -41 come first, then -16 with telephony, then 7, then -38 if any tool is free, then -40 if
     * the window can go back. With telephony, a free tool and back, the size is 7 + 1 + 1 = 9:
     * [-4, -8, -35, -27, -41, -16, 7, -38, -40]. With none of the three it is 6: [-4, -8, -35,
     * -27, -41, 7].
     */
    public int[] buildMenuIds() {
        boolean isTelephonyEnabled;
        toolIds = new ArrayList<>();
        isTelephonyEnabled = ContactIntents.hasTelephony(appService);
        // Tool items are only offered outside folders, for types not yet on the wheel
        if (!launcherWindow.getPage().equals("folder")) {
            // Of 0 to 16 only 4, 8, 10, 12, 15 and 16 are checked, each by a linear scan of the
            // wrapper list.
            for (int i = 0; i <= 16; i++) {
                if (i == 15 || i == 4 || i == 8 || i == 10 || i == 12 || i == 16) {
                    boolean found = false;
                    int count = 0;
                    // A null wrapper list counts as empty, so every candidate is free.
                    if (WheelData.getInstance(appService).wrapperList != null) {
                        count = WheelData.getInstance(appService).wrapperList.size();
                    }
                    for (int j = 0; j < count; j++) {
                        WrapperInfo wi = WheelData.getInstance(appService).wrapperList.get(j);
                        if (wi.getType() == i) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Type 8 is left out on API 21 and 22, type 12 needs API 21 or later, type
                        // 15 needs API 23 and telephony, and 4, 10 and 16 need nothing more.
                        if (i == 8) {
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1 &&
                                Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                                toolIds.add(i);
                            }

                        }
                        else if(i == 12) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                toolIds.add(i);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isTelephonyEnabled && i == 15) {
                                toolIds.add(i);
                            } else if (i != 15) {
                                toolIds.add(i);
                            }
                        }
                    }
                }
            }
        }
        int menuCount;
        if (toolIds.size() > 0) {
            menuCount = 7;
        } else {
            menuCount = 6;
        }
        if (launcherWindow.canGoBack()) {
            menuCount++;
        }
        if (isTelephonyEnabled) {
            menuCount++;
        }
        int[] items = new int[menuCount];
        // Index of id 7: 6 after -16, or 5 when telephony is off and -16 is absent.
        int counter = 6;

        items[0] = -4;
        items[1] = -8;
        items[2] = -35;
        items[3] = -27;
        items[4] = -41;

        if (isTelephonyEnabled) {
            items[5] = -16;
        } else {
            counter = 5;
        }

        items[counter] = 7;

        if (toolIds.size() > 0) {
            // -38 takes the last slot, or the one before it when -40 needs the last.
            if (launcherWindow.canGoBack()) {
                items[menuCount - 2] = -38;
            } else {
                items[menuCount - 1] = -38;
            }
        }

        if (launcherWindow.canGoBack()) {
            items[menuCount - 1] = -40;
        }

        return items;
    }

    /**
     * True while the settings list is shown; the menus show it, while hideAllViews and
     * showProgress set it GONE.
     */
    public boolean isSettingsVisible() {
        return settingsList.getVisibility() == VISIBLE;
    }
}
