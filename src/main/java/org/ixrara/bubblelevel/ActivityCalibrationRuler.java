/*
 * Hosts the ruler calibration view with an up arrow and a menu whose entry restores the default
 * scale. The view's current scale is applied each time the screen pauses, so any way of leaving
 * goes through it. Every close plays a downward exit animation.
 */
package org.ixrara.bubblelevel;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class ActivityCalibrationRuler extends AppCompatActivity {

    private RulerCalibration rulerCalibration;

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so it replaces the default animation for
        // this close.
        overridePendingTransition(R.anim.show, R.anim.activity_down_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_ruler);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Set once here; onPause and the menu use it without a null check, so they rely on
        // onCreate having run.
        rulerCalibration = findViewById(R.id.ruler_calibration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dragged factor is kept for the level's scale.
        rulerCalibration.applyScale();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calibration_ruler, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen through finish, so it gets the same animation as
                // back.
                finish();
                return true;
            case R.id.ruler_default:
                rulerCalibration.resetScale();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
