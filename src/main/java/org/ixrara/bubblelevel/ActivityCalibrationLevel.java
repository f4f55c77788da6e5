/*
 * Calibration screen: it hosts the calibration view, whose sensor follows the activity's pause and
 * resume, plus an overlay menu opened by cl_menu and closed by tapping the menu layout. Menu items
 * call notifyCalibrated on the view, open the help screen or finish. On Lollipop and later the
 * menu background opens and closes with a circular reveal; older versions just toggle visibility.
 */
package org.ixrara.bubblelevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

public class ActivityCalibrationLevel extends AppCompatActivity implements View.OnClickListener {

    CalibrationLevel calibrationLevel;
    LinearLayout menuLayout;

    /**
     * The views are made invisible only when the shrinking animation ends, so it stays visible
     * while running; before Lollipop the menu hides at once.
     */
    private void hideMenuLayout(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View menuLayoutBackground = findViewById(R.id.cl_releval_layout);
            // Example: a 1080x1920 background shrinks from radius 1080 to 0 around the centre
            // (540, 960).
            int radius = menuLayoutBackground.getWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(menuLayoutBackground,
                    menuLayoutBackground.getWidth() / 2,
                    menuLayoutBackground.getHeight() / 2,
                    radius, 0);
            anim.setDuration(250);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    menuLayoutBackground.setVisibility(View.INVISIBLE);
                    menuLayout.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }
        else {
            menuLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showMenuLayout(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View menuLayoutBackground = findViewById(R.id.cl_releval_layout);
            // Example: for 1080x1920 the reveal grows from 0 to radius 1920 around (540, 960).
            int radius = Math.max(menuLayoutBackground.getWidth(), menuLayoutBackground.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(menuLayoutBackground,
                    menuLayoutBackground.getWidth() / 2,
                    menuLayoutBackground.getHeight() / 2,
                    0, radius);
            anim.setDuration(250);
            anim.setInterpolator(new AccelerateInterpolator());
            // The background must be visible before the reveal starts or nothing would be drawn;
            // the menu itself is shown for both API branches.
            menuLayoutBackground.setVisibility(View.VISIBLE);
            anim.start();
        }
        menuLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, from the exit item or from back, so leaving always uses the same
        // slide-down transition.
        overridePendingTransition(R.anim.show, R.anim.activity_down_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cl_menu:
                showMenuLayout();
                break;
            case R.id.cl_menu_layout:
                hideMenuLayout();
                break;
            case R.id.cl_layout_default:
                // Null check guards against the layout lacking the calibration view.
                if(calibrationLevel != null)
                    calibrationLevel.notifyCalibrated();
                break;
            case R.id.cl_layout_help:
                DisplayUtils.startActivityWithTransition(this, ActivityCalibrationLevelHelp.class, R.anim.activity_up_in, R.anim.hide);
                break;
            case R.id.cl_layout_exit:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_level);

        calibrationLevel = findViewById(R.id.calibration_level_view);

        findViewById(R.id.cl_menu).setOnClickListener(this);
        menuLayout = findViewById(R.id.cl_menu_layout);
        menuLayout.setOnClickListener(this);

        findViewById(R.id.cl_layout_default).setOnClickListener(this);
        findViewById(R.id.cl_layout_help).setOnClickListener(this);
        findViewById(R.id.cl_layout_exit).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        calibrationLevel.pauseSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        calibrationLevel.resumeSensor();
        // The menu is hidden on each return, for example from the help screen.
        menuLayout.setVisibility(View.INVISIBLE);
    }
}
