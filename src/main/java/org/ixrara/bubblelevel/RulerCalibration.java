/*
 * Draws a calibration ruler rotated 90 degrees about the view center and lets a vertical drag
 * change its inherited scale. init sets sizes, paints and array capacities, loads the stored
 * scale, and lays out the ticks once. layoutTicks turns the current scaledUnitPx into flat
 * line-coordinate arrays and label positions, which onDraw passes straight to Canvas.drawLines and
 * drawText. onMeasure, every tracked drag and resetScale call layoutTicks again, so onDraw never
 * computes geometry itself. TouchTracker follows one pointer's Y and clamps the scale to the
 * inherited minScale and maxScale.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

// Screen measurements calibration ruler
public class RulerCalibration extends RulerView implements View.OnTouchListener{

    protected Typeface typeface;

    private String calibrationText = "";
    private String coefficientText = "";
    private String valueText = "";

    private int primaryColor;
    private int redColor;
    private int grayColor;
    private Paint mainPaint;
    private Paint minorPaint;
    private Paint unitPaint;
    private Paint valuePaint;
    private Paint coefficientPaint;
    private Paint tickLabelPaint;
    private Paint titlePaint;

    private float rulerStartX = 0;
    private float rulerStartY = 0;
    private float rulerHeight;
    private float rulerWidth;
    /**
     * Number of tick positions including both ends; fixed in init and used as the loop bound in
     * layoutTicks.
     */
    private int tickCount = 0;
    /**
     * Stays 0 when the theme does not resolve android.R.attr.actionBarSize, and then the title is
     * drawn exactly at the center.
     */
    private float actionBarSize = 0;

    private float mainStrokeWidth;
    private float minorStrokeWidth;
    private float majorTickLength;
    private float mediumTickLength;
    private float minorTickLength;
    private float textPadding;
    private float sectionHeight;
    /**
     * Each major array holds one line per labelled tick, four floats each, for one of four rows:
     * hanging down from the top edge, rising to the first section boundary, hanging down from the
     * second boundary, and rising to the bottom edge.
     */
    private float[] majorTickTopCoords;
    private float[] majorTickUpperCoords;
    private float[] majorTickLowerCoords;
    private float[] majorTickBottomCoords;
    /**
     * Same four rows for unlabelled ticks, sized tickCount minus labelCount lines so drawLines
     * receives no unused zero entries.
     */
    private float[] minorTickTopCoords;
    private float[] minorTickUpperCoords;
    private float[] minorTickLowerCoords;
    private float[] minorTickBottomCoords;
    /**
     * Right edge, relative to rulerStartX, of the coefficient caption; the value 1 from init is
     * only a placeholder until onMeasure knows the ruler length.
     */
    private float coefficientX;
    private float labelWidth;
    private float labelHalfHeight;
    /**
     * Baseline x of each label; index i matches labels[i] and the i-th major tick.
     */
    private float[] labelX;
    private String[] labels;
    private float labelTopY;
    private float labelBottomY;

    // Touch tracker just to track Y positions
    private TouchTracker touchTracker = new TouchTracker();

    public RulerCalibration(Context context) {
        super(context);
        init(context);
    }

    public RulerCalibration(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RulerCalibration(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The order matters: unit must be read before the tick counts, the arrays must be sized,
     * labelHalfHeight measured and scale loaded before layoutTicks runs at the end.
     */
    private void init(Context context) {

        // Width and height are switched here, because the ruler is drawn rotated by 90 degrees
        rulerHeight =  screenWidth;
        rulerWidth =  screenHeight;

        unit = settings.getCommonMeasure();

        // Action bar size
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Typefaces
        typeface = TypefaceCache.getTypeface(context, context.getText(R.string.font_opensans_condlight).toString());

        // Measured in pixels
        mainStrokeWidth = DisplayUtils.dpToPx(context, 1);
        minorStrokeWidth = DisplayUtils.dpToPx(context, 0.7f);
        majorTickLength = DisplayUtils.dpToPx(context, 25);
        mediumTickLength = DisplayUtils.dpToPx(context, 20);
        minorTickLength = DisplayUtils.dpToPx(context, 15);
        textPadding = DisplayUtils.dpToPx(context, 20);
        // offsetX is also the width of the filled strip drawn just before rulerStartX in onDraw.
        offsetX = DisplayUtils.dpToPx(context, 2);

        // Ruler start position
        rulerStartX = centerX - rulerWidth / 2 + offsetX;
        rulerStartY = centerY - rulerHeight / 2;

        // Colors
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        redColor = ContextCompat.getColor(context, R.color.red);
        grayColor = ContextCompat.getColor(context, R.color.gray);
        int titleColor = ContextCompat.getColor(context, R.color.black_54);

        // Text sizes
        float tickLabelSize = DisplayUtils.spToPx(context, 25);
        float unitTextSize = DisplayUtils.spToPx(context, 35);
        float coefficientTextSize = DisplayUtils.spToPx(context, 20);

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setColor(primaryColor);
        mainPaint.setStrokeWidth(mainStrokeWidth);
        mainPaint.setStyle(Paint.Style.STROKE);

        minorPaint = new Paint();
        minorPaint.setAntiAlias(true);
        minorPaint.setColor(grayColor);
        minorPaint.setStrokeWidth(minorStrokeWidth);

        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setColor(redColor);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setStyle(Paint.Style.FILL);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(redColor);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTypeface(typeface);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextSize(unitTextSize);

        coefficientPaint = new Paint();
        coefficientPaint.setAntiAlias(true);
        coefficientPaint.setColor(grayColor);
        coefficientPaint.setTypeface(typeface);
        coefficientPaint.setTextAlign(Paint.Align.RIGHT);
        coefficientPaint.setTextSize(coefficientTextSize);

        tickLabelPaint = new Paint();
        tickLabelPaint.setAntiAlias(true);
        tickLabelPaint.setColor(primaryColor);
        tickLabelPaint.setTypeface(typeface);
        tickLabelPaint.setTextAlign(Paint.Align.CENTER);
        tickLabelPaint.setTextSize(tickLabelSize);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(titleColor);
        titlePaint.setTypeface(typeface);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(unitTextSize);

        // Ruler calculations
        int biggerCount = unit==Unit.CM?labelSize*10:labelSize*4;
        tickCount = biggerCount+1;
        int labelCount = tickCount/labelSize + 1;
        labelX = new float[labelCount];
        labels = new String[labelCount];

        for (int i=0;i<labelCount;i++) {
            labels[i] = String.valueOf(i);
        }

        // Each tick line takes 4 floats: x0, y0, x1, y1
        majorTickTopCoords = new float[labelCount*4];
        majorTickUpperCoords = new float[labelCount*4];
        majorTickLowerCoords = new float[labelCount*4];
        majorTickBottomCoords = new float[labelCount*4];

        // The minor count is whatever major ticks leave, matching how the loop in layoutTicks
        // splits indices by i%labelSize.
        minorTickTopCoords = new float[(tickCount-labelCount)*4];
        minorTickUpperCoords = new float[(tickCount-labelCount)*4];
        minorTickLowerCoords = new float[(tickCount-labelCount)*4];
        minorTickBottomCoords = new float[(tickCount-labelCount)*4];

        // Measure labels
        Rect tickLabelBounds = new Rect();
        // Measuring "999" gives a width that fits three-digit labels; it is only used to place the
        // coefficient caption in onMeasure.
        tickLabelPaint.getTextBounds("999", 0, 3, tickLabelBounds);
        labelWidth = tickLabelBounds.width();
        labelHalfHeight = tickLabelBounds.height()/2f;

        coefficientX = 1;

        // The stored scale must be in place before layoutTicks, which formats it into valueText.
        scale = SettingsStore.getInstance(context).getRulerCalibration();

        // Load localized strings
        coefficientText = getResources().getString(R.string.coefficient);
        calibrationText = getResources().getString(R.string.calibration);

        layoutTicks();

        // The view handles its own touches, so TouchTracker receives every event the view gets.
        setOnTouchListener(this);
    }

    private void layoutTicks() {
        // Divide ruler height into 3 parts
        sectionHeight = rulerHeight /3;

        // Adding labelHalfHeight to the section's middle centers the text vertically on its
        // baseline. For example, with rulerHeight 900, sectionHeight is 300 and labelTopY is
        // rulerStartY+150+labelHalfHeight.
        labelTopY = sectionHeight /2 + rulerStartY +labelHalfHeight;
        labelBottomY = rulerHeight + rulerStartY -sectionHeight /2 + labelHalfHeight;

        int majorIndex = 0;
        int minorIndex = 0;
        // Coordinates are in unrotated canvas space; onDraw rotates the canvas before drawing
        // them, so x runs along the ruler's length.
        for (int i=0;i<tickCount;i++) {
            float tickX = rulerStartX + scaledUnitPx *i;
            // Every labelSize-th index, starting at 0, is a major tick; majorIndex and minorIndex
            // fill their arrays in order without gaps.
            if(i%labelSize==0){
                labelX[majorIndex] = tickX;

                majorTickTopCoords[majorIndex*4+0] = tickX;
                majorTickTopCoords[majorIndex*4+1] = rulerStartY;
                majorTickTopCoords[majorIndex*4+2] = tickX;
                majorTickTopCoords[majorIndex*4+3] = rulerStartY + majorTickLength;

                majorTickUpperCoords[majorIndex*4+0] = tickX;
                majorTickUpperCoords[majorIndex*4+1] = rulerStartY + sectionHeight - majorTickLength;
                majorTickUpperCoords[majorIndex*4+2] = tickX;
                majorTickUpperCoords[majorIndex*4+3] = rulerStartY + sectionHeight;

                majorTickLowerCoords[majorIndex*4+0] = tickX;
                majorTickLowerCoords[majorIndex*4+1] = rulerStartY + rulerHeight - sectionHeight;
                majorTickLowerCoords[majorIndex*4+2] = tickX;
                majorTickLowerCoords[majorIndex*4+3] = rulerStartY + rulerHeight - sectionHeight + majorTickLength;

                majorTickBottomCoords[majorIndex*4+0] = tickX;
                majorTickBottomCoords[majorIndex*4+1] = rulerStartY + rulerHeight - majorTickLength;
                majorTickBottomCoords[majorIndex*4+2] = tickX;
                majorTickBottomCoords[majorIndex*4+3] = rulerStartY + rulerHeight;

                majorIndex++;
            }else{
                float currentMinorTickLength;
                // Ticks halfway between labels get the medium length: with labelSize 10, ticks 5,
                // 15, 25 and so on.
                if(i%(labelSize>>1)==0){
                    currentMinorTickLength = mediumTickLength;
                }else{
                    currentMinorTickLength = minorTickLength;
                }

                minorTickTopCoords[minorIndex*4+0] = tickX;
                minorTickTopCoords[minorIndex*4+1] = rulerStartY;
                minorTickTopCoords[minorIndex*4+2] = tickX;
                minorTickTopCoords[minorIndex*4+3] = rulerStartY + currentMinorTickLength;

                minorTickUpperCoords[minorIndex*4+0] = tickX;
                minorTickUpperCoords[minorIndex*4+1] = rulerStartY + sectionHeight - currentMinorTickLength;
                minorTickUpperCoords[minorIndex*4+2] = tickX;
                minorTickUpperCoords[minorIndex*4+3] = rulerStartY + sectionHeight;

                minorTickLowerCoords[minorIndex*4+0] = tickX;
                minorTickLowerCoords[minorIndex*4+1] = rulerStartY + rulerHeight - sectionHeight;
                minorTickLowerCoords[minorIndex*4+2] = tickX;
                minorTickLowerCoords[minorIndex*4+3] = rulerStartY + rulerHeight - sectionHeight + currentMinorTickLength;

                minorTickBottomCoords[minorIndex*4+0] = tickX;
                minorTickBottomCoords[minorIndex*4+1] = rulerStartY + rulerHeight - currentMinorTickLength;
                minorTickBottomCoords[minorIndex*4+2] = tickX;
                minorTickBottomCoords[minorIndex*4+3] = rulerStartY + rulerHeight;

                minorIndex++;
            }
        }
        // String.format uses the default Locale that MainApplication sets, so the decimal
        // separator follows the chosen language; for example, 1.0345 becomes "1.03".
        valueText = String.format("%.2f", scale);
        invalidate();
    }

    @Override
    public void resetScale() {
        // Re-lays ticks and valueText so the drawing reflects whatever the inherited reset
        // changed.
        super.resetScale();
        layoutTicks();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // save and restore keep the rotation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();

        // Draw vertical ruler
        canvas.rotate(90, centerX, centerY);
        canvas.drawLine(rulerStartX, rulerStartY, rulerStartX, rulerStartY + rulerHeight, mainPaint);
        // Boundary lines between the three sections; the first line drawn above it is the ruler's
        // starting edge.
        canvas.drawLine(rulerStartX, rulerStartY + sectionHeight, rulerWidth, rulerStartY + sectionHeight, mainPaint);
        canvas.drawLine(rulerStartX, rulerStartY + rulerHeight - sectionHeight, rulerWidth, rulerStartY + rulerHeight - sectionHeight, mainPaint);

        canvas.drawLines(minorTickTopCoords, minorPaint);
        // Minor lines go first so the darker major ticks are drawn over them where they meet.
        canvas.drawLines(majorTickTopCoords, mainPaint);

        canvas.drawLines(minorTickUpperCoords, minorPaint);
        canvas.drawLines(majorTickUpperCoords, mainPaint);

        canvas.drawLines(minorTickLowerCoords, minorPaint);
        canvas.drawLines(majorTickLowerCoords, mainPaint);

        canvas.drawLines(minorTickBottomCoords, minorPaint);
        canvas.drawLines(majorTickBottomCoords, mainPaint);

        // valuePaint is filled, so this paints a solid strip of width offsetX just before the
        // ruler's starting edge.
        canvas.drawRect(rulerStartX-offsetX, rulerStartY, rulerStartX, rulerStartY + rulerHeight, valuePaint);

        // Starts at 1, so the zero label is never drawn at the very edge.
        for(int i=1;i<labels.length;i++){
            canvas.drawText(labels[i], 0, labels[i].length(), labelX[i], labelTopY, tickLabelPaint);
            canvas.drawText(labels[i], 0, labels[i].length(), labelX[i], labelBottomY, tickLabelPaint);
        }
        // Closing edge line drawn minorStrokeWidth inside rulerStartY+rulerHeight.
        canvas.drawLine(rulerStartX, rulerStartY + rulerHeight -minorStrokeWidth, rulerWidth, rulerStartY + rulerHeight -minorStrokeWidth, mainPaint);

        // Draw text labels
        canvas.drawText(calibrationText, 0, calibrationText.length(), centerX - actionBarSize /2, centerY + labelHalfHeight, titlePaint);
        // Both captions are right-aligned on the same baseline, just above the lower section
        // boundary.
        canvas.drawText(valueText, 0, valueText.length(), rulerStartX + rulerWidth - textPadding, rulerStartY + rulerHeight - sectionHeight - textPadding, valuePaint);
        // After onMeasure, this right edge sits labelWidth plus two textPadding before the value's
        // right edge.
        canvas.drawText(coefficientText, 0, coefficientText.length(), rulerStartX + coefficientX - textPadding, rulerStartY + rulerHeight - sectionHeight - textPadding, coefficientPaint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ruler length follows the measured height
        screenHeight = getMeasuredHeight();
        rulerWidth = screenHeight;
        // Places the coefficient caption's right edge a label width and two paddings before the
        // end of the ruler.
        coefficientX = rulerWidth - labelWidth - textPadding * 2;
        setMeasuredDimension((int) screenWidth, (int) rulerWidth);
        // The ruler length has changed, so tick positions are recomputed for the new measurement.
        layoutTicks();
    }

    // Dragging vertically with the first finger adjusts the calibration scale
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int count = event.getPointerCount();

        // ACTION_POINTER_DOWN is not handled, so a second finger never takes over from the tracked
        // one.
        switch (action) {

            case MotionEvent.ACTION_DOWN:          // Initial touch
                touchTracker.press(event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex));
                break;

            case MotionEvent.ACTION_MOVE:         // Finger moved
                // Every pointer is passed on, but move ignores all but the tracked one.
                for (int i = 0 ; i < count ; i++) {
                    touchTracker.move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;

            case MotionEvent.ACTION_UP:           // Last finger up
                touchTracker.release();
                break;

            case MotionEvent.ACTION_POINTER_UP:   // Any finger up

                touchTracker.releasePointer(event.getPointerId(actionIndex));

                break;
        }
        // Returning true for every event, including ACTION_DOWN, keeps later MOVE and UP events
        // coming to this listener.
        return true;
    }

    /** Tracks the vertical drag of one pointer.  */
    class TouchTracker {
        /**
         * -1 means no pointer is tracked; move then ignores every pointer, because Android pointer
         * ids are never negative.
         */
        int pointerId = -1;
        float lastY;

        /**
         * Clears tracking and redraws, so a new ACTION_DOWN must start the next drag.
         */
        void release() {
            pointerId = -1;
            invalidate();
        }

        void releasePointer(int id) {
            // Lifting an untracked finger leaves the current drag active.
            if (pointerId == id) { pointerId = -1; }
            invalidate();
        }

        void press(int id, float x, float y) {
            // Records only the start Y; the scale does not change until the first move.
            pointerId = id;
            lastY = y;
        }

        void move(int id, float x, float y) {

            if (pointerId != id) { return; }

            // Y is in unrotated view coordinates, so a vertical drag runs along the rotated ruler.
            // Each pixel changes scale by 0.0007: dragging 100 px down raises it by 0.07, and
            // dragging up lowers it. The result is clamped between minScale and maxScale,
            // checked in that order.
            scale = scale - (lastY-y) * 0.0007f;
            if(scale<minScale) scale = minScale;
            if(scale>maxScale) scale = maxScale;

            // The inherited unit size is refreshed from the new scale before layoutTicks reads
            // scaledUnitPx.
            updateScaledUnit();
            // Storing the current Y makes each move apply only the change since the previous
            // event, not since the press.
            lastY = y;

            layoutTicks();

            invalidate();
        }
    }
}
