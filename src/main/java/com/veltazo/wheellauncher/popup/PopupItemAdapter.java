/*
 * Supplies the rows of a popup action list: each row shows a title and an icon picked from a
 * MenuAction's int value, or, for value -12, an uppercase section header with a divider and no
 * icon. getView inflates the row layout only when no view is offered for reuse and caches its
 * children in a ViewHolder stored as the view's tag. It then calls bindView on every display to
 * reset and refill those children. Resources, the layout inflater and the shared WheelData
 * settings (popup text color, stick side) all come through the controller's appService. isEnabled
 * keeps the header and positions past the end from being selected.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import java.util.List;

/**
 * Turns each MenuAction's int value into a row title and icon. Values with no case fall to
 * default, which sets no title or icon.
 */
class PopupItemAdapter extends ArrayAdapter<MenuAction> {
    /**
     * The list passed to the constructor, kept so getItem can read rows straight from it; getItem
     * treats a null list as having no rows.
     */
    private List<MenuAction> items;
    /**
     * Source of appService, the Context used for every resource lookup, the layout inflater and
     * the WheelData lookups; it is assigned once and never replaced.
     */
    final ActionMenuController controller;

    /**
     * The list parameter is raw-typed, so its elements are not checked to be MenuAction until
     * getItem returns one. appService also serves as the superclass Context, and the layout id
     * given to the superclass is the same one createView inflates.
     */
    PopupItemAdapter(ActionMenuController controller, List items) {
        super(controller.appService, R.layout.wrapper_popup_item, items);
        this.controller = controller;
        this.items = items;
    }

    /**
     * Fills a holder for the row at position. Each call first undoes anything an earlier row may
     * have left on the reused views. One switch case then sets the title and chooses a drawable,
     * and the shared tail after the switch installs and tints that drawable.
     */
    private void bindView(int position, ViewHolder holder) {
        // getItem returns null for a position at or past the end, and getValue is called on the
        // result without a check, so position must be one the list holds.
        MenuAction item = getItem(position);
        // These three resets matter because one view is rebound to many positions. Without them, a
        // row that once showed a mirrored gesture icon or the -12 header would keep a flipped
        // icon, a hidden icon frame or a visible divider when rebound to another value.
        holder.icon.setScaleX(1);
        holder.iconFrame.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.GONE);

        // Stays null for the header case and for values with no case; the tail below uses that to
        // skip setting and tinting an icon.
        Drawable drawable = null;

        // Negative and positive values share one switch. Several cases reuse the same title or
        // drawable. Every case ends in break except -2, which falls into -4, so case order has no
        // effect on the result.
        switch (item.getValue()) {
            // -32 and -13 produce identical rows: the sort-by-name title with the alphabet icon.
            case -32:
                holder.title.setText(R.string.sort_by_name);
                // Resources.getDrawable with a Theme argument exists only from API 21, so older
                // devices go through VectorDrawableCompat.create, which can inflate vector
                // drawable resources there. The theme passed is null in both branches, so theme
                // attributes inside the drawables are not resolved. Every icon case below repeats
                // this same two-way load with its own resource id.
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_sortalphabet, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_sortalphabet, null);
                break;
            case -13:
                holder.title.setText(R.string.sort_by_name);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_sortalphabet, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_sortalphabet, null);
                break;
            case -33:
                holder.title.setText(R.string.last_installed);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_sort_installed, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_sort_installed, null);
                break;
            case -34:
                holder.title.setText(R.string.last_updated);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_sort_updated, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_sort_updated, null);
                break;
            case -35:
                holder.title.setText(R.string.accessibility);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_power, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_power, null);
                break;
            case -37:
                holder.title.setText(R.string.direct_dial);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_phone, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_phone, null);
                break;
            case -12:
                // Section header: text with a divider line, no icon
                holder.title.setText(controller.appService.getResources().getString(R.string.popup_title_preferences).toUpperCase());
                // Hiding the whole frame, not just the icon, removes its space from the row; the
                // reset at the top of the next bindView on this view makes it visible again.
                holder.iconFrame.setVisibility(View.GONE);
                // Unlike the title color, which getView sets only once per inflated view, the
                // divider color is read from WheelData on every bind, so it follows changes to
                // popupTextColor.
                holder.divider.setBackgroundColor(WheelData.getInstance(controller.appService).popupTextColor);
                holder.divider.setVisibility(View.VISIBLE);
                break;
            case -38:
                holder.title.setText(R.string.item_tools_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_tools, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_tools, null);
                break;
            case -7:
                holder.title.setText(R.string.item_help_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_help, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_help, null);
                break;
            case -11:
                holder.title.setText(R.string.item_iconchange_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_icon, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_icon, null);
                break;
            case -5:
                holder.title.setText(R.string.item_info_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_info, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_info, null);
                break;
            // -30 reuses the info icon of -5 but with the app info title. Likewise -29 and -3
            // share the delete icon with different titles, and -16 and 15 share the contact icon.
            case -30:
                holder.title.setText(R.string.app_info);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_info, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_info, null);
                break;
            case -29:
                holder.title.setText(R.string.uninstall);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_delete, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_delete, null);
                break;
            case -28:
                holder.title.setText(R.string.restore);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_restore, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_restore, null);
                break;
            // -2 has no body and falls through to -4, so both values show the select title with
            // the application icon.
            case -2:
            case -4:
                holder.title.setText(R.string.item_select_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_application, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_application, null);
                break;
            case 7:
                holder.title.setText(R.string.item_folder_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_folder, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_folder, null);
                break;
            case 8:
                holder.title.setText(R.string.item_switcher_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_recent, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_recent, null);
                break;
            case -3:
                holder.title.setText(R.string.item_remove_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_delete, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_delete, null);
                break;
            case -8:
                holder.title.setText(R.string.item_shortcut_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_shortcut, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_shortcut, null);
                break;
            case -6:
                holder.title.setText(R.string.item_settings_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_settings, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_settings, null);
                break;
            case 12:
                holder.title.setText(R.string.item_music_controls);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_music, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_music, null);
                break;
            case -17:
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_gesture, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_gesture, null);
                break;
            case -23:
                // For each gesture value from -18 through -26, the icon is mirrored horizontally
                // with scaleX -1 when WheelData's stickSide equals STICK_LEFT. On any other side
                // it keeps the scale of 1 set at the top of bindView. -17 shows the same gesture
                // title but is never mirrored.
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                // All gesture cases use the same title string, so within the list only the
                // drawable tells one gesture row from another.
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_down_out, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_down_out, null);
                break;
            case -22:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_down_up, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_down_up, null);
                break;
            case -21:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_down, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_down, null);
                break;
            case -19:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_up_down, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_up_down, null);
                break;
            case -20:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_up_out, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_up_out, null);
                break;
            case -18:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_up, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_up, null);
                break;
            case -24:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_out, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_out, null);
                break;
            case -26:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_out_down, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_out_down, null);
                break;
            case -25:
                if (WheelData.getInstance(controller.appService).stickSide == WheelData.getInstance(controller.appService).STICK_LEFT) {
                    holder.icon.setScaleX(-1);
                }
                holder.title.setText(R.string.gesture);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_gesture_out_up, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_gesture_out_up, null);
                break;
            case 10:
                holder.title.setText(R.string.item_toggle_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_toggle, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_toggle, null);
                break;
            case -14:
                holder.title.setText(R.string.item_date_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_sortdate, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_sortdate, null);
                break;
            case -10:
                holder.title.setText(R.string.item_down_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_down, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_down, null);
                break;
            case -15:
                holder.title.setText(R.string.item_rename_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_rename, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_rename, null);
                break;
            case -16:
                holder.title.setText(R.string.item_contact_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_contact, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_contact, null);
                break;
            case -9:
                holder.title.setText(R.string.item_up_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_up, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_up, null);
                break;
            case -39:
                holder.title.setText(R.string.item_cut_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_cut, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_cut, null);
                break;
            case -40:
                holder.title.setText(R.string.item_paste_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_paste, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_paste, null);
                break;
            case -27:
                holder.title.setText(R.string.system_shortcut);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_system_shortcut, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_system_shortcut, null);
                break;
            case 4:
                holder.title.setText(R.string.item_drawer_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_apps, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_apps, null);
                break;
            // Value 15 uses the contacts title with the same contact icon as -16, whose title is
            // the item contact string.
            case 15:
                holder.title.setText(R.string.contacts_title);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_contact, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_contact, null);
                break;
            case 16:
                holder.title.setText(R.string.item_file_manager);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_popup_file_manager, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_popup_file_manager, null);
                break;
            case -41:
                holder.title.setText(R.string.website);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_locale, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_locale, null);
                break;
            case -31:
                holder.title.setText(R.string.play_store);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_play_store, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_play_store, null);
                break;
            case -42:
                holder.title.setText(R.string.ucrop_label_edit_photo);
                drawable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                controller.appService.getResources().getDrawable(R.drawable.ic_edit_24dp, null) :
                                VectorDrawableCompat.create(controller.appService.getResources(), R.drawable.ic_edit_24dp, null);
                break;
            // Values without a case leave drawable null, so the tail below skips the icon for them
            // just as it does for the header.
            default:
                break;
        }
        // Runs only when a case chose a drawable and the load returned one;
        // VectorDrawableCompat.create can return null, and that also lands here as a skip.
        if (drawable != null) {
            holder.icon.setImageDrawable(drawable);
            // Tinting comes after setImageDrawable and acts on the same Drawable instance the
            // ImageView now holds, so whatever tintDrawable changes on that instance applies to
            // the icon on screen.
            ActionMenuController.tintDrawable(controller.appService, drawable);
        }
    }

    /**
     * Builds one row view from the same layout id given to the superclass.
     */
    private View createView(ViewGroup parent) {
        // parent is passed so the inflated root gets layout parameters suited to it. attachToRoot
        // is false because the AdapterView adds the returned view itself; attaching here would add
        // it twice.
        return ((LayoutInflater) controller.appService.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wrapper_popup_item, parent, false);
    }

    /**
     * Reads the items field instead of the superclass's lookup. A null list or a position at or
     * past the end gives null instead of throwing, but only the upper bound is checked, so a
     * negative position still reaches items.get.
     */
    public MenuAction getItem(int position) {
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Uses the holder pattern: a view is inflated only when the AdapterView offers none to reuse,
     * and its child lookups and fixed styling happen once. A reused view gives back its holder
     * from the tag. Either way bindView then refills the holder for position, so all per-row state
     * must be set in bindView, not in the inflate branch.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is null when no spare view is handed back, so inflation and the findViewById
        // lookups run only for new views, not each time a row is rebound.
        if (convertView == null) {
            convertView = createView(parent);

            holder = new ViewHolder();

            // Five child views are looked up once and cached on the holder. bindView changes
            // iconFrame, divider, title and icon, while container only receives the background set
            // below.
            holder.container = convertView.findViewById(R.id.container);
            holder.iconFrame = convertView.findViewById(R.id.icon_frame);
            holder.divider = convertView.findViewById(R.id.divider_title);
            holder.title = convertView.findViewById(R.id.item_description);
            holder.icon = convertView.findViewById(R.id.item_icon);
            // Text color and the list selector background are set only here, so every row gets the
            // same ones and they are not refreshed when a view is reused. A later change to
            // popupTextColor therefore reaches an existing view's divider but not its title.
            holder.title.setTextColor(WheelData.getInstance(controller.appService).popupTextColor);
            holder.container.setBackground(WheelHelper.getDefaultDrawable(controller.appService, "list_selector"));

            // The tag is how the else branch finds the holder again. getView therefore relies on
            // every convertView having been created by this branch, since the cast below expects a
            // ViewHolder tag.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and reused views, after the holder is ready, so the reset steps in
        // bindView always see populated holder fields.
        bindView(position, holder);

        return convertView;
    }

    /**
     * A position is selectable only if it maps to an item and that item is not the -12 header. For
     * example, with three items position 3 gets null from getItem and is disabled, as is any row
     * whose value is -12.
     */
    @Override
    public boolean isEnabled(int position) {
        MenuAction item = getItem(position);
        // The -12 check here matches the header case in bindView, so the row that shows no icon
        // also cannot be selected; changing the header value means changing both places.
        return item != null && item.getValue() != -12;
    }

    /**
     * Adds nothing to the inherited behavior of telling observers the data changed, after which
     * the AdapterView asks getView for its rows again and bindView reads the current contents of
     * the items list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
