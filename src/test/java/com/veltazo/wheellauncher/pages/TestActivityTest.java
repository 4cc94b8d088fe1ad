/*
 * Checks TestActivity and AppListLoader under Robolectric. The first test installs three launcher
 * apps, starts the activity and waits for its recycler view to get an adapter. It then lays the
 * list out at 1080x1920 and expects all three labels among the children, with more than one
 * distinct left edge. The second test runs AsyncTask work inline and calls loadApps twice around
 * an install, expecting a new adapter for the reload while the first keeps its count.
 */
package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.activity.TestActivity;
import com.veltazo.wheellauncher.adapters.AppListLoader;
import com.veltazo.wheellauncher.adapters.WheelAppAdapter;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Before
    public void setUp() {
        Fresh.reset();
    }

    /**
     * Unlike OnWheel's version, this one also collects the texts of invisible views.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void showsTheInstalledAppsOnItsWheel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnWheel.installApp(app, "org.example.zebra", "Zebra", 1000);
        OnWheel.installApp(app, "org.example.mail", "Mail", 3000);
        OnWheel.installApp(app, "org.example.calc", "Calculator", 2000);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is set some time after setup(), so the main looper is idled with a 20 ms
        // sleep per round, for up to 50 rounds (about one second). The loop does not fail on its
        // own; the assertions after it do.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 1080x1920 specs give the list a size, since nothing else lays it out in this test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts(list.getChildAt(i), shown);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Calculator", "Mail", "Zebra")));
        // On the wheel: the items do not stand in one column.
        java.util.Set<Integer> lefts = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) lefts.add(list.getChildAt(i).getLeft());
        assertTrue(lefts.size() > 1);
    }

    @Test
    public void aReloadLeavesTheShownListAsItIs() {
        Application app = RuntimeEnvironment.getApplication();
        OnWheel.installApp(app, "org.example.mail", "Mail", 3000);
        // Robolectric's paused AsyncTask is given an executor that runs each task at once on the
        // calling thread, so each load's background part has finished before the looper is idled.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppListLoader loader = new AppListLoader(app);
        List<WheelAppAdapter> loaded = new ArrayList<>();
        // Each finished load appends its adapter to loaded, so index 0 is the first load and index
        // 1 the reload.
        loader.setListener(loaded::add);
        loader.loadApps();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = loaded.get(0).getItemCount();
        OnWheel.installApp(app, "org.example.calc", "Calculator", 2000);
        loader.loadApps();
        shadowOf(Looper.getMainLooper()).idle();
        // The first adapter keeps its old count after the second load, while the reload's adapter
        // has exactly one more item: the newly installed Calculator.
        assertEquals(shown, loaded.get(0).getItemCount());
        assertEquals(shown + 1, loaded.get(1).getItemCount());
    }
}
