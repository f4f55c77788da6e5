/*
 * Reuses ActivityLevelHelp with its own layout and exit animation, both set in the constructor
 * before onCreate reads them.
 */
package org.ixrara.bubblelevel;

public class ActivityCalibrationLevelHelp extends ActivityLevelHelp {

    public ActivityCalibrationLevelHelp() {
        layoutId = R.layout.activity_calibration_level_help;
        exitAnim = R.anim.activity_down_out;
    }
}
