/*
 * Draws a calibration screen: four edge indicators, a diagonal pitch and roll indicator for the
 * flat position, and a central round button, all turning together with the device. A
 * self-reposting Runnable eases rotationAngle toward a target picked from the current sensor side
 * and passes it to every indicator each frame. Sensor callbacks set that target, update each
 * indicator's state and reload stored offsets from preferences. The indicators write the button's
 * two value strings into shared outer fields. Pressing inside the button tints it, and a tap
 * stores the calibration for the current side. resumeSensor starts the frame loop and pauseSensor
 * stops it.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

/**
 * Level view that shows the calibration of every side and of the flat position
 * and saves the calibration of the current orientation on tap.
 */

public class CalibrationLevel extends LevelView {
    /**
     * One indicator per screen edge. Each is active only while the sensor reports its own side,
     * and otherwise shows that side's stored offset.
     */
    private EdgeIndicator topIndicator;
    private EdgeIndicator leftIndicator;
    private EdgeIndicator rightIndicator;
    private EdgeIndicator bottomIndicator;
    /**
     * Shows pitch and roll for the flat (LANDING) position.
     */
    private PlaneIndicator landingIndicator;
    private PushButton pushButton;

    /**
     * Shared with the inner classes. On each onOrientationUpdate, the active edge indicator or,
     * for LANDING, the plane indicator writes both strings, and PushButton.draw prints them below
     * and above its centre.
     */
    private String valueText = "0";
    private String unitText = " ";

    /**
     * Whole degrees in practice: targetAngle is only ever 0, 90, 180 or 270, and rotationAngle is
     * cast to int after each step.
     */
    private float rotationAngle = 0f;
    private float targetAngle = 0f;

    /**
     * Frame loop, about every 20 ms. It eases rotationAngle toward targetAngle and feeds it to all
     * indicators, so their colour fades and radius easing keep running even after the rotation has
     * settled.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (rotationAngle != targetAngle) {
                // jump across 0/360 so the rotation takes the short way
                if (targetAngle == 270f && rotationAngle < 180f) {
                    // Example: rotationAngle 10, target 270. Jumping to 360 makes the rotation run
                    // back 90 degrees instead of forward 260.
                    rotationAngle = 360f;
                }
                if (targetAngle == 0f && rotationAngle > 180f) {
                    // Example: rotationAngle 300, target 0. Jumping to -90 gives a 90 degree climb
                    // (-90, -72, -57, ...) instead of a 300 degree fall.
                    rotationAngle = -90f;
                }

                // apply easing
                float deltaN = (targetAngle - rotationAngle) * 0.2f;

                // Make sure we show some minimum change
                if (Math.abs(deltaN) < 1f) {
                    // Without this floor the 20 percent steps would shrink below one degree and
                    // the int cast would stop progress. Example: rotation 87, target 90 gives a
                    // raw step of 0.6, raised to 1, so the angle becomes 88.
                    deltaN = deltaN > 0 ? 1f : -1f;
                }

                // The cast truncates toward zero. Example: from 0 toward 90 the steps give 18,
                // then 32.4 truncated to 32, so the angle settles exactly on the whole-degree
                // target.
                rotationAngle = (int) (rotationAngle + deltaN);
            }

            topIndicator.animateRadius(rotationAngle);
            leftIndicator.animateRadius(rotationAngle);
            rightIndicator.animateRadius(rotationAngle);
            bottomIndicator.animateRadius(rotationAngle);
            landingIndicator.animate(rotationAngle);
            pushButton.updateAngle(rotationAngle);

            // Reposted before redrawing so the loop continues until pauseSensor removes it.
            postDelayed(this, 20L);
            invalidate();
        }
    };

    /**
     * Per-side colour pairs. PushButton uses the light variant while pressed. notCalibrationColor
     * marks a side whose stored offset is zero.
     */
    int topColor;
    int topLightColor;
    int leftColor;
    int leftLightColor;
    int rightColor;
    int rightLightColor;
    int bottomColor;
    int bottomLightColor;
    int planeColor;
    int planeLightColor;
    int notCalibrationColor;

    public CalibrationLevel(Context context) {
        super(context);
        initialize(context);
    }

    public CalibrationLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Clears every saved offset; the sensor then tells this view to reload its indicators.
     */
    public void notifyCalibrated() {
        levelSensor.resetOffsets();
    }

    /**
     * The colours must be loaded before the indicators are built, because EdgeIndicator's
     * constructor reads notCalibrationColor. The indicator and button constructors also copy the
     * view's centre and screen size at this moment, so their layout stays fixed afterwards.
     */
    private void initialize(Context context) {
        // color
        topColor = ContextCompat.getColor(context, R.color.colorCalibrationTop);
        topLightColor = ContextCompat.getColor(context, R.color.colorCalibrationTopLight);
        leftColor = ContextCompat.getColor(context, R.color.colorCalibrationLeft);
        leftLightColor = ContextCompat.getColor(context, R.color.colorCalibrationLeftLight);
        rightColor = ContextCompat.getColor(context, R.color.colorCalibrationRight);
        rightLightColor = ContextCompat.getColor(context, R.color.colorCalibrationRightLight);
        bottomColor = ContextCompat.getColor(context, R.color.colorCalibrationBottom);
        bottomLightColor = ContextCompat.getColor(context, R.color.colorCalibrationBottomLight);
        planeColor = ContextCompat.getColor(context, R.color.colorCalibrationPlane);
        planeLightColor = ContextCompat.getColor(context, R.color.colorCalibrationPlaneLight);

        notCalibrationColor = ContextCompat.getColor(context, R.color.colorNotCalibration);

        topIndicator = new EdgeIndicator(context, Orientation.TOP);
        leftIndicator = new EdgeIndicator(context, Orientation.LEFT);
        rightIndicator = new EdgeIndicator(context, Orientation.RIGHT);
        bottomIndicator = new EdgeIndicator(context, Orientation.BOTTOM);
        landingIndicator = new PlaneIndicator(context, Orientation.LANDING);

        pushButton = new PushButton(context);

        setOnTouchListener(this);
    }

    /**
     * Reuses the shared textBounds rect. The result is the ink height of the given text in that
     * paint, not the font's line height.
     */
    public float measureTextHeight(Paint paint, String text) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds.height();
    }

    @Override
    public void onOrientationChanged(Orientation side) {
        // LANDING has no case here, so only the button is refreshed for it. Each edge case reloads
        // just that edge's stored offset.
        switch (side) {
            case TOP:
                topIndicator.loadValue();
                break;
            case LEFT:
                leftIndicator.loadValue();
                break;
            case RIGHT:
                rightIndicator.loadValue();
                break;
            case BOTTOM:
                bottomIndicator.loadValue();
                break;
        }
		
		pushButton.applyCalibration();
    }

    @Override
    public void onOrientationUpdate(Orientation side, float pitch, float roll, float accuracy) {
        super.onOrientationUpdate(side, pitch, roll, accuracy);

        // Maps the side to the screen angle the whole display turns toward. These four values are
        // the only ones the frame loop's wrap-around checks expect.
        switch (side) {
            case TOP:
            case LANDING:
                targetAngle = 0;
                break;
            case LEFT:
                targetAngle = 270f;
                break;
            case RIGHT:
                targetAngle = 90f;
                break;
            case BOTTOM:
                targetAngle = 180f;
                break;
        }

        // The accuracy value goes in as the angle argument. Every edge indicator gets the call and
        // compares the side with its own to decide whether it is active.
        topIndicator.updateValue(accuracy, side);
        leftIndicator.updateValue(accuracy, side);
        rightIndicator.updateValue(accuracy, side);
        bottomIndicator.updateValue(accuracy, side);
        // Called after the edge indicators, so for LANDING its values are the ones left in the
        // shared button strings.
        landingIndicator.updateAngles(pitch, roll);

		pushButton.updateColor(accuracy, side);

        invalidate();
    }

    @Override
    public void onAvailabilityChanged(boolean available) {
        // Null checks guard against this callback arriving before initialize has created the
        // indicators.
        if (available) {
            if (topIndicator != null)
                topIndicator.loadValue();
            if (leftIndicator != null)
                leftIndicator.loadValue();
            if (rightIndicator != null)
                rightIndicator.loadValue();
            if (bottomIndicator != null)
                bottomIndicator.loadValue();
            if (landingIndicator != null)
                landingIndicator.loadSensorAngles();
            if (pushButton != null)
				pushButton.applyCalibration();
        }
    }

    @Override
    protected boolean recordTouchDown(MotionEvent event) {
        super.recordTouchDown(event);

        // Euclidean distance from the touch point to the view centre.
        double distCenter = Math.sqrt(
                Math.pow(event.getX() - centerX, 2)
                + Math.pow(event.getY() - centerY, 2)
        );

        // Strictly inside the button circle. Example: with a 300 px radius, a touch 180 px right
        // and 240 px below the centre is 300 px away and is not counted. Returning true reports
        // the touch as handled.
        if (distCenter < pushButton.getRadius()) {
            pushButton.press();

            return true;
        }

        return false;
    }

    @Override
    public void onRefresh() {
        landingIndicator.loadSensorAngles();
		pushButton.applyCalibration();
    }

    @Override
    protected void onTap() {
        // An edge side is stored as the target side. The flat position asks the sensor for a reset
        // instead. The toast appears in both cases.
        if (sensorOrientation != Orientation.LANDING) {
            levelSensor.setTargetSide(sensorOrientation);
        } else {
            levelSensor.requestReset();
        }

        Toast.makeText(getContext(), getContext().getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void pauseSensor() {
        super.pauseSensor();
        removeCallbacks(updateTask);
    }

    @Override
    public void resumeSensor() {
        super.resumeSensor();
        // AUTO mode lets the sensor report every edge and the flat position, so each indicator can
        // become active.
        levelSensor.setOrientationMode(LockMode.AUTO);
        // Removing first keeps repeated resumes from running two frame loops at once.
        removeCallbacks(updateTask);
        post(updateTask);
    }

    @Override
    protected void handleTouchUp() {
        super.handleTouchUp();
		
        // The colour follows on the next onOrientationUpdate, because updateColor reads pressed.
        pushButton.release();
    }

    public void stopSensor() {
        if (levelSensor != null) {
            levelSensor.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The button is drawn last so it sits on top of the other indicators.
        topIndicator.draw(canvas);
        leftIndicator.draw(canvas);
        rightIndicator.draw(canvas);
        bottomIndicator.draw(canvas);
        landingIndicator.draw(canvas);
        pushButton.draw(canvas);
    }

    /**
     * Central disc. updateColor picks a target colour from the side and pressed state, and
     * updateAngle, called each frame, fades the fill toward it and sets the text rotation.
     */
    class PushButton {
        int color;
        int buttonColor;

        private float angle;

        private float radius = 0f;
        Paint fillPaint; // fill color
        Paint valuePaint; // value text
		Paint labelPaint; // label text
		private boolean pressed = false;
		private String pushText = "0";
		private String calibrationText = "";
        private float centerX, centerY;
		private float margin, halfLabelHeight;
		
		public PushButton(Context context) {
			buttonColor = ContextCompat.getColor(context, R.color.colorCalibrationRight);

			this.pushText = context.getString(R.string.push).toUpperCase();
			this.calibrationText = context.getString(R.string.calibration).toUpperCase();
			
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(buttonColor); // change in update
            fillPaint.setStyle(Paint.Style.FILL);

            float valueSize = DisplayUtils.spToPx(context, 20);

            valuePaint = new Paint();
            valuePaint.setAntiAlias(true);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setTextSize(valueSize);
            valuePaint.setTypeface(typeface);
            valuePaint.setColor(Color.WHITE);

            float labelSize = DisplayUtils.spToPx(context, 25);
			
            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(labelSize);
            labelPaint.setTypeface(typeface);
            labelPaint.setColor(Color.WHITE);

            // The same radius is used for drawing and for hit testing in recordTouchDown.
            radius = DisplayUtils.dpToPx(context, 100);
			margin = DisplayUtils.dpToPx(context, 5);
            // Half the measured height of the CALIBRATION label. PUSH and CALIBRATION sit
            // that far plus margin above and below the centre line, so they do not overlap.
            halfLabelHeight = measureTextHeight(labelPaint, calibrationText) / 2;

            // Copies taken at construction. They position the text, while the circle and the
            // rotation pivot use the outer view's current centre.
            centerX = CalibrationLevel.this.centerX;
            centerY = CalibrationLevel.this.centerY;
        }

        void applyCalibration() {
            preferences.getSideOffset(currentOrientation);
        }

        void updateAngle(float angle) {
            this.angle = angle;

            // Runs only while the fill differs from the target colour, mixing the two with
            // blendColor at 0.3 per frame.
            if(color != fillPaint.getColor()) {
                int colorTo = blendColor(0.3f, fillPaint.getColor(), color);

                fillPaint.setColor(colorTo);
            }
        }

		/**
		 * Only the side and the pressed flag decide the colour. Every Orientation value used in
		 * this view has a case.
		 */
		void updateColor(float angle, Orientation side) {
            switch (side) {
                case TOP:
                    color = pressed ? topLightColor : topColor;
                    break;
                case LEFT:
                    color = pressed ? leftLightColor : leftColor;
                    break;
                case RIGHT:
                    color = pressed ? rightLightColor : rightColor;
                    break;
                case BOTTOM:
                    color = pressed ? bottomLightColor : bottomColor;
                    break;
                case LANDING:
					color = pressed ? planeLightColor : planeColor;
                    break;
            }
		}
		
        void draw(Canvas canvas) {
            // draw
            canvas.drawCircle(CalibrationLevel.this.centerX, CalibrationLevel.this.centerY, radius, fillPaint);

            canvas.save();
            // The canvas is rotated once, and each text passes 0 as its own angle. Top to bottom:
            // unitText at half the radius above centre, PUSH, CALIBRATION, then valueText at half
            // the radius below.
            canvas.rotate(angle, CalibrationLevel.this.centerX, CalibrationLevel.this.centerY);

			drawRotatedText(canvas, valuePaint, unitText, centerX, centerY - radius / 2, 0);
			drawRotatedText(canvas, labelPaint, pushText, centerX, centerY - margin - halfLabelHeight, 0);
			drawRotatedText(canvas, labelPaint, calibrationText, centerX, centerY + margin + halfLabelHeight, 0);
			drawRotatedText(canvas, valuePaint, valueText, centerX, centerY + radius / 2, 0);
            canvas.restore();
		}
		
		float getRadius() {
			return radius;
		}
		
		void press() {
			pressed = true;
		}
		
		void release() {
			pressed = false;
		}
    }

    /**
     * Two discs on the diagonal through the view centre, pitch up-left and roll down-right, each
     * 95 dp (0.95 times 100 dp) from the centre on both axes. While the flat position is active,
     * each disc grows and half of it is tinted along a line rotated by the live angle.
     */
    class PlaneIndicator {
        int color;
        int colorNormal;
        int colorCalibrated;

        private float angleX, angleY;
        private float pitch, roll;

        private float baseRadius = 0;
        Paint fillPaint; // fill color
        Paint clearPaint;

        private float pitchPos = 0;

        private float circleRadius = 0f;

        private float pitchCenterX, pitchCenterY;
        private float rollCenterX, rollCenterY;
        private float pitchTextX, pitchTextY;
        private float rollTextX, rollTextY;
        private float alpha = 0f;

        private String pitchText = "0";
        private String rollText = "0";

        private Rect pitchRect, rollRect;
        private Orientation side;

        public PlaneIndicator(Context context, Orientation side) {
            this.side = side;
			
            colorNormal = ContextCompat.getColor(context, R.color.colorCalibrationPlane);
            colorCalibrated = ContextCompat.getColor(context, R.color.colorCalibrationPlaneLight);

            float textSize = DisplayUtils.spToPx(context, 25);

            //
            // Fill indicator
            //
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setTextSize(textSize);
            fillPaint.setTypeface(typeface);
            fillPaint.setColor(colorNormal);
            fillPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setStyle(Paint.Style.FILL);
            // SRC_OUT draws the disc and text only where the canvas is still empty.
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            // draw fill
            clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setColor(colorCalibrated);
            clearPaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps the rotated rect only where pixels already exist, so it tints just the
            // part of the disc it covers.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            baseRadius = DisplayUtils.dpToPx(context, 42);
            float distance = DisplayUtils.dpToPx(context, 100);
            // 1.2 times the 42 dp base radius is 50.4 dp, so the half-square rects stay wider than
            // the disc at any rotation.
            float offset = baseRadius * 1.2f;
            float factor = 0.95f;

            float margin = distance * factor;
            pitchCenterY = CalibrationLevel.this.centerY - margin;
            pitchCenterX = CalibrationLevel.this.centerX - margin;
            rollCenterY = CalibrationLevel.this.centerY + margin;
            rollCenterX = CalibrationLevel.this.centerX + margin;

            pitchTextX = pitchCenterX;
            pitchTextY = pitchCenterY;

            rollTextX = rollCenterX;
            rollTextY = rollCenterY;

            // Upper half of a square centred on the pitch disc, ending at the centre line. Rotated
            // by pitch, its edge becomes the tilt line.
            pitchRect = new Rect(
                    (int) (pitchTextX - offset),
                    (int) (pitchTextY - offset),
                    (int) (pitchTextX + offset),
                    (int) pitchTextY
            );

            rollRect = new Rect(
                    (int) (rollCenterX - offset),
                    (int) (rollCenterY - offset),
                    (int) (rollCenterX + offset),
                    (int) rollCenterY
            );

            // Loads the stored flat-position angles so the inactive display has values before the
            // first sensor update.
            loadSensorAngles();
        }

        void loadSensorAngles() {
            angleX = preferences.getPitch();
            angleY = preferences.getRoll();
        }

        /**
         * The alpha argument is the frame loop's rotationAngle and is used only as the text
         * rotation.
         */
        void animate(float alpha) {
            this.alpha = alpha;
            // update paint color
            if(color != fillPaint.getColor()) {
                int colorTo = blendColor(0.1f, fillPaint.getColor(), color);

                fillPaint.setColor(colorTo);
            }

            // ease circleRadius towards pitchPos
            if (pitchPos != circleRadius) {
                float distance = pitchPos - circleRadius;

                // apply easing
                float deltaN = distance * 0.3f;

                // Make sure we show some minimum change
                float tiny = 1f;
                // Example: at 3x density the base radius is 126 px. Growing from 0 gives 37.8,
                // truncated to 37, then 63, then 81, and so on. The 1 px minimum step finishes the
                // approach.
                if (Math.abs(deltaN) < tiny) {
                    deltaN = deltaN > 0 ? tiny : -tiny;
                }

                circleRadius = (int) (circleRadius + deltaN);
            }
        }

        void updateAngles(float pitch, float roll) {
            this.pitch = pitch;
            this.roll = roll;

            // Active: the disc grows to its base radius and the live angles are shown. The stored
            // angles also fill the button, roll below the centre and pitch above it.
            if (side == sensorOrientation) {
                pitchPos = (int) baseRadius;
                color = colorNormal;

                pitchText = String.format("%.1f", pitch) + "°";
                rollText = String.format("%.1f", roll) + "°";
                valueText = String.format("%.1f", angleY) + "°";
                unitText = String.format("%.1f", angleX) + "°";
            } else {
                pitchPos = 0;
                // Inactive: the disc shrinks to zero, and the stored angles are shown grey when
                // both are exactly 0.
                color = angleX == 0 && angleY == 0 ? notCalibrationColor : colorCalibrated;
				
                pitchText = String.format("%.1f", angleX) + "°";
                rollText = String.format("%.1f", angleY) + "°";
            }
        }

        void draw(Canvas canvas) {
            // draw rounds
            canvas.drawCircle(pitchCenterX, pitchCenterY, circleRadius, fillPaint);
            canvas.drawCircle(rollCenterX, rollCenterY, circleRadius, fillPaint);

            // calc pitch
            if (side == sensorOrientation) {
                canvas.save();
                canvas.rotate(pitch, pitchCenterX, pitchCenterY);

                // draw fill
                canvas.drawRect(pitchRect, clearPaint);

                // restore
                canvas.restore();

                // calc roll
                canvas.save();
                canvas.rotate(roll, rollCenterX, rollCenterY);

                // draw fill
                canvas.drawRect(rollRect, clearPaint);

                // restore
                canvas.restore();
            }

            // draw text
            drawRotatedText(canvas, fillPaint, pitchText, pitchTextX, pitchTextY, alpha);
            drawRotatedText(canvas, fillPaint, rollText, rollTextX, rollTextY, alpha);
        }
    }

    /**
     * One screen edge's indicator. A thin bar along a screen edge is always drawn. While its side
     * is active it adds a half-hidden disc at the bar, an arrow rotated by the reported angle, and
     * the live angle as text. Otherwise the text shows the stored offset.
     */
    class EdgeIndicator {
        int color;
        int colorNormal;
        int colorCalibrated;

        private float angle, currentAngle;
        private float radius = 0f;
        private float targetRadius = 0f;
        private float displayRadius = 0f;

        Paint fillPaint; // fill color
        Paint strokePaint; // edge bar
        Paint textPaint; // label
        Paint arrowPaint;
        private float labelSpacing;
        private float textX, textY;
        private Rect arrowRect;
        private Rect barRect;
        private float offsetX, offsetY;
        private float rotation;
        private float centerX, centerY;
        private String valueText = "0";
        private float value = 0;

        private Orientation side;

        public EdgeIndicator(Context context, Orientation side) {
            this.side = side;
            switch (side) {
                case TOP:
                    colorNormal = ContextCompat.getColor(context, R.color.colorCalibrationTop);
                    colorCalibrated = ContextCompat.getColor(context, R.color.colorCalibrationTopLight);
                    break;
                case LEFT:
                    colorNormal = ContextCompat.getColor(context, R.color.colorCalibrationLeft);
                    colorCalibrated = ContextCompat.getColor(context, R.color.colorCalibrationLeftLight);
                    break;
                case RIGHT:
                    colorNormal = ContextCompat.getColor(context, R.color.colorCalibrationRight);
                    colorCalibrated = ContextCompat.getColor(context, R.color.colorCalibrationRightLight);
                    break;
                case BOTTOM:
                    colorNormal = ContextCompat.getColor(context, R.color.colorCalibrationBottom);
                    colorCalibrated = ContextCompat.getColor(context, R.color.colorCalibrationBottomLight);
                    break;
            }

            float textSize = DisplayUtils.spToPx(context, 30);

            //
            // Fill indicator
            //
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setTextSize(textSize);
            fillPaint.setTypeface(typeface);
            fillPaint.setColor(colorNormal);
            fillPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            // draw line
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(colorNormal);
            strokePaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(typeface);
            textPaint.setColor(notCalibrationColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            // draw fill
            arrowPaint = new Paint();
            arrowPaint.setAntiAlias(true);
            arrowPaint.setColor(colorCalibrated);
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Sizes for a radius of 65 dp. Example at 3x density: radius 195 px, strokeOffset
            // about 64 px, arrowSize 234 px, text at 97.5 px from the disc centre.
            radius = DisplayUtils.dpToPx(context, 65);
            labelSpacing = DisplayUtils.dpToPx(context, 5);

            float strokeFactor = 0.33f;
            float arrowFactor = 1.2f;
            float textRadius = radius / 2;
            float strokeOffset = radius * strokeFactor;
            float arrowSize = radius * arrowFactor;

            switch (side) {
                case TOP: {
                    // The disc centre sits 5 dp above the bottom edge, so most of its lower half
                    // falls outside the view. The bar is the bottom strip, 5 dp high.
                    centerY = screenHeight - labelSpacing;
                    centerX = screenWidth - radius * 2 - labelSpacing;
                    offsetX = 0;
                    offsetY = -strokeOffset;
                    barRect = new Rect(
                            (int) labelSpacing,
                            (int) centerY,
                            screenWidth,
                            screenHeight
                    );

                    textX = centerX;
                    textY = centerY - textRadius;

                    // arrow offset
                    arrowRect = new Rect(
                            (int) (centerX - arrowSize),
                            (int) (centerY - strokeOffset - arrowSize),
                            (int) (centerX + arrowSize),
                            (int) (centerY - strokeOffset)
                    );

                    rotation = 0;
                    break;
                }
                case LEFT: {
                    // The centre sits 5 dp inside the right edge. The bar is a vertical strip
                    // along that edge.
                    centerY = radius * 2;
                    centerX = screenWidth - labelSpacing;
                    offsetX = -strokeOffset;
                    offsetY = 0;

                    barRect = new Rect(
                            (int) centerX,
                            0,
                            (int) (centerX + labelSpacing),
                            (int) (screenHeight - labelSpacing)
                    );

                    textX = centerX - textRadius;
                    textY = centerY;

                    // arrow offset
                    arrowRect = new Rect(
                            (int) (centerX - strokeOffset),
                            (int) (centerY - arrowSize),
                            (int) (centerX - strokeOffset - radius),
                            (int) (centerY + arrowSize)
                    );

                    rotation = 90f;
                    break;
                }
                case RIGHT: {
                    // The centre sits 5 dp inside the left edge, two radii above the bottom. The
                    // bar is a vertical strip along that edge.
                    centerY = screenHeight - radius * 2;
                    centerX = labelSpacing;
                    offsetX = strokeOffset;
                    offsetY = 0;
                    barRect = new Rect(
                            0,
                            (int) labelSpacing,
                            (int) labelSpacing,
                            screenHeight
                    );

                    textX = centerX + textRadius;
                    textY = centerY;

                    // arrow offset
                    arrowRect = new Rect(
                            (int) (labelSpacing + strokeOffset),
                            (int) (textY - arrowSize),
                            (int) (textX + radius),
                            (int) (textY + arrowSize)
                    );

                    rotation = -90f;
                    break;
                }
                case BOTTOM: {
                    // The centre sits 5 dp below the top edge, two radii from the left. The bar is
                    // the top strip.
                    centerY = labelSpacing;
                    centerX = radius * 2;
                    offsetX = 0;
                    offsetY = strokeOffset;
                    barRect = new Rect(
                            0,
                            0,
                            (int) (screenWidth - labelSpacing),
                            (int) labelSpacing
                    );

                    textX = centerX;
                    textY = centerY + textRadius;

                    // arrow offset
                    arrowRect = new Rect(
                            (int) (centerX - arrowSize),
                            (int) (centerY + strokeOffset),
                            (int) (centerX + arrowSize),
                            (int) (centerY + strokeOffset + arrowSize)
                    );

                    rotation = 180;
                    break;
                }
            }

            loadValue();
        }

        /**
         * Reads this side's stored offset. It is shown while the side is inactive, and it decides
         * between the grey and light colour.
         */
        void loadValue() {
            value = preferences.getSideOffset(side);
        }

        void animateRadius(float angle) {
            this.currentAngle = angle;

            // update paint color
            if(color != fillPaint.getColor()) {
                int colorTo = blendColor(0.1f, fillPaint.getColor(), color);

                fillPaint.setColor(colorTo);
                // The bar and the disc share the faded colour.
                strokePaint.setColor(colorTo);
            }

            // ease displayRadius towards targetRadius
            if (targetRadius != displayRadius) {
                float distance = targetRadius - displayRadius;
                // apply easing
                float deltaN = distance * 0.3f;

                // Make sure we show some minimum change
                float tiny = 1f;
                if (Math.abs(deltaN) < tiny) {
                    deltaN = deltaN > 0 ? tiny : -tiny;
                }

                // displayRadius eases toward the full radius while the side is active and toward 0
                // otherwise, in whole pixels with at least a 1 px step.
                displayRadius = (int) (displayRadius + deltaN);
            }
        }

        void updateValue(float angle, Orientation side) {
            this.angle = angle;

            if (this.side == side) {
                targetRadius = (int) radius;
                color = colorNormal;
                // Writes the outer field, because this class shadows valueText. unitText has no
                // inner field, so the next line blanks the button's upper text.
                CalibrationLevel.this.valueText = String.format("%.1f", value) + "°";
                unitText = " ";
                // rotation to angle and include sign
                float rotatedAngle = this.angle + rotation;

                // wrap angle around ±180
                if (rotatedAngle > 180f) {
                    // Example: LEFT (rotation 90) with an angle of 120 gives 210, shown as
                    // -150.0°.
                    rotatedAngle = -180f + (rotatedAngle - 180);
                } else if (rotatedAngle < -180f) {
                    // Example: RIGHT (rotation -90) with an angle of -100 gives -190, shown as
                    // 170.0°.
                    rotatedAngle = 180f + (rotatedAngle + 180);
                }

				valueText = String.format("%.1f", rotatedAngle) + "°";
            } else {
				// An inactive side is grey when its stored offset is exactly 0, and light-coloured
				// otherwise.
				color = value == 0 ? notCalibrationColor : colorCalibrated;
                targetRadius = 0;
				valueText = String.format("%.1f", value) + "°";
            }
        }

        void draw(Canvas canvas) {
            if (side == sensorOrientation) {
                // draw round
                canvas.drawCircle(centerX, centerY, displayRadius, fillPaint);

                // calc offset
                canvas.save();
                // The arrow turns with the same sum used for the displayed number, about a pivot
                // moved strokeOffset inward from the disc centre.
                canvas.rotate(angle + rotation, centerX + offsetX, centerY + offsetY);

                // draw fill
                canvas.drawRect(arrowRect, arrowPaint);

                // restore
                canvas.restore();
            }

            // draw line
            canvas.drawRect(barRect, strokePaint);

            // draw text
            drawRotatedText(canvas, fillPaint, valueText, textX, textY, currentAngle);
        }
    }
}
