/*
 * Draws a tinted icon button that reports short taps. The attribute constructors call
 * readAttributes before init, because init needs the icon resource and tint that readAttributes
 * reads. Init then scales the icon to a 48 dp square, builds an XOR paint in the tint, and
 * registers the view as its own touch listener. onTouch sets a pressed flag, which makes onDraw
 * fill a circle behind the icon. A release within 500 ms of the press notifies the listener given
 * to setListener.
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
import android.view.MotionEvent;
import android.view.View;

import org.ixrara.bubblelevel.DisplayUtils;
import org.ixrara.bubblelevel.OnViewClickListener;
import org.ixrara.bubblelevel.R;

public class InvertButton extends View implements View.OnTouchListener {

    /**
     * Stamped on each down touch and read on the matching up touch to measure how long the press
     * lasted.
     */
    protected Long pressTime;
    protected OnViewClickListener listener;

    protected Bitmap bitmap;
    /**
     * Stays black only when the view is built in code; readAttributes replaces it with the tint
     * attribute, which defaults to 0xFF00B6F4.
     */
    protected int color = Color.BLACK;
    protected int touchColor;
    protected float width = 100;
    protected float height = 100;

    private int iconRes = 0;
    /**
     * Becomes the pixel size of 48 dp in init; it is both the icon's side and the press circle's
     * diameter.
     */
    private float size = 100;
    private boolean pressed = false;

    protected Paint bitmapPaint;
    protected Paint touchPaint;
    protected Matrix matrix;

    protected float centerX;
    protected float centerY;
    /**
     * Stays 1 until init sets it to half of size.
     */
    protected float radius = 1;

    public InvertButton(Context context) {
        super(context);
        init(context);
    }

    public InvertButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    public InvertButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // A zero icon resource means the icon attribute was absent, as for a view built in code.
        // Setup is skipped, so bitmap, paints and touch listener stay null and the view neither
        // draws an icon nor reacts to touch.
        if (iconRes == 0) {
            return;
        }

        size = DisplayUtils.dpToPx(context, 48.0F);
        touchColor = ContextCompat.getColor(context, R.color.cameraBackgroundTouch);


        Bitmap temp = BitmapFactory.decodeResource(getResources(), iconRes);
        matrix = new Matrix();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(color);
        // XOR clears the pixels where the opaque icon overlaps the opaque press circle, so during
        // a press the icon shows as a cut-out in the circle.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        // A multiply of zero plus an add of the tint replaces every icon pixel's RGB with the tint
        // and keeps its alpha, so any icon artwork draws as a single-colour shape.
        bitmapPaint.setColorFilter(new LightingColorFilter(0x000000, color));

        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(touchColor);
        touchPaint.setStyle(Paint.Style.FILL);


        // Per-axis factors stretch the decoded icon to size×size. For example, a 96×96 px icon
        // with size 144 scales by 1.5 on each axis, and a non-square icon is distorted into a
        // square.
        matrix.setScale(this.size / temp.getWidth(), this.size / temp.getHeight());

        this.bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);

        radius = size * 0.5F;

        temp.recycle();
        this.setOnTouchListener(this);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        try {
            color = a.getColor(R.styleable.ButtonEx_exTint1, 0xFF00B6F4);
            iconRes = a.getResourceId(R.styleable.ButtonEx_exIcon1, 0);
        } finally {
            a.recycle();
        }
    }

    private void startPress() {
        pressTime = System.currentTimeMillis();
        pressed = true;
    }


    protected void releasePress() {
        // Only short taps count. For example, a press released after 300 ms calls the listener,
        // while one released after 700 ms does not. Either way the press circle is cleared.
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
        if (bitmap != null) {
            // The icon is drawn at the origin, while the circle is centred on the view's centre.
            // They line up only when the view is laid out exactly size×size.
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        // Requesting a redraw from inside every draw keeps the view redrawing continuously. This
        // is how changes to pressed made in onTouch reach the screen, since onTouch never
        // invalidates.
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // The centre is kept for the press circle drawn in onDraw.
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
                // A cancelled gesture clears the press without calling the listener.
                pressed = false;
                break;
        }
        // Consuming every event, including the down, keeps the rest of the gesture arriving here,
        // so the up touch reaches releasePress.
        return true;
    }

    public void setListener(OnViewClickListener listener) {
        this.listener = listener;
    }
}
