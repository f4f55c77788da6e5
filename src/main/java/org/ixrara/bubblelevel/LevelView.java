package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base level view sized to the whole display rather than to its layout. It stores sensor angles
 * and detects taps; subclasses fill in onTap and the listener callbacks.
 */
public class LevelView extends View implements View.OnTouchListener, OrientationListener {
    private Context context;

    protected int strokeWidth = 1;

    protected Orientation sensorOrientation = Orientation.TOP;
    protected Orientation currentOrientation = Orientation.TOP;

    private int clickThresholdMs = 500;
    private Long lastTouchTime;

    // Dimensions
    protected int screenHeight, screenWidth;
    protected float centerX, centerY;

    // Sensor data
    protected float angleX, angleY, angleZ, orientationAngle;
    protected LevelSensor levelSensor;
    private boolean decimalsEnabled;

    // Display settings
    protected Typeface typeface;
    protected SettingsStore preferences;

    protected float angle, gaugeSize = 120.0f;
    protected int bubbleRadius;

    protected final Rect textBounds = new Rect();

    /**
     * Constructor for LevelView.
     * @param context Activity context.
     */
    public LevelView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Constructor for LevelView using XML.
     * @param context Activity context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor for LevelView using XML with a default style.
     * @param context Activity context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look for
     *                     defaults.
     */
    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Initialize the view.
     * @param context Activity context.
     */
    private void initialize(Context context) {
        // setLayerType exists only from API 11, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // preferences must be set before getSettings, which reads from it.
        this.context = context;
        this.preferences = SettingsStore.getInstance(context);

        getSettings();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Log.d("Size is", String.valueOf(screenWidth) + " " + String.valueOf(screenHeight));


        // Integer division happens before the float store: a width of 1081 gives 540.0, not 540.5.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        int minLength = Math.min(screenWidth, screenHeight);

        strokeWidth = (int) DisplayUtils.dpToPx(context, 1.1f);
        // Replaces the 120 default given at the field.
        gaugeSize = DisplayUtils.spToPx(context, 48.0f);
        typeface = TypefaceCache.getTypeface(context, context.getText(R.string.font_opensans_condlight).toString());
        // 14.3% of the shorter side, so 1080 px gives a radius of 154.
        bubbleRadius = (int)(minLength * 0.143f);
    }

    /**
     * Get the user's preferred settings.
     */
    private void getSettings() {
        decimalsEnabled = preferences.isLevelAccurateTenth();
    }

    public void drawRotatedText(Canvas canvas, Paint paint, String text, float x, float y, float rotation) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // center the text vertically on y
        float textY = y - textBounds.exactCenterY();

        canvas.save();
        // Rotating about (x, y) turns the text in place. save and restore keep the rotation from
        // affecting later drawing.
        canvas.rotate(rotation, x, y);
        canvas.drawText(text, x, textY, paint);
        canvas.restore();
    }

    /**
     * Returns amount times (from - to), truncated toward zero. Once the ends differ, the result is
     * never smaller than 1 in magnitude, so a small fraction still moves the value. Equal ends
     * return 0.
     */
    public int stepToward(int from, int to, float amount) {
        if (from == to) {
            return 0;
        }

        float step = amount * (from - to);
        if (Math.abs(step) > 1.0f) {
            return (int) step;
        } else {
            if (from > to) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Blends two colors together
     * @param fraction Percentage between the two colors
     * @param originColor Origin color
     * @param finalColor Final color
     * @return Value of the blended color
     */
    public Integer blendColor(float fraction, Integer originColor, Integer finalColor) {

        int finalA = Color.alpha(finalColor);
        int originA = Color.alpha(originColor);
        // Each channel moves from origin toward final. Red 100 to 200 at 0.25 gives 125, and at
        // 0.001 it still gives 101.
        int valueA = originA + stepToward(finalA, originA, fraction);
        int finalR = Color.red(finalColor);
        int originR = Color.red(originColor);
        int valueR = originR + stepToward(finalR, originR, fraction);
        int finalG = Color.green(finalColor);
        int originG = Color.green(originColor);
        int valueG = originG + stepToward(finalG, originG, fraction);
        int finalB = Color.blue(finalColor);
        int originB = Color.blue(originColor);
        int valueB = originB + stepToward(finalB, originB, fraction);

        return Color.argb(valueA, valueR, valueG, valueB);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Sets the current orientation and updates the orientation angle to match it.
     */
    public void setCurrentOrientation(Orientation nextOrientation) {
        currentOrientation = nextOrientation;
        updateOrientationAngle();
    }

    /**
     * Update the view's current orientation and angle.
     * @param angle The current orientation of the bubble level.
     * @return True if the orientation should be updated.
     */
    protected boolean updateAngle(float angle) {
        // this.angle first holds the raw reading and is then remapped relative to the current
        // side. At BOTTOM, a reading of 170 becomes -10.
        this.angle = angle;
        Orientation nextOrientation;

        // Orientation switches only past 90 degrees from the current side. Readings exactly on a
        // boundary such as 90, 0 or 180 keep the current orientation. LANDING returns false.
        switch (currentOrientation) {
            case TOP: {
                // Top to left / right
                this.angle = angle;
                if (angle > 90) {
                    nextOrientation = Orientation.RIGHT;
                } else if (angle < -90) {
                    nextOrientation = Orientation.LEFT;
                } else {
                    return false;
                }
                break;
            }
            case BOTTOM: {
                // Bottom to left / right
                if (angle > 0) {
                    this.angle = -180 + angle;
                } else {
                    this.angle = 180 + angle;
                }
                if (angle < 90 && angle > 0) {
                    nextOrientation = Orientation.RIGHT;
                } else if (angle > -90 && angle < 0) {
                    nextOrientation = Orientation.LEFT;
                } else {
                    return false;
                }
                break;
            }
            case LEFT: {
                // Left side to top / bottom
                this.angle = angle + 90;
                if (angle > 0 && angle < 90) {
                    nextOrientation = Orientation.TOP;
                } else if (angle < 180 && angle > 90) {
                    nextOrientation = Orientation.BOTTOM;
                } else {
                    return false;
                }
                break;
            }
            case RIGHT: {
                // Right side to top / bottom
                this.angle = angle - 90;
                if (angle < 0 && angle > -90) {
                    nextOrientation = Orientation.TOP;
                } else if (angle < -90 && angle > -180) {
                    nextOrientation = Orientation.BOTTOM;
                } else {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }

        // orientationAngle is not updated here. Use setCurrentOrientation, or call
        // updateOrientationAngle after a true result.
        currentOrientation = nextOrientation;
        return true;
    }

    /**
     * Activate when the user touches the screen.
     * @param event Touch event.
     * @return True if action is successfully completed.
     */
    protected boolean recordTouchDown(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Act on a tap.
     */
    protected void onTap() {

    }

    /**
     * Formats an angle depending on whether the user wants to see decimal angles.
     * @param angle The value of the angle.
     * @return String of the angle, formatted for the user's settings.
     */
    protected String formatAngle(float angle) {
        // %.1f follows the default locale, so the decimal mark may be a comma. The integer path
        // truncates toward zero: 12.9 shows 12° and -0.7 shows 0°.
        if (decimalsEnabled) {
            return String.format("%.1f", angle) + '\u00B0';
        } else {
            return String.valueOf((int) angle) + '\u00B0';
        }
    }

    @Override
    public void onOrientationUpdate(Orientation orientation, float angleX, float angleY, float angleZ) {
        // Only stores the values; nothing here redraws the view. sensorOrientation is the sensor's
        // reading, kept separate from currentOrientation.
        sensorOrientation = orientation;
        this.angleX = angleX;
        this.angleY = angleY;
        this.angleZ = angleZ;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true for every action keeps the later events of the gesture coming to this
        // view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                return recordTouchDown(event);
            }
            case MotionEvent.ACTION_UP: {
                // This is the last case, so it falls through to return true.
                handleTouchUp();
            }
        }
        return true;
    }

    public Orientation getCurrentOrientation() {
        return currentOrientation;
    }

    public void pauseSensor() {
        // levelSensor is assigned only in resumeSensor, which must run first.
        if (levelSensor.isActive()) {
            levelSensor.stop();
        }
    }

    /**
     * Resumes the sensor and updates the user preferences.
     */
    public void resumeSensor() {
        levelSensor = LevelSensor.getInstance(context);
        if (levelSensor.isSensorAvailable()) {
            // The mode is applied after start. Without an available sensor neither happens, but
            // settings are still reread.
            levelSensor.start(this);
            levelSensor.setOrientationMode(preferences.getOrientationMode());
        }
        getSettings();
    }

    @Override
    public void onOrientationChanged(Orientation newOrientation) {

    }

    @Override
    public void onLockModeChanged(LockMode lockMode) {

    }

    @Override
    public void onAvailabilityChanged(boolean sensorAvailable) {

    }

    /**
     * Updates the orientation angle depending on whether the orientation is top, bottom, left, or right.
     */
    protected void updateOrientationAngle() {
        // The degrees match Rotation: TOP 0, RIGHT 90, BOTTOM 180, LEFT 270. LANDING keeps the
        // previous value.
        switch (currentOrientation) {
            case TOP: {
                orientationAngle = 0;
                break;
            }
            case BOTTOM: {
                orientationAngle = 180;
                break;
            }
            case LEFT: {
                orientationAngle = 270;
                break;
            }
            case RIGHT: {
                orientationAngle = 90;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Counts the time the user touches the screen as a tap.
     */
    protected void handleTouchUp() {
        // Relies on recordTouchDown having stored lastTouchTime. Presses of 500 ms or longer are
        // not taps.
        Long clickDuration = System.currentTimeMillis() - lastTouchTime;
        if (clickDuration < clickThresholdMs) {
            // Perform action when user taps the view.
            onTap();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always claims the full display size, ignoring the measure specs from the parent.
        setMeasuredDimension(screenWidth, screenHeight);
    }
}
