/*
 * Draws a grid of Word entries as text. Each entry's title appears in white, with its content
 * beside it coloured by level: 0 green, 1 yellow, 2 orange, 3 red. Entries fill columns six rows
 * deep, with columns columnWidth apart. Columns past itemsPerColumn*columnWidth wrap back to the
 * left and drop by rowOffset. The view only reads the words, so callers update each Word and
 * invalidate the view.
 */
package com.brilerel.metric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public class WordView extends View {

    List<Word> words;// 多个信息

    float columnWidth = 0;

    float rowOffset = 0;

    private int originX = 60;
    private int originY = 860;
    private int chartViewSize = 0;
    private int itemsPerColumn = 6;// 换行前的列数
    private float scale = 1;

    public WordView(Context context) {
        super(context);
    }

    public WordView(Context context, float columnWidth, float rowOffset,
                    List<Word> words, int originX, int originY, float scale, int chartViewSize, int itemsPerColumn) {
        super(context);
        // Widths, offsets and origin are scaled here, but the 50 px row pitch and the 130 px value
        // gap in onDraw are not.
        this.columnWidth = columnWidth * scale;
        this.rowOffset = rowOffset * scale;
        this.words = words;
        this.originX = (int) (originX * scale);
        this.originY = (int) (originY * scale);
        this.chartViewSize = chartViewSize;
        this.itemsPerColumn = itemsPerColumn;
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(30);
        paint.setStrokeWidth(2);

        Paint valuePaint = new Paint();
        int newlevel = 0;

        String word = "";
        for (int i = 0; i < words.size(); i++) {
            // 每6个分为一列
            int x = (int) (originX + columnWidth * (i / 6));
            int y = originY + 50 + (i % 6) * 50;

            newlevel = words.get(i).getLevel();

            valuePaint.setColor(Color.BLUE);
            valuePaint.setTextSize(30);
            valuePaint.setStrokeWidth(2);
            if (newlevel == 1) {
                valuePaint.setColor(Color.YELLOW);// 黄色
            } else if (newlevel == 2) {
                valuePaint.setColor(Color.rgb(255, 165, 0));// 橙色
            } else if (newlevel == 3) {
                valuePaint.setColor(Color.RED);//红色
            } else {
                valuePaint.setColor(Color.GREEN);
            }

            word = words.get(i).getTitle();
            // The threshold compares the absolute x, origin included. With originX 60, columnWidth
            // 200 and itemsPerColumn 3, entry 18 lands at x=660, at or past 600, so it is drawn at
            // 60 and rowOffset lower.
            canvas.drawText(word, x>=itemsPerColumn * columnWidth?x-itemsPerColumn * columnWidth:x, x >= columnWidth * itemsPerColumn? y+rowOffset : y, paint);

            word = words.get(i).getContent();
            // The value sits 130 px right of its title, and the wrap test matches the title's so
            // the pair stays together.
            canvas.drawText(word, x>=itemsPerColumn * columnWidth?x-itemsPerColumn * columnWidth + 130 : x+130,  x >= columnWidth * itemsPerColumn?y+rowOffset : y,  valuePaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setChartViewSize(int chartViewSize) {
        this.chartViewSize = chartViewSize;
    }

    public void setPoint(int x, int y) {
        // Unlike the constructor, this adds 30 px to x after scaling, matching ChartView.setPoint.
        this.originX = (int) (x * scale) + 30;
        this.originY = (int) (y * scale);
    }


}
