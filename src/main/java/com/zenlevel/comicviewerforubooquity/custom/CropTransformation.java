/*
 * A Glide bitmap transformation that always outputs a bitmap of the fixed width and height given
 * to the constructor. The source is scaled by the larger of the two axis ratios so it covers the
 * whole target. It is centred horizontally, and the alignment places it vertically, with any
 * overflow clipped by the canvas.
 */
package com.zenlevel.comicviewerforubooquity.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Scales a cover to fill width x height and crops what is left over, keeping the top, centre or
 * bottom of the image.
 */
public class CropTransformation extends BitmapTransformation {

    public enum Alignment {
        TOP, CENTER, BOTTOM
    }

    private int width;
    private int height;
    private Alignment alignment;

    public CropTransformation(Context context, int width, int height, Alignment alignment) {
        super(context);
        this.width = width;
        this.height = height;
        this.alignment = alignment;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A source whose config is null falls back to ARGB_8888, so the pooled or new bitmap
        // always gets a usable config.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        // Glide's outWidth and outHeight are ignored; a pooled bitmap of the fixed size is reused
        // when one is free.
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        TransformationUtils.setAlpha(toTransform, result);

        // Example: a 400x1000 source cropped to 200x300 gives ratios 0.5 and 0.3, so scale 0.5
        // makes it 200x500 and left is 0; top is 0 for TOP, -200 for BOTTOM and -100 for CENTER.
        float scale = Math.max((float) width / toTransform.getWidth(), (float) height / toTransform.getHeight());
        float scaledWidth = scale * toTransform.getWidth();
        float scaledHeight = scale * toTransform.getHeight();
        float left = (width - scaledWidth) / 2;
        float top;
        if (alignment == Alignment.TOP) top = 0;
        else if (alignment == Alignment.BOTTOM) top = height - scaledHeight;
        else top = (height - scaledHeight) / 2;

        RectF target = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        // The null source rectangle draws the whole bitmap scaled into the target; parts outside
        // the result are clipped.
        new Canvas(result).drawBitmap(toTransform, null, target, new Paint(TransformationUtils.PAINT_FLAGS));
        return result;
    }

    @Override
    public String getId() {
        // Every parameter is in the id, so Glide caches crops of different sizes or alignments
        // apart.
        return "CropTransformation(width=" + width + ", height=" + height + ", alignment=" + alignment + ")";
    }
}
