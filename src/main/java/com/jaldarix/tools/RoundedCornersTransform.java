/*
 * Gives Picasso a transformation that copies a bitmap into a new ARGB_8888 bitmap of the same
 * size. The copy is painted only inside a rounded rectangle inset by the margin, so the pixels
 * outside it stay transparent. The corner type decides whether all four corners or just the top
 * two end up rounded.
 */
package com.jaldarix.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of the bitmap (radius in px), inside a margin; TOP rounds the top corners
 * only. The source is recycled, as Picasso expects.
 */
public class RoundedCornersTransform implements Transformation {

    public enum CornerType {
        ALL, TOP
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransform(int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source at its own coordinates, so each drawn shape shows the
        // source pixels that lie at the same position.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // The inset applies on every side; for example a width of 200 with a margin of 10 gives a
        // rectangle running from x 10 to x 190.
        float right = width - margin;
        float bottom = height - margin;
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // Square the bottom corners again
        if (cornerType == CornerType.TOP) {
            // This rectangle starts one radius below the top edge of the shape and covers the two
            // lower rounded corners; with margin 10 and radius 16 it starts at y 26.
            canvas.drawRect(new RectF(margin, margin + radius, right, bottom), paint);
        }
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Every field appears in the key, so Picasso caches the results of different radius,
        // margin or corner settings separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ", type=" + cornerType + ")";
    }
}
