/*
 * Draws a fixed-size knob and turns touch moves into steps. Each ACTION_MOVE measures the finger's
 * angle around the view's centre, adds the change to the drawn angle and to a pending total, and
 * reports one onRotate for each whole STEP in that total. The remainder carries over to the next
 * move and is cleared on each new touch.
 */
package se.zenmelix.rrcshared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A tuning knob: the rotor image turns over the stator image with the finger. Every STEP degrees
 * of turning the listener gets onRotate with the turning speed in degrees per second as pos, and
 * dir true for clockwise.
 */
public class RotatorKnob extends View {

    public interface RotatorKnobListener {
        void onRotate(int pos, boolean dir);
    }

    private static final float STEP = 2.0f;

    private final Bitmap _stator;
    private final Bitmap _rotor;
    private final int _width;
    private final int _height;
    private final Rect _bounds = new Rect();
    private RotatorKnobListener _listener = null;

    /**
     * _angle grows without wrapping; _touch_angle and _touch_time hold the previous event;
     * _pending is turning not yet reported, smaller than STEP in size after each move.
     */
    private float _angle = 0;
    private float _touch_angle = 0;
    private long _touch_time = 0;
    private float _pending = 0;

    public RotatorKnob(Context context, int statorId, int rotorId, int width, int height) {
        super(context);
        _stator = BitmapFactory.decodeResource(getResources(), statorId);
        _rotor = BitmapFactory.decodeResource(getResources(), rotorId);
        _width = width;
        _height = height;
    }

    public void SetListener(RotatorKnobListener listener) {
        _listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size given at construction wins over whatever the layout offers.
        setMeasuredDimension(_width, _height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        _bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(_stator, null, _bounds, null);
        canvas.save();
        // Rotates around the centre by the summed angle; save/restore keeps the stator out of the
        // rotation.
        canvas.rotate(_angle, getWidth() / 2.0f, getHeight() / 2.0f);
        canvas.drawBitmap(_rotor, null, _bounds, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Gives degrees in -180..180 from the +x axis; with y growing downward, a rising angle is
        // a clockwise turn.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2.0f,
                event.getX() - getWidth() / 2.0f));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The turn is the knob's: no scrolling parent may take it over.
                getParent().requestDisallowInterceptTouchEvent(true);
                _touch_angle = angle;
                _touch_time = event.getEventTime();
                _pending = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = angle - _touch_angle;
                // Crossing the ±180 line is folded back: from 179 to -179 the raw change of -358
                // becomes +2, a small clockwise turn.
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                // At least 1 ms, so the division can't be by zero; e.g. 6 degrees in 20 ms gives
                // 300.
                long elapsed = Math.max(1, event.getEventTime() - _touch_time);
                int speed = (int) (Math.abs(delta) * 1000 / elapsed);
                _touch_angle = angle;
                _touch_time = event.getEventTime();
                _angle += delta;
                _pending += delta;
                // With 5 degrees pending, two calls are made with the same speed and 1 degree is
                // left for later.
                while (Math.abs(_pending) >= STEP) {
                    boolean clockwise = _pending > 0;
                    _pending += clockwise ? -STEP : STEP;
                    if (_listener != null) {
                        _listener.onRotate(speed, clockwise);
                    }
                }
                invalidate();
                break;
        }
        // Every event is taken while enabled, ACTION_UP included, which changes nothing.
        return true;
    }
}
