/*
 * Draws a single-series line chart on a Canvas: a white y-axis with an arrowhead and tick marks,
 * an x-axis, three text labels, and a green polyline through the data points. The constructor
 * multiplies axis sizes and steps by the scale factor, and derives the value per tick and the tick
 * count. setPoint places the origin, and setData supplies the list that onDraw reads on every
 * pass. Neither setter requests a redraw, so callers invalidate the view themselves after changing
 * the data or the origin.
 */
package com.brilerel.metric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.util.List;

public class ChartView extends View {
    private int originX = 60;
    private int originY = 860;
    private float stepX = 8; // x轴刻度
    private float stepY = 40; // y轴刻度
    private float axisWidth = 380;
    private float axisHeight = 240;
    private float valueScale = 0; // y轴单位值
    private int maxSize = 0; // y坐标轴上点数量
    private List<Float> data; // 坐标点数据
    /**
     * Kept so that setPoint can scale the origin the same way the constructor scaled the axis
     * sizes.
     */
    private float scale = 1;
    private String placeholder = "none";
    private final String tag = "ChartView";

    /**
     * Index 0 is drawn at the bottom, index 1 (yValue) at the top tick, and index 2 (content) to
     * the right of the top tick.
     */
    private String[] labels;

    public ChartView(Context context, float axisWidth, float axisHeight,
                     float stepX, float stepY, float yValue, float scale, String content) {
        super(context);
        this.scale = scale;
        this.axisWidth = axisWidth * scale;
        this.axisHeight = axisHeight * scale;
        this.stepX = stepX * scale;
        this.stepY = stepY * scale;
        placeholder = "none";

        labels = new String[3];

        // Uses the unscaled parameters, which shadow the fields, and truncates the tick count to
        // int. For example, yValue 100, axisHeight 240 and stepY 40 give 6 ticks, so each tick is
        // worth about 16.67.
        valueScale = yValue / (int) (axisHeight / stepY);

        labels[0] = "" + 0;
        labels[1] = "" + yValue;
        labels[2] = content;

        // Both fields carry the same scale, so this matches the unscaled tick count apart from
        // float rounding; 240/40 gives 6.
        maxSize = (int) (this.axisHeight / this.stepY);
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
        textPaint.setStrokeWidth(2);

        canvas.drawLine(originX, originY - this.axisHeight, originX, originY,
                paint);// y轴
        canvas.drawLine(originX, originY - this.axisHeight, originX - 3, originY - this.axisHeight + 6,
                paint);// y轴左箭头
        canvas.drawLine(originX, originY - this.axisHeight, originX + 3, originY - this.axisHeight + 6,
                paint);// y轴右箭头

        // The strict less-than leaves out a tick at the very top. With 240/40 it draws six ticks,
        // at 0 through 200.
        for (int i = 0; i * stepY < axisHeight; i++) {
            canvas.drawLine(originX, originY - i * stepY, originX + 5, originY
                    - i * stepY, paint);// y轴刻度
        }

        canvas.drawText(labels[0], originX - 20, originY, textPaint);
        // maxSize*stepY is the highest whole tick, which is 240 in the example, so yValue labels
        // the value that one polyline unit reaches there.
        canvas.drawText(labels[1], originX - 20, originY - (this.maxSize) * stepY, textPaint);
        canvas.drawText(labels[2], originX + 100, originY - (this.maxSize) * stepY, textPaint);

        canvas.drawLine(originX, originY, originX + axisWidth, originY, paint);// x轴

        if (data != null) {
            paint.setColor(Color.GREEN);
            // A segment needs two points, so a list with a single value draws nothing and only
            // logs.
            if (data.size() > 1) {
                for (int i = 1; i < data.size(); i++) {
                    // Point i sits at i*stepX across and value/valueScale ticks up. A value equal
                    // to yValue reaches the top tick, and points are not clipped to axisWidth.
                    canvas.drawLine(originX + (i - 1) * stepX, originY
                                    - data.get(i - 1) / valueScale * stepY, originX
                                    + i * stepX, originY - data.get(i) / valueScale * stepY,
                            paint);
                }
            } else {
                Log.i(tag, "y kedu  null");
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setData(List<Float> data) {
        this.data = data;
    }

    public void setPoint(int x, int y) {
        // The 30 px x offset is added after scaling. y is the baseline of the x-axis, because
        // canvas y grows downward.
        this.originX = (int) (x * scale) + 30;
        this.originY = (int) (y * scale);
    }
}
