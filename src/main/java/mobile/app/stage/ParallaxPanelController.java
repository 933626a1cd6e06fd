/*
 * Listens for gravity readings, only when the stage has parallax on, and turns each reading into
 * the stage's parallax rotation. start() gets the sensor service and registers at UI delay.
 * dispose() unregisters, and does nothing if start() never got the service.
 */
package mobile.app.stage;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import mobile.app.App;

/**
 * Tilts the landscape with the device, while the stage has parallax enabled: the gravity
 * sensor's x and y, as fractions of g, become the stage's parallax rotation.
 */
public class ParallaxPanelController implements SensorEventListener {
    private final App app;
    private SensorManager sensors;

    public ParallaxPanelController(App app) {
        this.app = app;
    }

    public void start() {
        if (!app.view.stage.isParallaxEnabled()) return;
        sensors = (SensorManager) app.getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravity != null) {
            sensors.registerListener(this, gravity, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives fractions of g: a device lying flat reads about (0,
        // 0), and held upright y nears 1.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        // Sensor events arrive off the GL thread, so the change is posted to the renderer's thread
        // controller and the stage changes only on the GL thread.
        app.getStageView().renderer.getThreadController().post(() -> app.view.stage.setParallaxRotation(x, y));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void dispose() {
        if (sensors != null) {
            sensors.unregisterListener(this);
        }
    }
}
