/*
 * Brings the launcher activity up under Robolectric, with the native graphics library doing the
 * drawing, and saves what its window shows. The accelerometer goes into the sensor manager before
 * the activity is built, so it is already there through create, start and resume. Only after that
 * is one tilted reading sent, the main looper run and the window drawn.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host (run: mvn -B test -Dtest=StartApp): Robolectric creates the
 * manifest's application, the launcher activity found through the package manager is brought to
 * resumed on a device with an accelerometer, and its window is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "org.ixrara.bubblelevel")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // Returns null when the manifest declares no launcher activity, and the next line then
        // fails with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Held upright, tilted 3 degrees.
        double tilt = Math.toRadians(3);
        // At 3 degrees, x is 9.81 × sin ≈ 0.513 and y is 9.81 × cos ≈ 9.797 m/s², so gravity lies
        // almost along the y axis, as for a phone held upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {(float) (9.81 * Math.sin(tilt)), (float) (9.81 * Math.cos(tilt)), 0})
                .build());
        // Moves the looper clock 3 seconds on and runs every task that is due, including work
        // posted with a delay during setup or by the reading.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View window = activity.getWindow().getDecorView();
        // The size comes from the layout done in setup; a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; its window is in " + out.getAbsolutePath());
    }
}
