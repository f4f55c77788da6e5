/*
 * Keeps the sizing state for a ruler view, measured in screen pixels. On construction it reads the
 * screen size and then calls refresh, which loads the unit and calibration scale from
 * SettingsStore. refresh picks the pixel length of one tick (a millimetre for CM, otherwise an
 * eighth of an inch) and multiplies it by the scale. resetScale sets the scale to 1 and saves it.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class RulerView extends View {

    protected Unit unit = Unit.INCH;

    // Units of measure
    private float unitPx = 0;
    /**
     * Always unitPx times scale, so any change to either must be followed by updateScaledUnit.
     */
    protected float scaledUnitPx = 0;

    protected float scale;

    protected float offsetX;
    protected float offsetY;
    protected float screenWidth;
    protected float screenHeight;
    protected float centerX;
    protected float centerY;
    protected int labelSize = 0;
    protected float remainingWidth;
    protected float remainingHeight;
    protected float lastOffsetX;
    protected float lastOffsetY;
    protected float minScale = 0.3f;

    protected SettingsStore settings;

    protected float maxScale = 3;

    public RulerView(Context context) {
        super(context);
        init(context);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The screen size must be set before refresh, because refresh subtracts offsets from
     * screenWidth and screenHeight.
     */
    private void init(Context context) {
        settings = SettingsStore.getInstance(context);
        Point p = DisplayUtils.getScreenSize(context);
        screenWidth = p.x;
        screenHeight = p.y;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        refresh();
    }

    protected float getLineInPx() {
        float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1f, getResources().getDisplayMetrics());
        // An eighth of an inch: at 160 dpi, 160 / 8 gives 20 px per tick.
        return d / 8;
    }

    protected float getMmInPx() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, getResources().getDisplayMetrics());
    }

    protected void updateScaledUnit() {
        scaledUnitPx = unitPx * scale;
    }

    /**
     * Saving 1 as the calibration means the next refresh reads the unscaled size back.
     */
    public void resetScale() {
        scale = 1f;
        updateScaledUnit();
        applyScale();
    }

    public void applyScale() {
        settings.setRulerCalibration(scale);
    }

    public void refresh() {
        unit = settings.getCommonMeasure();

        // Offsets are reset to zero, so the remaining width and height below equal the full screen
        // size.
        offsetX = 0;
        offsetY = 0;

        scale = settings.getRulerCalibration();

        if (unit == Unit.CM) {
            unitPx = getMmInPx();
            labelSize = 10;
        } else {
            unitPx = getLineInPx();
            labelSize = 8;
        }
        updateScaledUnit();

        lastOffsetX = offsetX;
        lastOffsetY = offsetY;

        remainingWidth = screenWidth - lastOffsetX;
        remainingHeight = screenHeight - lastOffsetY;
    }

}
