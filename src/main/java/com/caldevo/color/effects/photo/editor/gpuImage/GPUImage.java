package com.caldevo.color.effects.photo.editor.gpuImage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Applies a filter to a bitmap. There is no GPU rendering here: the filter works on the pixels
 * of a copy, so the bitmap passed in is never changed.
 */
public class GPUImage {

    private GPUImageLookupFilter filter;

    /**
     * The context is not needed without a GPU; it is taken to match the callers.
     */
    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageLookupFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a new ARGB_8888 bitmap with the filter applied, or a plain copy when no filter is
     * set.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // The copy is mutable and ARGB_8888 whatever the source's config, because setPixels needs
        // a mutable bitmap.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (filter != null) {
            int width = result.getWidth();
            int height = result.getHeight();
            // Holds width × height ints, 4 bytes per pixel on top of the copy.
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            filter.apply(pixels);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return result;
    }
}
