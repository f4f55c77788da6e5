/*
 * Shows a state indicator that never handles touches itself. setState chooses between an angle
 * icon and a lock icon and picks the tint. The lock tint is used only for LOCK in LANDING
 * orientation when the previous state was not ANGLE; otherwise the angle tint applies. NOTHING
 * draws no icon. As in the buttons, the icons are scaled to a 48 dp square, here by factors taken
 * from the angle icon. onDraw does not invalidate itself, and setState does not either, so a state
 * change shows on the next redraw of the view.
 */
package org.ixrara.bubblelevel.BubbleLevel;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import org.ixrara.bubblelevel.DisplayUtils;
import org.ixrara.bubblelevel.Orientation;
import org.ixrara.bubblelevel.R;

public class InvertStateButton extends View {

    private Bitmap angleBitmap;
    private Bitmap lockBitmap;
    private int angleColor = Color.BLACK;
    protected int touchColor;
    protected float width = 100;
    protected float height = 100;

    /**
     * The -1 defaults remain only when the view is built in code; readAttributes replaces each one
     * with 0 when its attribute is missing.
     */
    private int angleRes = -1;
    private int lockRes = -1;
    private float size = 100;


    private int lockColor = Color.BLACK;

    protected Paint paint;
    protected Paint touchPaint;
    protected Matrix matrix;

    /**
     * Starting as NOTHING means no icon is drawn until setState is called with ANGLE or LOCK.
     */
    private ButtonState state = ButtonState.NOTHING;

    public InvertStateButton(Context context) {
        super(context);
        init(context);
    }

    public InvertStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    public InvertStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init(context);
    }

    private void init(Context context) {

        size = DisplayUtils.dpToPx(context, 48.0F);
        touchColor = ContextCompat.getColor(context, R.color.cameraBackgroundTouch);


        matrix = new Matrix();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(angleColor);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        paint.setColorFilter(new LightingColorFilter(0x000000, angleColor));

        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(touchColor);
        touchPaint.setStyle(Paint.Style.FILL);


        Bitmap angleTemp = BitmapFactory.decodeResource(getResources(), angleRes);
        Bitmap lockTemp = BitmapFactory.decodeResource(getResources(), lockRes);
        // Built in code the indicator has no icon attributes, so nothing decodes and no icon is
        // drawn.
        if (angleTemp == null || lockTemp == null) return;

        // The angle icon's factors are applied to the lock icon too, so the lock icon fills the
        // square only if it has the same pixel size.
        matrix.setScale(this.size / angleTemp.getWidth(), this.size / angleTemp.getHeight());

        this.angleBitmap = Bitmap.createBitmap(angleTemp, 0, 0, angleTemp.getWidth(), angleTemp.getHeight(), matrix, true);
        this.lockBitmap = Bitmap.createBitmap(lockTemp, 0, 0, lockTemp.getWidth(), lockTemp.getHeight(), matrix, true);

        angleTemp.recycle();
        lockTemp.recycle();

        // Clears any touch listener, so this indicator reacts to no touches of its own.
        this.setOnTouchListener(null);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        try {
            angleRes = a.getResourceId(R.styleable.ButtonEx_exIcon1, 0);
            lockRes = a.getResourceId(R.styleable.ButtonEx_exIcon3, 0);
            angleColor = a.getColor(R.styleable.ButtonEx_exTint1, 0xFF00B6F4);
            // The lock tint falls back to the angle tint.
            lockColor = a.getColor(R.styleable.ButtonEx_exTint2, angleColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * The tint depends on the state being replaced. For example, in LANDING a call with LOCK right
     * after ANGLE keeps the angle tint, and a second LOCK call then switches to the lock tint.
     * NOTHING leaves the paint unchanged, but it is still stored, so nothing is drawn.
     */
    public void setState(ButtonState t, Orientation o) {
        if (paint != null && t != null) {
            switch (t) {
                case ANGLE:
                    paint.setColor(angleColor);
                    paint.setColorFilter(new LightingColorFilter(0x000000, angleColor));
                    break;
                case LOCK:
                    // state still holds the previous value here, because it is updated only after
                    // the switch.
                    if (o == Orientation.LANDING && state != ButtonState.ANGLE) {
                        paint.setColor(lockColor);
                        paint.setColorFilter(new LightingColorFilter(0x000000, lockColor));
                    } else {
                        paint.setColor(angleColor);
                        paint.setColorFilter(new LightingColorFilter(0x000000, angleColor));
                    }
                    break;
            }
        }
        // A null t skips the tint change and is stored, so onDraw then draws nothing.
        state = t;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (state != null && paint != null) {
            switch (state) {
                case ANGLE:
                    if (angleBitmap == null) {
                        // A missing icon ends the draw with nothing shown.
                        return;
                    }
                    canvas.drawBitmap(angleBitmap, 0, 0, paint);
                    break;
                case LOCK:
                    if (lockBitmap == null) {
                        return;
                    }
                    canvas.drawBitmap(lockBitmap, 0, 0, paint);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size is kept unchanged; no centre is stored because this view draws no
        // press circle.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * NOTHING draws no icon, ANGLE draws the angle icon, and LOCK draws the lock icon.
     */
    public enum ButtonState {
        NOTHING,
        ANGLE,
        LOCK
    }
}
