/*
 * Draws a bubble level in two layouts: a vertical gauge whose screen split tilts with the device,
 * and a plane view where a filled bubble moves inside a target ring. A runnable posted every 20 ms
 * eases the shown angles toward the sensor values (angleX, angleY, angleZ) unless the active mode
 * is locked, and then invalidates so onDraw draws the layout chosen by viewMode. Orientation
 * updates switch the layout only while no mode is locked, and taps cycle the modes of the current
 * layout. Colours move 10% toward their target each frame, and a level sound plays at most once
 * per 1500 ms. resumeSensor starts the loop, creates the sound player and builds the ruler;
 * pauseSensor stops the loop and releases that player, so it relies on a prior resumeSensor.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Toast;

import org.ixrara.bubblelevel.BubbleLevel.InvertStateButton;
import org.ixrara.bubblelevel.BubbleLevel.InvertStateButton.ButtonState;

public class BubbleLevelView extends LevelView
{
    /**
     * Created in resumeSensor and released in pauseSensor; the sound code checks for null because
     * it is unset until the first resume.
     */
    private SoundPlayer soundPlayer;
    /**
     * Shared by both colour animators, so the 1500 ms gap between sounds holds across both
     * layouts.
     */
    private long lastSoundTime = 0;
    private int levelSoundId;

    /**
     * INCLINE shows the plain incline, ANGLE measures from a reference captured on entry, and LOCK
     * stops the animation.
     */
    enum VerticalMode
    {
        INCLINE, ANGLE, LOCK
    }

    enum PlaneMode
    {
        INCLINE, LOCK
    }

    enum ViewMode
    {
        VERTICAL, PLANE
    }

    private VerticalMode verticalMode = VerticalMode.INCLINE;
    private PlaneMode planeMode = PlaneMode.INCLINE;
    private ViewMode viewMode = ViewMode.VERTICAL;
    /**
     * True in vertical ANGLE or LOCK and in plane LOCK; while true, onOrientationUpdate keeps the
     * current viewMode.
     */
    private boolean modeLocked = false;

    private InvertStateButton invertButton;

    private Paint foregroundPaint;

    private Paint anglePaint;
    private Paint planeTextPaint;
    private int angleColor;
    private int defaultColor;

    private Paint bubblePaint;

    private int backgroundColor;
    /**
     * The colour actually drawn, eased each frame toward backgroundColor or lockedBackgroundColor.
     */
    private int currentBackgroundColor;
    private int lockedBackgroundColor;

    private int lineColor;

    private int lockedColor;
    private int lockedLineColor;

    /**
     * Set to 1.04 times planeBubbleRadius, so the outer ring is slightly wider than the bubble.
     */
    private int bubbleBorderRadius;

    private Point planePitchTextPoint;
    private Point planeRollTextPoint;
    private String inclineText = "";
    private String angleText = "";
    private String planeYText = "";
    private String planeXText = "";

    /**
     * Eased plane angles that trail angleX and the folded angleY; they set both the bubble
     * position and the plane texts.
     */
    private float planeAngleX = 0;
    private float planeAngleY = 0;
    private int planeBubbleRadius;

    public BubbleLevelView(Context context)
    {
        super(context);
        initialize(context);
    }

    public BubbleLevelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public interface StateListener
    {
        void onModeChanged(LockMode mode);
    }

    /**
     * Told of lock mode changes in onLockModeChanged; may stay null.
     */
    StateListener stateListener;

    protected String[] scaleLabels;

    /**
     * Built by initScale: each tick takes four floats (x0, y0, x1, y1), measured from the top or,
     * for the mirrored arrays, from the bottom.
     */
    protected float[] mirroredTickLines;
    protected float[] mirroredLabelYs;
    protected float[] tickLines;
    protected float[] labelYs;

    protected float labelX;
    protected float labelMargin;
    /**
     * Pixel defaults; initialize replaces them with dp-based lengths.
     */
    protected float majorTickLength = 25f;
    protected float mediumTickLength = 10f;
    protected float minorTickLength = 5f;
    private Paint scalePaint;
    private boolean showScale = false;

    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Each run measures the milliseconds since the previous run, so a late frame takes a larger
     * step, animates the active layout unless it is locked, reposts itself and requests a redraw.
     */
    private Runnable frameCallback = new Runnable()
    {
        @Override
        public void run()
        {
            int frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();

            switch (viewMode)
            {
                case VERTICAL:
                    if (verticalMode != VerticalMode.LOCK)
                    {
                        animateVertical(frameTime);
                    }
                    break;
                case PLANE:
                    if (planeMode != PlaneMode.LOCK)
                    {
                        animatePlane(frameTime);
                    }
                    break;
            }

            // Reposting keeps the loop alive; resumeSensor and pauseSensor remove it to stop it or
            // to avoid running two copies.
            postDelayed(this, 20);
            invalidate();
        }
    };

    /**
     * Eases planeAngleX and planeAngleY toward the sensor, converts them to a bubble position, and
     * then updates the colours.
     */
    private void animatePlane(int frameTime)
    {
        float dX = angleX - planeAngleX;

        // Folds angleY into the range -90 to 90: for example 120 becomes 60 and -120 becomes -60.
        float beta = angleY;

        if (beta > 90)
        {
            beta = 180 - beta;
        }

        if (angleY < -90)
        {
            beta = -180 - angleY;
        }
        float dY = beta - planeAngleY;

        // Speed is the share of the remaining gap covered this frame. A gap over 25° closes over
        // about 300 ms (20 ms frame gives 0.067), a smaller one over 700 ms (0.029), and a frame
        // at or past the limit jumps straight to the target.
        float speed = 1;
        if (Math.abs(dX) > 25 || Math.abs(dY) > 25)
        {
            if (frameTime < 300)
            {
                speed = frameTime / 300f;
            }
        }
        else if (frameTime < 700)
        {
            speed = frameTime / 700f;
        }

        // For example, dX 30 and a 20 ms frame move planeAngleX by 2°.
        planeAngleX += speed * dX;
        planeAngleY += speed * dY;


        this.planeYText = formatAngle(planeAngleY);
        this.planeXText = formatAngle(planeAngleX);

        // The sines are used as a fraction of the half-screen, so 30° moves the bubble centerY/2
        // away, and 90° puts its centre on the edge. The X angle moves the bubble vertically and
        // the Y angle moves it horizontally.
        double sineX = Math.sin(Math.toRadians(planeAngleX));
        double sineY = Math.sin(Math.toRadians(planeAngleY));

        // Screen y grows downward, so a positive X angle moves the bubble down and a positive Y
        // angle moves it right.
        this.bubbleY = (float) (centerY + (centerY * sineX));
        this.bubbleX = (float) (centerX + (centerX * sineY));

        // The level state needs the animation settled within 0.2° on both axes and
        // sensorOrientation.matches to accept the eased angles with angleZ.
        animatePlaneColors(Math.abs(dY) < 0.2 && Math.abs(dX) < 0.2 && sensorOrientation.matches(planeAngleX, planeAngleY, angleZ));
    }

    /**
     * Builds the paints and geometry from the inherited dimensions, then getSetting, which must
     * follow paint creation because it colours them, and last resets both modes while invertButton
     * is still null.
     */
    private void initialize(Context context)
    {
        foregroundPaint = new Paint();
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setTextSize(gaugeSize);
        foregroundPaint.setTypeface(typeface);
        foregroundPaint.setColor(Color.YELLOW);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setTextAlign(Align.CENTER);
        // With SRC_OUT, opaque pixels under this paint turn transparent and empty ones take the
        // paint, so overlapping shapes drawn with it cancel out.
        foregroundPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OUT));

        anglePaint = new Paint();
        anglePaint.setAntiAlias(true);
        anglePaint.setColor(Color.GREEN);
        anglePaint.setTextSize(gaugeSize);
        anglePaint.setTypeface(typeface);
        anglePaint.setTextAlign(Align.CENTER);

        // Five segments of four floats: a right-edge stub, a short centre horizontal, top and
        // bottom stubs, and a short centre vertical.
        crossHairLines = new float[]{
                screenWidth - bubbleRadius, centerY, screenWidth, centerY,

                centerX - bubbleRadius / 2, centerY, centerX + bubbleRadius / 2, centerY,

                centerX, 0, centerX, bubbleRadius,

                centerX, screenHeight - bubbleRadius, centerX, screenHeight,

                centerX, centerY - bubbleRadius / 2, centerX, centerY + bubbleRadius / 2

        };

        Rect bounds = new Rect();
        // Measures a wide sample label of six characters; its height centres the text, and 55% of
        // its width keeps the angle texts clear of the centre.
        foregroundPaint.getTextBounds("-99.9°", 0, 6, bounds);
        textHalfHeight = bounds.height() / 2f;

        textOffset = bounds.width() * 0.55f;

        // r is half the screen diagonal, so the sector circle reaches every corner and the arcs
        // cover the whole screen from the centre.
        int r = (int) Math.sqrt(Math.pow(centerY, 2) + Math.pow(centerX, 2));
        int sq = Math.max(screenHeight, screenWidth);

        // drawVerticalView fills the right half normally and the left half in RIGHT orientation.
        rightHalf = new Rect((int) centerX, 0, screenWidth, screenHeight);

        leftHalf = new Rect(0, 0, (int) centerX, screenHeight);
        circleBounds = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
        sensorOrientation = Orientation.TOP;
        angleReference = 0;
        orientationAngle = 0;

        planeTextPaint = new Paint();
        planeTextPaint.setAntiAlias(true);
        planeTextPaint.setTextSize(gaugeSize);
        planeTextPaint.setTypeface(typeface);
        planeTextPaint.setColor(Color.MAGENTA);
        planeTextPaint.setStrokeWidth(strokeWidth);
        planeTextPaint.setTextAlign(Align.CENTER);
        planeTextPaint.setXfermode(new PorterDuffXfermode(Mode.XOR));

        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(Color.BLUE);
        bubblePaint.setStrokeWidth(strokeWidth);
        bubblePaint.setXfermode(new PorterDuffXfermode(Mode.XOR));

        // Right, top and bottom edge stubs; the left stub sits in horizontalLine so it can be
        // skipped when the ruler, drawn from x = 0, is shown.
        verticalLines = new float[]{
                screenWidth - bubbleRadius, centerY, screenWidth, centerY,
                centerX, 0, centerX, bubbleRadius,
                centerX, screenHeight - bubbleRadius, centerX, screenHeight,
        };

        horizontalLine = new float[]{
                0, centerY, bubbleRadius, centerY,
        };

        // Pitch text sits at three-quarters width and a quarter height; roll text at a quarter
        // width and three-quarters height.
        planePitchTextPoint = new Point((int) (centerX + (centerX / 2)), (int) ((centerY / 2) - (gaugeSize / 2f)));
        planeRollTextPoint = new Point((int) (centerX / 2), (int) ((centerY) + (centerY / 2) + gaugeSize));

        planeBubbleRadius = (int) DisplayUtils.dpToPx(context, 100);
        bubbleBorderRadius = (int) (planeBubbleRadius * 1.04);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.YELLOW);
        centerPaint.setStyle(Style.FILL);

        majorTickLength = DisplayUtils.dpToPx(getContext(), 25f);
        mediumTickLength = DisplayUtils.dpToPx(getContext(), 15f);
        minorTickLength = DisplayUtils.dpToPx(getContext(), 8f);

        labelX = DisplayUtils.dpToPx(context, 22f);
        labelMargin = DisplayUtils.dpToPx(context, 12f);

        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setTextSize(DisplayUtils.spToPx(context, 25f));
        scalePaint.setTypeface(typeface);
        scalePaint.setStrokeWidth(strokeWidth);
        scalePaint.setColor(Color.WHITE);
        scalePaint.setTextAlign(Align.LEFT);
        scalePaint.setXfermode(new PorterDuffXfermode(Mode.XOR));

        getSetting();

        setOnTouchListener(this);

        // invertButton is still null here, so only the mode fields and the reference angle change.
        setVerticalMode(VerticalMode.INCLINE);
        setPlaneMode(PlaneMode.INCLINE);
    }

    /**
     * verticalAngle captured on entering ANGLE; reset to 0 by INCLINE and left unchanged by LOCK.
     */
    private float angleReference;

    /**
     * In ANGLE mode, the signed gap from angleReference, drawn as extra sectors and as angleText.
     */
    private float angleDelta;
    private float bubbleY;
    /**
     * Eased copy of angleZ kept within -180 to 180; it starts at 7, so the first frames animate
     * from there.
     */
    private float verticalAngle = 7;

    /**
     * Eases verticalAngle toward angleZ along the short way round, then updates either the
     * relative angle text or the incline text and colour.
     */
    private void animateVertical(int frameTime)
    {
        double d;

        // Difference across the ±180° boundary takes the short way round
        if (angleZ > 90 && verticalAngle < -90)
        {
            // For example, angleZ 170 and verticalAngle -170 give d = 10, then -180 - 10 + 170 =
            // -20, passing down through -180.
            d = 180 - angleZ;
            d = -180 - d - verticalAngle;
        }
        else if (angleZ < -90 && verticalAngle > 90)
        {
            // For example, angleZ -170 and verticalAngle 170 give -170 + 360 - 170 = 20.
            d = angleZ + 180 + 180 - verticalAngle;
        }
        else
        {
            d = angleZ - verticalAngle;
        }

        double delta = Math.abs(d);

        float speed = 1;

        // A gap over 30° closes over about 400 ms, otherwise over 700 ms; frames at or past the
        // limit jump fully.
        if (delta > 30)
        {
            if (frameTime < 400)
            {
                speed = frameTime / 400f;
            }
        }
        else if (frameTime < 700)
        {
            speed = frameTime / 700f;
        }

        d *= speed;

        verticalAngle += d;

        // Wraps the animated angle back into range, for example 190 becomes -170 and -190 becomes
        // 170.
        if (verticalAngle > 180)
        {
            verticalAngle = -180 + (verticalAngle - 180);
        }
        else if (verticalAngle < -180)
        {
            verticalAngle = 180 + (verticalAngle + 180);
        }

        // Unwraps verticalAngle against the reference so the difference stays within ±180. With
        // reference 150, verticalAngle -170 is below -30, so current becomes 190 and the delta is
        // 40. With reference -150, verticalAngle 170 exceeds 30, so current becomes -190 and the
        // delta is -40.
        if (verticalMode == VerticalMode.ANGLE)
        {
            float current = verticalAngle;
            if (angleReference > 0)
            {
                angleDelta = angleReference - 180;
                if (verticalAngle < angleDelta)
                {
                    angleDelta = 360 + verticalAngle;
                    current = angleDelta;
                }
            }
            else
            {
                angleDelta = angleReference + 180;
                if (verticalAngle > angleDelta)
                {
                    angleDelta = -180 - (180 - verticalAngle);
                    current = angleDelta;
                }
            }


            angleDelta = current - angleReference;

            this.angleText = formatAngle(angleDelta);
        }
        else
        {
            // Only this branch refreshes the incline text and the level colour; in ANGLE mode
            // inclineText keeps its value from the mode switch.
            if (updateAngle(verticalAngle))
            {
                updateOrientationAngle();
            }
            this.inclineText = formatAngle(angle);

            // delta is the full gap to angleZ, before the step was scaled by speed.
            animateVerticalColor(delta < 0.2 && sensorOrientation.matches(angleX, angleY, verticalAngle));
        }
    }

    private float textHalfHeight;

    private float textOffset;

    private float bubbleX;

    private Paint centerPaint;

    private float[] horizontalLine;
    private float[] crossHairLines;

    private float[] verticalLines;

    private Rect rightHalf, leftHalf;

    private RectF circleBounds;

    /**
     * Order matters: the opaque background first, then the texts and the outer ring, and the
     * bubble last; the XOR paints combine with what is already drawn.
     */
    private void drawPlaneView(Canvas canvas)
    {
        canvas.drawColor(currentBackgroundColor);

        canvas.drawText(planeYText, 0, planeYText.length(), planeRollTextPoint.x, planeRollTextPoint.y, planeTextPaint);
        canvas.drawText(planeXText, 0, planeXText.length(), planePitchTextPoint.x, planePitchTextPoint.y, planeTextPaint);

        canvas.drawCircle(centerX, centerY, bubbleBorderRadius, bubblePaint);

        canvas.drawLines(verticalLines, bubblePaint);

        if (!showScale)
            canvas.drawLines(horizontalLine, foregroundPaint);

        canvas.drawCircle(bubbleX, bubbleY, planeBubbleRadius, bubblePaint);
    }

    /**
     * Picks the normal or locked colours, plays the level sound when allowed, and moves the
     * background and bubble colours 10% toward their targets.
     */
    private void animatePlaneColors(boolean bubbleActive)
    {
        int c = bubblePaint.getColor();

        int backgroundColor = this.backgroundColor;
        int lineColor = this.lineColor;

        if (bubbleActive)
        {
            backgroundColor = lockedBackgroundColor;
            lineColor = lockedLineColor;

            if(soundPlayer != null && System.currentTimeMillis() - lastSoundTime > 1500)
            {
                lastSoundTime = System.currentTimeMillis();
                soundPlayer.playSound(levelSoundId);
            }
        }

        if (currentBackgroundColor != backgroundColor)
        {
            currentBackgroundColor = this.blendColor(0.1f, this.currentBackgroundColor, backgroundColor);
        }

        if (c != lineColor)
        {
            int lc = this.blendColor(0.1f, c, lineColor);
            bubblePaint.setColor(lc);
        }
    }

    /**
     * Fills a half screen, then two sectors of sweep angle starting at 90° and 270° (clockwise
     * from three o'clock). The SRC_OUT paint toggles coverage, so with angle 10 a sliver is added
     * left of the bottom and removed right of the top, turning the split 10° clockwise. RIGHT
     * orientation mirrors the start angles.
     */
    private void drawVerticalView(Canvas canvas)
    {
        canvas.drawRect((currentOrientation != Orientation.RIGHT) ? rightHalf : leftHalf, foregroundPaint);
        canvas.drawArc(circleBounds, (currentOrientation != Orientation.RIGHT) ? 90 : 270, angle, true, foregroundPaint);
        canvas.drawArc(circleBounds, (currentOrientation != Orientation.RIGHT) ? 270 : 90, angle, true, foregroundPaint);

        // In ANGLE or LOCK, two sectors in anglePaint continue from where the incline sectors end
        // and sweep angleDelta; LOCK keeps the last delta.
        if (verticalMode != VerticalMode.INCLINE)
        {
            canvas.drawArc(circleBounds, ((currentOrientation != Orientation.RIGHT) ? 90 : 270) + angle, angleDelta, true, anglePaint);
            canvas.drawArc(circleBounds, angle + ((currentOrientation != Orientation.RIGHT) ? 270 : 90), angleDelta, true, anglePaint);
        }

        canvas.drawLines(crossHairLines, foregroundPaint);

        if (!showScale)
            canvas.drawLines(horizontalLine, foregroundPaint);

        // The outer save turns everything by orientationAngle around the centre and pairs with the
        // final restore; each text is then turned by angle plus delta about its own anchor.
        canvas.save();
        canvas.rotate(orientationAngle, centerX, centerY);

        float ad = 0;
        if (verticalMode != VerticalMode.INCLINE)
        {
            ad = angleDelta;
            canvas.save();
            canvas.rotate(angle + ad, centerX + textOffset, centerY + textOffset + textHalfHeight);
            canvas.drawText(angleText, 0, angleText.length(), centerX + textOffset, centerY + textOffset + textHalfHeight, foregroundPaint);
            canvas.restore();
        }

        canvas.save();

        canvas.rotate(angle + ad, centerX - textOffset, centerY - textOffset + textHalfHeight);
        canvas.drawText(inclineText, 0, inclineText.length(), centerX - textOffset, centerY - textOffset + textHalfHeight, foregroundPaint);

        canvas.restore();

        canvas.restore();
    }

    /**
     * Eases the foreground colour toward lockedColor while level and toward defaultColor
     * otherwise, playing the sound at most once per 1500 ms.
     */
    private void animateVerticalColor(boolean isHorizontal)
    {
        int c = foregroundPaint.getColor();

        int color = isHorizontal ? lockedColor : defaultColor;

        if (isHorizontal && soundPlayer != null && System.currentTimeMillis() - lastSoundTime > 1500)
        {
            lastSoundTime = System.currentTimeMillis();
            soundPlayer.playSound(levelSoundId);
        }

        if (c != color)
        {
            foregroundPaint.setColor(this.blendColor(0.1f, c, color));
        }
    }

    /**
     * Loads all colours from preferences; planeTextPaint takes the background colour, and
     * centerPaint and scalePaint swap colours for LANDING.
     */
    private void getSetting()
    {
        defaultColor = preferences.getLevelColorVertical();
        angleColor = preferences.getLevelColorVerticalAngle();
        lockedColor = preferences.getLevelColorVerticalCenter();

        backgroundColor = preferences.getLevelColorLanding();
        currentBackgroundColor = backgroundColor;

        lockedBackgroundColor = preferences.getLevelColorLandingCenter();

        lineColor = preferences.getLevelColorLandingCircle();
        lockedLineColor = preferences.getLevelColorLandingCircleCenter();

        foregroundPaint.setColor(defaultColor);
        anglePaint.setColor(angleColor);

        planeTextPaint.setColor(backgroundColor);
        bubblePaint.setColor(lineColor);

        if (sensorOrientation == Orientation.LANDING)
        {
            centerPaint.setColor(defaultColor);
            scalePaint.setColor(backgroundColor);
        }
        else
        {
            centerPaint.setColor(backgroundColor);
            scalePaint.setColor(defaultColor);
        }

    }

    /**
     * Rebuilds the ruler when it is enabled; when it is hidden it returns early and drawScale is
     * never called.
     */
    private void initScale()
    {
        showScale = preferences.isLevelShowRuler();

        if(!showScale)
            return;

        // Ticks between labels; also the step of the major ticks
        int smallTickStep = 1;

        // Pixels per smallest tick: 1 mm for CM, 1/8 inch for INCH, each scaled by the
        // calibration; other measures keep 1 px and a tick at every unit.
        float unitStep = 1f;

        switch (preferences.getCommonMeasure())
        {
            case CM:
                smallTickStep = 10;
                unitStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,1f, getResources().getDisplayMetrics());
                unitStep *= preferences.getRulerCalibration();
                break;

            case INCH:
                smallTickStep = 8;
                unitStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,1f, getResources().getDisplayMetrics()) / 8;
                unitStep *= preferences.getRulerCalibration();
                break;
        }

        // For example, a 2000 px height at 6.3 px per mm gives 317 ticks and 317 / 10 + 1 = 32
        // labels, 0 to 31.
        int heightUnits = (int) (screenHeight / unitStep);

        tickLines = new float[heightUnits * 4];
        mirroredTickLines = new float[heightUnits * 4];

        scaleLabels = new String[heightUnits / smallTickStep + 1];

        labelYs = new float[scaleLabels.length];
        mirroredLabelYs = new float[scaleLabels.length];

        for(int i = 0; i < scaleLabels.length; i++)
        {
            scaleLabels[i] = String.valueOf(i);

            // Labels sit labelMargin below their major tick; mirrored ones sit the same distance
            // above it, counted from the bottom.
            labelYs[i] = (i * unitStep * smallTickStep) + labelMargin;
            mirroredLabelYs[i] = screenHeight - (i * unitStep * smallTickStep) - labelMargin;

        }

        for (int i = 0; i < heightUnits; i++)
        {
            int s = 0;
            // Major ticks fall on labels and medium ones halfway between (every 5 mm, or every 4/8
            // inch); the rest are minor.
            if (i % smallTickStep == 0)
            {
                s = (int) majorTickLength;
            }
            else if (i % (smallTickStep >> 1) == 0)
            {
                s = (int) mediumTickLength;
            }
            else
            {
                s = (int) minorTickLength;
            }

            // Each tick is a horizontal segment from x = 0 to its length, at height i times
            // unitStep.
            tickLines[i * 4 + 0] = 0;
            tickLines[i * 4 + 1] = (i * unitStep);
            tickLines[i * 4 + 2] = s;
            tickLines[i * 4 + 3] = (i * unitStep);

            mirroredTickLines[i * 4 + 0] = 0;
            mirroredTickLines[i * 4 + 1] = screenHeight - (i * unitStep);
            mirroredTickLines[i * 4 + 2] = s;
            mirroredTickLines[i * 4 + 3] = screenHeight - (i * unitStep);
        }
    }

    /**
     * Also sets modeLocked and shows the state on the invert button for the LANDING side.
     */
    private void setPlaneMode(PlaneMode mode)
    {
        planeMode = mode;
        switch (mode)
        {
            case INCLINE:
                modeLocked = false;
                if (invertButton != null)
                    invertButton.setState(ButtonState.NOTHING, Orientation.LANDING);

                break;
            case LOCK:
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(ButtonState.LOCK, Orientation.LANDING);
                break;
        }
    }

    /**
     * Entering ANGLE captures the current verticalAngle as the reference and refreshes
     * inclineText; LOCK keeps the reference.
     */
    private void setVerticalMode(VerticalMode mode)
    {
        verticalMode = mode;
        switch (mode)
        {
            case INCLINE:
                modeLocked = false;
                angleReference = 0;
                if (invertButton != null)
                    invertButton.setState(ButtonState.NOTHING, Orientation.TOP);
                break;
            case ANGLE:
                angleReference = verticalAngle;
                this.inclineText = formatAngle(angle);
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(ButtonState.ANGLE, Orientation.TOP);
                break;
            case LOCK:
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(ButtonState.LOCK, Orientation.TOP);
                break;
        }

    }

    /**
     * Measures from the top for RIGHT or TOP, or in the plane view, and from the bottom otherwise;
     * labels turn with orientationAngle only in the vertical view.
     */
    protected void drawScale(Canvas canvas)
    {
        if ((currentOrientation == Orientation.RIGHT || currentOrientation == Orientation.TOP) || viewMode == ViewMode.PLANE)
        {
            canvas.drawLines(tickLines, viewMode == ViewMode.PLANE ? planeTextPaint : foregroundPaint);

            for (int i = 0; i < scaleLabels.length; i++)
            {
                drawRotatedText(canvas, scalePaint, scaleLabels[i], labelX, labelYs[i], viewMode == ViewMode.VERTICAL ? orientationAngle : 0);
            }
        }
        else
        {
            canvas.drawLines(mirroredTickLines, viewMode == ViewMode.PLANE ? planeTextPaint : foregroundPaint);

            for (int i = 0; i < scaleLabels.length; i++)
            {
                drawRotatedText(canvas, scalePaint, scaleLabels[i], labelX, mirroredLabelYs[i], viewMode == ViewMode.VERTICAL ? orientationAngle : 0);
            }
        }
    }

    void setStateListener(StateListener stateListener)
    {
        this.stateListener = stateListener;
    }

    /**
     * While unlocked, AUTO switches layout by whether o is LANDING and the other sensor modes
     * force a layout; the superclass always receives the update.
     */
    @Override
    public void onOrientationUpdate(Orientation o, float x, float y, float z)
    {
        if (!modeLocked)
        {
            switch (levelSensor.orientationMode)
            {
                case AUTO:
                    if (viewMode == ViewMode.PLANE && o != Orientation.LANDING)
                    {
                        viewMode = ViewMode.VERTICAL;
                    }
                    else if (viewMode == ViewMode.VERTICAL && o == Orientation.LANDING)
                    {
                        viewMode = ViewMode.PLANE;
                    }
                    break;
                case VERTICAL:

                    viewMode = ViewMode.VERTICAL;
                    break;

                case PLANE:
                    viewMode = ViewMode.PLANE;
                    break;
            }
        }

        super.onOrientationUpdate(o, x, y, z);
    }

    /**
     * Resets both modes to INCLINE after notifying, which clears modeLocked so the new lock mode
     * takes effect on the next update.
     */
    @Override
    public void onLockModeChanged(LockMode mode)
    {
        if (stateListener != null)
            stateListener.onModeChanged(mode);

        setVerticalMode(VerticalMode.INCLINE);
        setPlaneMode(PlaneMode.INCLINE);
    }

    /**
     * Vertical taps cycle INCLINE, ANGLE, LOCK; plane taps toggle INCLINE and LOCK; a toast shows
     * on entering and leaving LOCK.
     */
    @Override
    protected void onTap()
    {
        switch (viewMode)
        {
            case VERTICAL:
                VerticalMode next;
                switch (verticalMode)
                {
                    case INCLINE:
                        next = VerticalMode.ANGLE;
                        break;
                    case ANGLE:
                        Toast.makeText(getContext(), getContext().getString(R.string.lock), Toast.LENGTH_SHORT).show();
                        next = VerticalMode.LOCK;
                        break;
                    case LOCK:
                        Toast.makeText(getContext(), getContext().getString(R.string.unlock), Toast.LENGTH_SHORT).show();
                        next = VerticalMode.INCLINE;
                        break;
                    default:
                        return;
                }
                setVerticalMode(next);
                break;
            case PLANE:
                PlaneMode nextPlane;

                switch (planeMode)
                {
                    case INCLINE:
                        Toast.makeText(getContext(), getContext().getString(R.string.lock), Toast.LENGTH_SHORT).show();
                        nextPlane = PlaneMode.LOCK;
                        break;
                    case LOCK:
                        Toast.makeText(getContext(), getContext().getString(R.string.unlock), Toast.LENGTH_SHORT).show();
                        nextPlane = PlaneMode.INCLINE;
                        break;
                    default:
                        return;
                }
                setPlaneMode(nextPlane);
                break;
        }
    }

    @Override
    public void pauseSensor()
    {
        super.pauseSensor();

        removeCallbacks(frameCallback);
        soundPlayer.release();
    }

    /**
     * Uses a software layer for the Porter-Duff paints, applies the stored orientation mode,
     * restarts a single frame loop, loads the sound and rebuilds the ruler from current
     * preferences.
     */
    @Override
    public void resumeSensor()
    {
        super.resumeSensor();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (levelSensor != null)
            levelSensor.setOrientationMode(preferences.getOrientationMode());

        removeCallbacks(frameCallback);
        post(frameCallback);

        soundPlayer = new SoundPlayer();
        soundPlayer.initialize(getContext());

        levelSoundId = soundPlayer.loadSound(getContext(), R.raw.snd_level, 2);

        initScale();
    }

    /**
     * Cycles AUTO, VERTICAL, PLANE and back to AUTO.
     */
    public LockMode cycleMode()
    {
        // Without a level sensor nothing is changed or stored.
        if (levelSensor == null)
            return LockMode.AUTO;

        switch (levelSensor.getOrientationMode())
        {
            case AUTO:
                levelSensor.setOrientationMode(LockMode.VERTICAL);
                break;
            case VERTICAL:
                levelSensor.setOrientationMode(LockMode.PLANE);
                break;
            case PLANE:
                levelSensor.setOrientationMode(LockMode.AUTO);
                break;

        }

        // The result is read back from the sensor and persisted, so preferences and the sensor
        // agree.
        LockMode mode = levelSensor.getOrientationMode();
        preferences.setOrientationMode(mode);

        return mode;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (viewMode == ViewMode.VERTICAL)
            drawVerticalView(canvas);
        else
            drawPlaneView(canvas);

        // The ruler is drawn last, over either layout.
        if(showScale)
            drawScale(canvas);

    }

    /**
     * Until set, mode changes leave no state on any button.
     */
    public void setInvertStateButton(InvertStateButton button)
    {
        invertButton = button;
    }

}
