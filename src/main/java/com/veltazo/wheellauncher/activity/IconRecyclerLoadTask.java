/*
 * Loads one level of the item tree in the background and shows it in IconRecyclerFragment. It
 * takes two parameters, a Boolean openFolder and a Long item id. With openFolder true the id
 * itself becomes the fragment's parentId; otherwise IconPackHelper looks up its parent. The shared
 * WheelData list is built on first use. The level is either that whole list (parentId -2) or the
 * matching folder's contents, and onPostExecute passes it to showWrappers with the header shown
 * below the top level.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

class IconRecyclerLoadTask extends AsyncTask<Object, Void, List<WrapperInfo>> {
    /**
     * Held weakly; when the reference is cleared, both the background step and the post step do
     * nothing.
     */
    private WeakReference<Context> contextRef;
    final IconRecyclerFragment fragment;

    public IconRecyclerLoadTask(IconRecyclerFragment iconRecyclerFragment, Context context) {
        this.fragment = iconRecyclerFragment;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected List<WrapperInfo> doInBackground(Object... params) {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        boolean openFolder = ((Boolean) params[0]).booleanValue();
        long itemId = ((Long) params[1]).longValue();
        IconPackHelper.init(context);
        if (!openFolder) {
            // parentId is written here on the worker thread and read again in onPostExecute on the
            // main thread.
            this.fragment.parentId = IconPackHelper.getParentId(context, itemId);
        } else {
            this.fragment.parentId = itemId;
        }
        if (WheelData.getInstance(context).wrapperList == null) {
            // Cached in WheelData until IconRecyclerFragment.onCreateView sets it back to null;
            // the synchronized wrapper guards single calls on the list.
            WheelData.getInstance(context).wrapperList = Collections.synchronizedList(IconPackHelper.loadWrappers(context, -2, false));
        }
        // -2 stands for the top level
        if (this.fragment.parentId == -2) {
            return WheelData.getInstance(context).wrapperList;
        }
        return WheelHelper.findFolderContents(context, WheelData.getInstance(context).wrapperList, this.fragment.parentId);
    }

    @Override
    protected void onPostExecute(List<WrapperInfo> list) {
        if (this.contextRef.get() != null && list != null) {
            if (this.fragment.parentId == -2) {
                this.fragment.setHeaderVisible(false);
            } else {
                this.fragment.setHeaderVisible(true);
            }
            this.fragment.showWrappers(list);
        }
        super.onPostExecute(list);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
