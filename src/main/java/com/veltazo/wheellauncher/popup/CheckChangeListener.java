/*
 * Applies a checkbox change to its item, caps how many wrappers may exist, and switches the popup
 * between multi-select and normal mode. The row position comes from the checkbox tag that
 * AppListAdapter.getView sets before binding.
 */
package com.veltazo.wheellauncher.popup;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    final AppListAdapter adapter;

    CheckChangeListener(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (Integer) (buttonView.getTag());
        adapter.items.get(position).setChecked(buttonView.isChecked());

        final int MAX_WRAPPERS_PRO = 200;
        final int MAX_WRAPPERS_FREE = 20;
        int maxWrappers = MAX_WRAPPERS_FREE;

        // The cap is 200 for the two package names listed here and 20 for any other.
        if (adapter.controller.service.getPackageName().equals("com.veltazo.wheellauncherfull") || adapter.controller.service
                .getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
            maxWrappers = MAX_WRAPPERS_PRO;
        }
        final int MAX_WRAPPERS = maxWrappers;

        // Saved wrappers plus checked rows above the cap undo this check. With 15 saved and a
        // sixth row checked, 15 + 6 = 21 > 20, so that row is unchecked. Unchecking the button
        // fires this listener again with false, which then passes the cap and notifies.
        if (WheelData.getInstance(adapter.controller.service).wrapperList.size() + adapter.countCheckedItems() > MAX_WRAPPERS) {
            String toastString = adapter.controller.service.getString(R.string.max_wrappers);
            Toast t = Toast.makeText(adapter.controller.service, toastString, Toast.LENGTH_LONG);
            t.show();
            adapter.items.get(position).setChecked(false);
            buttonView.setChecked(false);
        }

        if (adapter.hasCheckedItems()) {
            adapter.controller.notifySelectionMade();
        } else {
            adapter.controller.notifyNoneChecked();
        }
    }
}
