/*
 * Tests ChartView's drawing by handing onDraw a Canvas subclass that records lines by paint colour
 * and texts with their coordinates instead of drawing them. The first test checks axes, ticks,
 * labels and the green data line for three values; the second checks that no data or a single
 * value gives no data line.
 */
package com.brilerel.metric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

    /** Keeps what is drawn: lines by colour, and texts with their places. */
    private static class Recorder extends Canvas {
        /**
         * Every line not drawn in green, as startX, startY, stopX, stopY.
         */
        final List<List<Float>> white = new ArrayList<>();
        final List<List<Float>> green = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            (paint.getColor() == Color.GREEN ? green : white).add(Arrays.asList(startX, startY, stopX, stopY));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Kept as text@x,y so the whole list can be compared in one assertion.
            texts.add(text + "@" + x + "," + y);
        }
    }

    @Test
    public void drawsAxesTicksLabelsAndTheDataLine() {
        // By the expected points, values 0, 50 and 100 land at y 860, 740 and 620, a rise of 1.2
        // pixels per unit, and consecutive values sit 8 pixels apart in x.
        ChartView chart = new ChartView(RuntimeEnvironment.getApplication(), 380, 240, 8, 40, 100, 1, "CPU %");
        chart.setData(Arrays.asList(0f, 50f, 100f));
        Recorder canvas = new Recorder();
        chart.onDraw(canvas);
        // y axis with its two arrow strokes, ticks at 0..5 steps (none at the tip), x axis
        assertEquals(3 + 6 + 1, canvas.white.size());
        // Indices 3 to 8 are the six ticks; index 8 is the tick at step 5, a 5-pixel stroke right
        // of the axis at x 60, y 660.
        assertEquals(Arrays.asList(60f, 660f, 65f, 660f), canvas.white.get(3 + 5));
        // The last white line is the x axis along the baseline 860, from 60 to 440.
        assertEquals(Arrays.asList(60f, 860f, 440f, 860f), canvas.white.get(9));
        assertEquals(Arrays.asList("0@40.0,860.0", "100.0@40.0,620.0", "CPU %@160.0,620.0"), canvas.texts);
        // a value equal to yValue meets the top label
        assertEquals(2, canvas.green.size());
        assertArrayEquals(new Object[]{60f, 860f, 68f, 740f}, canvas.green.get(0).toArray());
        assertArrayEquals(new Object[]{68f, 740f, 76f, 620f}, canvas.green.get(1).toArray());
    }

    @Test
    public void aSinglePointOrNoDataDrawsNoLine() {
        // Both draws go to the same recorder, so the white count sums them: 10 lines each give 20,
        // while green stays empty.
        ChartView chart = new ChartView(RuntimeEnvironment.getApplication(), 380, 240, 8, 40, 100, 1, "FPS");
        Recorder canvas = new Recorder();
        chart.onDraw(canvas);
        chart.setData(Arrays.asList(42f));
        chart.onDraw(canvas);
        assertEquals(0, canvas.green.size());
        assertEquals(20, canvas.white.size());
    }
}
