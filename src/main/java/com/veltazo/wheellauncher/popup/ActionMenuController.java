/*
 * Turns arrays of action ids into MenuAction rows and keeps one adapter per list for the
 * controller's whole life, so later updates refill the same list the adapter already wraps. Each
 * setter pushes its adapter to the popup view only if a view is attached at that moment;
 * setPopupView pushes nothing, so the view must be attached before the setters run for the
 * adapters to reach it.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the menu and settings item lists, one adapter for each, and the popup view they are shown
 * in.
 */
public class ActionMenuController {

    private List<MenuAction> menuItems;
    private List<MenuAction> settingsItems;
    private PopupContract popupView;
    private PopupItemAdapter menuAdapter = null;
    private PopupItemAdapter settingsAdapter = null;
    AppService appService;

    public ActionMenuController(AppService appService) {
        this.appService = appService;
    }

    /**
     * Changes the passed drawable in place and returns that same instance. SRC_IN keeps the
     * drawable's shape and alpha but paints it in the popup text color.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable) {

        // Any color filter already on the drawable is replaced, and because the instance itself
        // changes, every place that draws this same drawable shows the tint.
        drawable.setColorFilter(
                WheelData.getInstance(context).popupTextColor,
                PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public void setSettingsItems(int[] items) {
        // An empty array changes nothing, so the previous list and adapter stay as they were.
        if(items.length>0) {
            if (settingsItems == null) {
                settingsItems = new ArrayList<>();
            } else {
                // The list is cleared in place because the adapter was built over this same list
                // instance. A new list would leave the adapter holding the old one.
                settingsItems.clear();
            }
            for(int i = 0; i< items.length; i++){
                // Each id gets a new MenuAction, so no row object from an earlier call is reused.
                MenuAction holder = new MenuAction();
                holder.setValue(items[i]);
                settingsItems.add(holder);
            }
            // The adapter is created only once. Later calls refill the list it already wraps.
            if (settingsAdapter == null) {
                settingsAdapter = new PopupItemAdapter(this, settingsItems);
            }
            if (popupView != null) {
                // The same adapter is pushed on every call, so a view attached since the previous
                // call also receives it.
                popupView.setSettingsListAdapter(settingsAdapter);
            }
        }
    }
    /**
     * Same rules as setSettingsItems, applied to the main menu list and its adapter: an empty
     * array keeps the previous menu.
     */
    public void setMenuItems(int[] items) {
        if(items.length>0) {
            if (menuItems == null) {
                menuItems = new ArrayList<>();
            } else {
                menuItems.clear();
            }
            for(int i = 0; i< items.length; i++){
                MenuAction holder = new MenuAction();
                holder.setValue(items[i]);
                menuItems.add(holder);
            }
            if (menuAdapter == null) {
                menuAdapter = new PopupItemAdapter(this, menuItems);
            }
            if (popupView != null) {
                popupView.setMenuAdapter(menuAdapter);
            }
        }
    }

    public void setPopupView(PopupContract popupView) {
        this.popupView = popupView;
    }

}
