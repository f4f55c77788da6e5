/*
 * Draws a button that shows one icon per LockMode and reports short taps in the same way as
 * InvertButton. The attribute constructors read three icons and two tints, and init scales the
 * icons and builds the paints and a half-turn animator. setMode stores the requested mode and
 * starts a 250 ms rotation. Only when that rotation ends do the drawn icon (displayedMode) and the
 * paint tint switch to the new mode, after which the rotation snaps back to 0. onDraw chooses its
 * icon from displayedMode, so the old icon is the one that turns.
 */
package org.ixrara.bubblelevel.BubbleLevel;

import android.support.v4.content.ContextCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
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
import android.view.MotionEvent;
import android.view.View;

import org.ixrara.bubblelevel.DisplayUtils;
import org.ixrara.bubblelevel.LockMode;
import org.ixrara.bubblelevel.OnViewClickListener;
import org.ixrara.bubblelevel.R;

public class InvertModeButton extends View implements View.OnTouchListener {

    protected Long pressTime;
    protected OnViewClickListener listener;

    private Bitmap autoBitmap;
    private Bitmap verticalBitmap;
    private Bitmap planeBitmap;
    private int autoColor = Color.BLACK;
    private int touchColor;
    /**
     * mode is the mode most recently requested, and displayedMode is the one drawn; they differ
     * only while a rotation is running.
     */
    private LockMode mode = LockMode.AUTO;
    private LockMode displayedMode = mode;
    /**
     * Falls back to autoColor when the second tint attribute is absent.
     */
    private int planeColor = Color.BLACK;
    protected float width = 100;
    protected float height = 100;

    /**
     * The -1 defaults remain only when the view is built in code. readAttributes replaces each one
     * with 0 when its attribute is missing.
     */
    private int autoRes = -1;
    private int verticalRes = -1;
    private int planeRes = -1;
    private float size = 100;

    private ObjectAnimator rotator;

    private boolean pressed = false;

    protected Paint bitmapPaint;
    protected Paint touchPaint;
    protected Matrix matrix;

    protected float centerX;
    protected float centerY;
    protected float radius = 1;

    public InvertModeButton(Context context) {
        super(context);
        init(context);
    }

    public InvertModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    public InvertModeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init(context);
    }

    private void init(Context context) {

        size = DisplayUtils.dpToPx(context, 48.0F);
        touchColor = ContextCompat.getColor(context, R.color.cameraBackgroundTouch);


        matrix = new Matrix();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // The starting tint matches the starting mode, AUTO.
        bitmapPaint.setColor(autoColor);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        bitmapPaint.setColorFilter(new LightingColorFilter(0x000000, autoColor));

        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(touchColor);
        touchPaint.setStyle(Paint.Style.FILL);

        Bitmap autoTemp = BitmapFactory.decodeResource(getResources(), autoRes);
        Bitmap verticalTemp = BitmapFactory.decodeResource(getResources(), verticalRes);
        Bitmap planeTemp = BitmapFactory.decodeResource(getResources(), planeRes);


        // Built in code the button has no icon attributes, so nothing decodes and no icon is drawn.
        if (autoTemp != null && verticalTemp != null && planeTemp != null) {
            // The scale factors are taken from the auto icon alone and applied to all three icons.
            // For example, with size 144 and a 96 px auto icon, the factor is 1.5, so a 48 px
            // plane icon ends up 72 px instead of filling the button.
            matrix.setScale(this.size / autoTemp.getWidth(), this.size / autoTemp.getHeight());

            this.autoBitmap = Bitmap.createBitmap(autoTemp, 0, 0, autoTemp.getWidth(), autoTemp.getHeight(), matrix, true);
            this.verticalBitmap = Bitmap.createBitmap(verticalTemp, 0, 0, verticalTemp.getWidth(), verticalTemp.getHeight(), matrix, true);
            this.planeBitmap = Bitmap.createBitmap(planeTemp, 0, 0, planeTemp.getWidth(), planeTemp.getHeight(), matrix, true);
            autoTemp.recycle();
            verticalTemp.recycle();
            planeTemp.recycle();
        }

        // radius is set outside the icon branch, so the press circle still appears when no icons
        // were decoded.
        radius = size * 0.5F;

        this.setOnTouchListener(this);
        // ObjectAnimator drives the view's rotation property through setRotation, turning it from
        // 0 to 180 degrees.
        rotator = ObjectAnimator.ofFloat(this, "Rotation", 0, 180);
        rotator.setDuration(250);
        rotator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // AUTO and VERTICAL share autoColor, and only PLANE uses planeColor. The tint
                // reflects mode as it is at the end of the animation, not as it was when the
                // animation started.
                if (mode != null && bitmapPaint != null) {
                    switch (mode) {
                        case AUTO:
                            bitmapPaint.setColor(autoColor);
                            bitmapPaint.setColorFilter(new LightingColorFilter(0x000000, autoColor));
                            break;
                        case VERTICAL:
                            bitmapPaint.setColor(autoColor);
                            bitmapPaint.setColorFilter(new LightingColorFilter(0x000000, autoColor));
                            break;
                        case PLANE:
                            bitmapPaint.setColor(planeColor);
                            bitmapPaint.setColorFilter(new LightingColorFilter(0x000000, planeColor));
                            break;
                    }
                }
                displayedMode = mode;
                // The icon swap and this snap back from 180 to 0 degrees happen in the same
                // callback, so the new icon appears upright.
                setRotation(0);
            }
        });

    }

    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        try {
            autoRes = a.getResourceId(R.styleable.ButtonEx_exIcon1, 0);
            // The vertical icon comes from the third icon attribute and the plane icon from the
            // second.
            verticalRes = a.getResourceId(R.styleable.ButtonEx_exIcon3, 0);
            planeRes = a.getResourceId(R.styleable.ButtonEx_exIcon2, 0);
            autoColor = a.getColor(R.styleable.ButtonEx_exTint1, 0xFF00B6F4);
            planeColor = a.getColor(R.styleable.ButtonEx_exTint2, autoColor);
        } finally {
            a.recycle();
        }
    }


    private void startPress() {
        pressTime = System.currentTimeMillis();
        pressed = true;
    }

    protected void releasePress() {
        // Uses the same 500 ms short-tap rule as InvertButton.
        if (System.currentTimeMillis() - pressTime < 500) {
            if (listener != null) {
                listener.onClick(this);
            }
        }
        pressed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressed) {
            canvas.drawCircle(centerX, centerY, radius, touchPaint);
        }

        if (displayedMode != null && bitmapPaint != null) {
            switch (displayedMode) {
                case AUTO:
                    if (autoBitmap != null) {
                        canvas.drawBitmap(autoBitmap, 0, 0, bitmapPaint);
                    }
                    break;
                case VERTICAL:
                    if (verticalBitmap != null) {
                        canvas.drawBitmap(verticalBitmap, 0, 0, bitmapPaint);
                    }
                    break;
                case PLANE:
                    if (planeBitmap != null) {
                        canvas.drawBitmap(planeBitmap, 0, 0, bitmapPaint);
                    }
                    break;
            }
        }

        // Redrawing continuously shows press changes and the running rotation without any other
        // invalidate calls.
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        width = getMeasuredWidth();
        height = getMeasuredHeight();

        centerX = width / 2;
        centerY = height / 2;

        setMeasuredDimension((int) width, (int) height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPress();
                break;
            case MotionEvent.ACTION_UP:
                releasePress();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return true;
    }

    public void setListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The new mode is stored before the animator is touched, so ending a running rotation fires
     * onAnimationEnd with the new mode. For example, asking for PLANE halfway through an
     * AUTO-to-VERTICAL turn shows PLANE at once, then plays another full turn. A call with the
     * current mode still spins the button.
     */
    public void setMode(LockMode mode) {
        this.mode = mode;
        if(rotator != null){
            if(rotator.isRunning()){
                rotator.end();
            }
            rotator.start();
        }
        invalidate();
    }
}
