/*
 * Draws a small palette of colored circles around a given center point and maps a touch back to
 * the circle it hit. setSize and setRadius fix the geometry. Each call to draw recomputes the
 * stored circle centers, and clickPanel reads those centers, so draw must run before any hit test.
 */
package com.zenrivo.watermark.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class ColorPanel {

    public Integer[] colors;
    public float radius;
    public float size;
    public float cornerOffset;
    public float[] centers;
    public int currentIndex;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int clickPanel(float x, float y) {
        // Each circle is tested as a square box of side 2*radius. Earlier slots win where boxes
        // overlap, and a miss keeps the previous index.
        if (x >= centers[0] - radius && x <= centers[0] + radius && y >= centers[1] - radius
                && y <= centers[1] + radius) {
            currentIndex = 0;
        } else if (x >= centers[2] - radius && x <= centers[2] + radius
                && y >= centers[3] - radius && y <= centers[3] + radius) {
            currentIndex = 1;
        } else if (x >= centers[4] - radius && x <= centers[4] + radius
                && y >= centers[5] - radius && y <= centers[5] + radius) {
            currentIndex = 2;
        }
        return currentIndex;
    }

    public void draw(Canvas canvas, float[] center) {
        // With fewer than two colors, or a zero size, nothing is drawn and the stored centers stay
        // as they were.
        if (size == 0 || colors == null || colors.length <= 1) {
            return;
        }
        // The slots sit above, up-right at 45 degrees, and right of the center, each at distance
        // size. The loop reads one x,y pair per color.
        centers = new float[6];
        centers[0] = center[0];
        centers[1] = center[1] - size;
        centers[2] = center[0] + cornerOffset;
        centers[3] = center[1] - cornerOffset;
        centers[4] = center[0] + size;
        centers[5] = center[1];
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawCircle(centers[2 * i], centers[2 * i + 1], radius, paint);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setColors(List<Integer> colors) {
        this.colors = new Integer[colors.size()];
        colors.toArray(this.colors);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSize(float size) {
        this.size = size;
        // This is the x and y shift that puts the diagonal circle at distance size; for size 100
        // it is sqrt(5000), about 70.7.
        cornerOffset = (float) Math.sqrt(size * size / 2);
    }

}
