/*
 * Base class for the app's Robolectric tests. Before each test it adds an accelerometer to the
 * shadow sensor manager; after each test it clears three static singletons by reflection and
 * restores the default locale. Helpers turn tilt angles into accelerometer readings, read private
 * fields of views, and advance the main looper.
 */
package org.ixrara.bubblelevel;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.ads.consent.ConsentInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric is the device: a phone with an accelerometer. The app's clock follows the looper's
 * (instrumented package), and the app's singletons start afresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.ixrara.bubblelevel")
public abstract class AppTest {
    protected Application app;
    protected SensorManager sensors;
    protected Sensor accelerometer;
    /**
     * Saved before each test and restored after it, because choosing a language changes
     * Locale.getDefault.
     */
    private Locale locale;

    @Before
    public void setUpDevice() {
        locale = Locale.getDefault();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before any activity starts, so code asking the sensor manager for an accelerometer
        // finds one.
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void resetSingletons() throws Exception {
        // Each of these types must declare a static field named instance, or getDeclaredField
        // throws and the test fails.
        for (Class<?> type : new Class<?>[] {SettingsStore.class, LevelSensor.class, ConsentInformation.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Locale.setDefault(locale);
    }

    protected SettingsStore settings() {
        // Called at any time in a test, not cached here, because the singleton is cleared after
        // each test.
        return SettingsStore.getInstance(app);
    }

    /** Sends one accelerometer reading (m/s², device axes) to the registered listeners. */
    protected void gravity(double x, double y, double z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {(float) x, (float) y, (float) z}).build());
    }

    /** Held upright and turned by the given degrees (positive: right side down). */
    protected void upright(double degrees) {
        double a = Math.toRadians(degrees);
        // At 0° gravity is (0, 9.81, 0), all on y; at 90° it is (9.81, 0, 0), all on x; at -90° x
        // is -9.81.
        gravity(9.81 * Math.sin(a), 9.81 * Math.cos(a), 0);
    }

    /** Lying flat, tilted by roll degrees about the long axis and pitch degrees about the short one. */
    protected void flat(double roll, double pitch) {
        double r = Math.toRadians(roll), p = Math.toRadians(pitch);
        // At roll 0 and pitch 0 all of gravity is on z; a positive pitch gives a negative y, and a
        // roll of 90 puts it all on x.
        gravity(9.81 * Math.sin(r), -9.81 * Math.sin(p), 9.81 * Math.cos(r) * Math.cos(p));
    }

    /** A value the view only draws (texts, bubble, view mode, icons, shapes). */
    protected static Object drawn(Object view, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found.
        Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    protected void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that come due,
        // such as delayed callbacks.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
