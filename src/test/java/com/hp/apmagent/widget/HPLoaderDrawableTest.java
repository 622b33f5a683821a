package com.hp.apmagent.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.hp.apmagent.R;
import com.hp.apmagent.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The loader that TestActivity shows: an arc that turns, grows and shrinks, then changes colour.
 */
@RunWith(RobolectricTestRunner.class)
public class HPLoaderDrawableTest {

    /** Keeps the last arc drawn */
    private static class ArcCanvas extends Canvas {
        float mStart;
        float mSweep;
        int mColor;
        float mStrokeWidth;

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter,
                            Paint paint) {
            mStart = startAngle;
            mSweep = sweepAngle;
            mColor = paint.getColor();
            mStrokeWidth = paint.getStrokeWidth();
        }
    }

    private static void frameAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loaderInTestActivityTurnsSweepsAndStops() {
        // One animation frame each time the test moves the clock on
        ShadowChoreographer.setPaused(true);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        Resources res = activity.getResources();
        HPLoader loader = (HPLoader) activity.findViewById(R.id.loader);
        final HPLoaderDrawable drawable = (HPLoaderDrawable) loader.getIndeterminateDrawable();
        assertTrue(drawable.isRunning());

        ArcCanvas canvas = new ArcCanvas();
        drawable.draw(canvas);
        assertEquals(res.getColor(R.color.hp_blue), canvas.mColor);
        assertEquals(25f, canvas.mStrokeWidth, 0f);
        assertEquals(5f, canvas.mSweep, 1f);

        // The first frame starts the clock of the animations. Halfway through the first growth
        // (750 ms at sweep speed 0.8) the arc is longer, and it has turned.
        frameAfter(16);
        frameAfter(375);
        drawable.draw(canvas);
        assertTrue(canvas.mSweep > 100f && canvas.mSweep < 300f);
        assertNotEquals(0f, canvas.mStart, 1f);

        // After one growth and one shrink the arc takes the next colour
        frameAfter(1225);
        drawable.draw(canvas);
        assertEquals(res.getColor(R.color.hpP_default_midColor), canvas.mColor);

        final HPLoaderDrawable[] ended = new HPLoaderDrawable[1];
        loader.progressiveStop(new HPLoaderDrawable.OnEndListener() {
            @Override
            public void onEnd(HPLoaderDrawable d) {
                ended[0] = d;
            }
        });
        assertTrue(drawable.isRunning());
        frameAfter(16);
        frameAfter(250);
        assertSame(drawable, ended[0]);
        assertFalse(drawable.isRunning());
    }
}
