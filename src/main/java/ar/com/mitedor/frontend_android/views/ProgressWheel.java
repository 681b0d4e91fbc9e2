package ar.com.mitedor.frontend_android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import ar.com.mitedor.frontend_android.R;

/**
 * Loading indicator: an arc in the primary color that turns between startSpinning() and
 * stopSpinning(). Stopped, it draws nothing.
 */
public class ProgressWheel extends View {

    private static final float DEGREES_PER_SECOND = 360f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private boolean mSpinning = false;
    private float mStartAngle = 0f;
    private long mLastFrameTime;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void startSpinning() {
        mSpinning = true;
        mLastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mSpinning) {
            return;
        }

        // The arc is centered in a square that fits the view, inset by half the stroke.
        float inset = mPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // The angle advances with the time since the last frame, so the speed does not depend on
        // the frame rate.
        long now = SystemClock.uptimeMillis();
        mStartAngle = (mStartAngle + (now - mLastFrameTime) * DEGREES_PER_SECOND / 1000f) % 360f;
        mLastFrameTime = now;

        canvas.drawArc(mBounds, mStartAngle, SWEEP_ANGLE, false, mPaint);
        postInvalidateOnAnimation();
    }
}
