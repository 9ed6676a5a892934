/*
 * Draws connector lines across its height, one per pair whose top and bottom ends are positions
 * given as percentages of the view width. Unequal ends give an elbow: down to the vertical middle,
 * across, then down to the bottom edge; equal ends give a single vertical line. Animated pairs are
 * drawn dashed, and a shared timer redraws the view every 100 ms so the dashes appear to move.
 * Adding an animated pair starts that timer, and removeAll clears the pairs and stops it.
 */
package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ElementConnector extends View {

    private static final String TAG = "ElementConnector";
    /**
     * Passing true cancels any running timer and starts a new one that requests a redraw every 100
     * ms, after a first 100 ms delay; passing false cancels and drops it.
     */
    public void enableAnimation(boolean how) {
        if (how) {
            // One timer at a time, so removeAll stops every animation.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer task runs on the timer's own thread, so the redraw request is
                    // posted to the main looper, where the view is drawn.
                    new Handler(
                            Looper.getMainLooper()
                    ).post(new Runnable() {
                        public void run()
                        {
                            invalidate();
                        }
                    });
                }
            }, 100, 100);
        } else {
            if (timer!=null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private Timer timer;

    /**
     * Holds one connector's end positions as percentages of the width, whether it is drawn dashed
     * and moving, and whether it is drawn thicker.
     */
    private class Pair {
        public int topX;
        public int bottomX;
        public boolean animated;
        public boolean active = false;

        public Pair(int topX, int bottomX) {
            this.topX=topX; this.bottomX=bottomX;
            this.animated=false;
        }

        public Pair(int topX, int bottomX, boolean animated) {
            this.topX=topX; this.bottomX=bottomX;
            this.animated=animated;
        }

        public Pair(int topX, int bottomX, boolean animated, boolean active) {
            this.topX=topX; this.bottomX=bottomX;
            this.animated=animated;
            this.active=active;
        }
    }

    ArrayList<Pair> pairs = new ArrayList<Pair>();

    public void removeAll() {
        pairs.clear();
        enableAnimation(false);
    }

    public void addPair(int topX, int bottomX) {
        pairs.add(new Pair(topX, bottomX));
    }

    public void addPair(int topX, int bottomX, boolean animated) {
        pairs.add(new Pair(topX, bottomX, animated));
        // Only animated pairs touch the timer; adding a plain pair neither starts nor stops it.
        if (animated) enableAnimation(true);
    }

    public void addPair(int topX, int bottomX, boolean animated, boolean active) {
        pairs.add(new Pair(topX, bottomX, animated, active));
        if (animated) enableAnimation(true);
    }

    private Path path = new Path();
    private boolean phase;

    /**
     * Both patterns are 10 pixels on and 10 off, but the second is offset by 15 pixels, so
     * switching between them shifts the dashes on each redraw.
     */
    private PathEffect pe1 = new DashPathEffect(new float[]{10,10}, 0);
    private PathEffect pe2 = new DashPathEffect(new float[]{10,10}, 15f);

    public ElementConnector(Context context) {
        super(context, null);
        paint.setColor(Color.BLACK);
    }

    public ElementConnector(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
    }

    private Paint paint = new Paint();

    @Override
    public void onDraw(Canvas canvas) {
        // Alternate between the two dash phases to animate the dashed lines
        phase=!phase;

        // The horizontal segment of every elbow runs at this height.
        final float cy = canvas.getHeight()/2.0f;
        float xl, xr;

        for (Pair p:pairs) {
            // positions are given as percentages of the width
            xl = (float) canvas.getWidth()*p.topX/100.0f;
            // For example, with a width of 400, topX 25 gives xl 100 and bottomX 75 gives xr 300.
            xr = (float) canvas.getWidth()*p.bottomX/100.0f;
            // Active pairs are drawn 10 pixels wide, all others 5.
            paint.setStrokeWidth(p.active ? 10:5);
            if (!p.animated) {
                paint.setPathEffect(null);
                if (p.topX!=p.bottomX) {
                    canvas.drawLine(xl, 0, xl, cy, paint);
                    canvas.drawLine(xl, cy, xr, cy, paint);
                    canvas.drawLine(xr, cy, xr, canvas.getHeight(), paint);
                } else {
                    canvas.drawLine(xl, 0, xr, canvas.getHeight(), paint);
                }
            } else {
                path.reset();
                if (p.topX!=p.bottomX) {
                    path.moveTo(xl, 0);
                    path.lineTo(xl, cy);
                    path.lineTo(xr, cy);
                    path.lineTo(xr, canvas.getHeight());
                } else {
                    path.moveTo(xl, 0);
                    path.lineTo(xr, canvas.getHeight());
                }

                // The phase flag flips once per draw, so with the timer running each animated pair
                // switches dash offset every 100 ms.
                paint.setPathEffect(phase ? pe1:pe2);
                canvas.drawPath(path, paint);
            }
        }
    }
}
