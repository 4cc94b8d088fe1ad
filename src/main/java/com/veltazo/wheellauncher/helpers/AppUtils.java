/*
 * Static helpers that ask the ActivityManager about the current process and running services, and
 * launch the wheel activity. isWheelServiceRunning picks one service class from the app's package
 * name and passes it to isServiceRunning, which scans the running services for that class name.
 * isServiceForeground runs the same scan but also requires the service to be in the foreground. No
 * state is kept between calls.
 */
package com.veltazo.wheellauncher.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.veltazo.wheellauncher.WheelAccessibilityBackupService;
import com.veltazo.wheellauncher.WheelAccessibilityService;
import com.veltazo.wheellauncher.WheelAccessibilityServiceFull;

import java.util.List;

public class AppUtils {
    /**
     * Finds this process's name by matching its pid against the running app processes; returns an
     * empty string if the list is null or no entry matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return "";
    }

    public static boolean isWheelServiceRunning(Context context) {
        // Each listed package name maps to one service class; any other package returns false
        // without querying services.
        if (context.getPackageName().equals("com.veltazo.wheellauncherfull")) {
            if (AppUtils.isServiceRunning(context, WheelAccessibilityServiceFull.class))
                return true;
        } else if (context.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
            if (AppUtils.isServiceRunning(context, WheelAccessibilityBackupService.class))
                return true;
        } else if (context.getPackageName().equals("com.veltazo.wheellauncher")) {
            if (AppUtils.isServiceRunning(context, WheelAccessibilityService.class))
                return true;
        }
        return false;
    }

    public static boolean isServiceForeground(Context context, Class<?> cl) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if(manager!=null){
                // Integer.MAX_VALUE asks for the whole list so no running service is left out; any
                // exception during the scan is printed and the method falls through to false.
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services!=null){
                    for (ActivityManager.RunningServiceInfo service : services) {
                        if (cl.getName().equals(service.service.getClassName()) && service.foreground){
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> cl) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if(manager!=null){
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services!=null){
                    for (ActivityManager.RunningServiceInfo service : services) {
                        // Only the class name of the running service's component is compared; its
                        // package is not checked.
                        if (cl.getName().equals(service.service.getClassName())){
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void startWheelActivity(Context context) {
        Class<?> wheelActivityClass = null;
        try {
            // The activity class is looked up by name at run time; if it cannot be found, the
            // stack trace is printed and nothing is started.
            wheelActivityClass = Class.forName("com.veltazo.wheellauncher.WheelActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (wheelActivityClass != null) {
            Intent intent = new Intent(context, wheelActivityClass);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, and the caller's context may be a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", "reminder");
            context.startActivity(intent);
        }
    }
}
