/*
 * Draws a pie-shaped sweep of a bitmap mask that grows clockwise from the top to a full circle,
 * then shrinks away over the next cycle, alternating while animating. A Handler reposts an inner
 * runnable every 24 ms; each tick adds 3.6 degrees, so a cycle takes about 100 ticks, roughly 2.4
 * s, and each finished cycle notifies the client. onSizeChanged scales the mask to fit the view
 * and sets the arc bounds to the scaled mask's rectangle.
 */
package lt.velsanix.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import lt.velsanix.android.R;

public class CallingProgressView extends View {

    private class AnimationRunnable implements Runnable {

        @Override
        public void run() {
            progressAngle += 3.6f;
            invalidate();

            // At a full turn the angle starts over and the direction flips, so a grow cycle is
            // followed by a shrink cycle.
            if (progressAngle >= 360) {
                progressAngle = 0;
                reverse = !reverse;
                if (client != null) {
                    client.onCycleComplete();
                }
            }
            // The runnable reposts itself, so it keeps running until stopAnimation, pauseAnimation
            // or startAnimation removes it.
            handler.postDelayed(this, 24);
        }
    }

    private AnimationRunnable animationRunnable;
    private Handler handler;
    private Paint paint;
    private RectF arcBounds;
    private boolean reverse = false;
    private float progressAngle = 0;
    private Bitmap progressMask;

    public interface CallingProgressViewClient {

        void onCycleComplete();
    }

    private CallingProgressViewClient client;

    public CallingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        progressMask = BitmapFactory.decodeResource(getResources(), R.drawable.ic_car_boxed_progress_mask);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
        // The Handler binds to the Looper of the thread that builds the view, so the runnable and
        // invalidate() run on that thread.
        handler = new Handler();
        animationRunnable = new AnimationRunnable();
        progressAngle = 0;
        reverse = false;
    }

    public void stopAnimation() {
        handler.removeCallbacks(animationRunnable);
    }

    /**
     * Does not stop the animation or redraw; the new state shows at the next draw.
     */
    public void reset() {
        progressAngle = 0;
        reverse = false;
    }

    public void startAnimation() {
        // Removing first keeps a single chain of posts, so calling start twice does not double the
        // speed.
        handler.removeCallbacks(animationRunnable);
        handler.post(animationRunnable);
    }

    public void pauseAnimation() {
        handler.removeCallbacks(animationRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (reverse) {
            // The start edge moves while the sweep shrinks; at angle 90 the arc starts at 0
            // degrees and sweeps 270, leaving the top-right quarter empty.
            canvas.drawArc(arcBounds, progressAngle - 90.0f, 360.0f - progressAngle, true, paint);
        } else {
            // Android measures angles clockwise from three o'clock, so -90 is the top; at angle 90
            // this fills the top-right quarter.
            canvas.drawArc(arcBounds, -90.0f, progressAngle, true, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        Matrix shaderMatrix = new Matrix();
        RectF bitmapRect = new RectF(0, 0, progressMask.getWidth(), progressMask.getHeight());
        RectF finalRect = new RectF(0, 0, w, h);
        // CENTER scales the mask evenly and centers it; for example, a 100x50 mask in a 200x200
        // view becomes 200x100, spanning y 50 to 150.
        shaderMatrix.setRectToRect(bitmapRect, finalRect, Matrix.ScaleToFit.CENTER);

        Shader shader = new BitmapShader(progressMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        // Arc bounds match the drawn mask, giving (0, 50, 200, 150) in that example; until the
        // first size change the bounds are empty and nothing is drawn.
        shaderMatrix.mapRect(arcBounds, bitmapRect);
    }

    public void setClient(CallingProgressViewClient client) {
        this.client = client;
    }
}
