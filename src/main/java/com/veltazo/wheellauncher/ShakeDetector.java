/*
 * Listens to the default accelerometer and calls the listener's onShake whenever an accumulated
 * change in acceleration magnitude exceeds the configured shakeSensitivity. start registers at
 * normal sensor delay and stop unregisters; with no listener set, readings are still processed but
 * nothing is called.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.veltazo.wheellauncher.data.WheelData;

public class ShakeDetector implements SensorEventListener {

    private Sensor accelerometer;
    private SensorManager sensorManager;
    private float shakeLevel;
    private float previousMagnitude;
    private float currentMagnitude;
    private final Context context;
    private ServiceListener listener;

    public ShakeDetector(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void stop(){
        this.sensorManager.unregisterListener(this);
    }

    public void start(){
        this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // On the first reading previousMagnitude is 0, so delta is the whole magnitude.
        previousMagnitude = currentMagnitude;
        currentMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = currentMagnitude - previousMagnitude;
        // The level keeps 90% of its old value plus the new change, so steady readings decay
        // toward zero; level 2 and delta 3 give 1.8 + 3 = 4.8.
        shakeLevel = shakeLevel * 0.9f + delta;
        // onShake fires on every reading while the level stays above shakeSensitivity, so one
        // shake can trigger several calls.
        if (shakeLevel > WheelData.getInstance(context).shakeSensitivity) {
            if(this.listener != null){
                this.listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
