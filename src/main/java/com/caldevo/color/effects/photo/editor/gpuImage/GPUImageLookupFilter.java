package com.caldevo.color.effects.photo.editor.gpuImage;

import android.graphics.Bitmap;

/**
 * Colour lookup filter computed in Java. The table is the usual 8x8 grid of 64x64 tiles (512x512
 * for the stock images), but any size works because positions are taken relative to the table.
 */
public class GPUImageLookupFilter {

    /**
     * Row-major, with tableWidth pixels per row. It is null until setBitmap, which must come
     * before apply.
     */
    private int[] table;
    private int tableWidth, tableHeight;

    /**
     * Sets the lookup table. Its pixels are copied, so the bitmap may be recycled afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        tableWidth = bitmap.getWidth();
        tableHeight = bitmap.getHeight();
        table = new int[tableWidth * tableHeight];
        bitmap.getPixels(table, 0, tableWidth, 0, 0, tableWidth, tableHeight);
    }

    /**
     * Replaces every ARGB pixel with its looked-up colour.
     */
    void apply(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = lookup(pixels[i], table, tableWidth, tableHeight);
        }
    }

    /**
     * Blue * 63 picks two neighbouring tiles (floor and ceil), which are blended by its fraction.
     * Inside a tile red gives x and green gives y. The source alpha is kept.
     */
    static int lookup(int color, int[] table, int width, int height) {
        float r = ((color >> 16) & 0xff) / 255f;
        float g = ((color >> 8) & 0xff) / 255f;
        // Example: blue 128 gives 31.62, so tiles 31 and 32 are used with mix 0.62.
        float blue = (color & 0xff) / 255f * 63f;

        int tile1 = (int) Math.floor(blue);
        // At blue 0 or 255 both tiles are the same and mix is 0.
        int tile2 = (int) Math.ceil(blue);
        float mix = blue - tile1;

        int c1 = sampleTile(tile1, r, g, table, width, height);
        int c2 = sampleTile(tile2, r, g, table, width, height);

        // The table's alpha is dropped; only its colour channels are blended.
        return (color & 0xff000000)
                | blend(c1, c2, 16, mix) << 16
                | blend(c1, c2, 8, mix) << 8
                | blend(c1, c2, 0, mix);
    }

    // Tile row is tile / 8 and column tile % 8. The nearest table pixel is used.
    private static int sampleTile(int tile, float r, float g, int[] table, int width, int height) {
        // The half-512th inset keeps the sample inside the tile: in tile 9, red 0 gives x of about
        // 0.126, pixel 64 of 512, and red 1 gives pixel 127. The clamps keep other table sizes in
        // range.
        float x = (tile % 8) * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * r;
        float y = (tile / 8) * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * g;
        int px = Math.min(Math.max((int) (x * width), 0), width - 1);
        int py = Math.min(Math.max((int) (y * height), 0), height - 1);
        return table[py * width + px];
    }

    private static int blend(int c1, int c2, int shift, float mix) {
        int a = (c1 >> shift) & 0xff;
        int b = (c2 >> shift) & 0xff;
        // Rounded, so mix 0 gives c1's channel exactly.
        return Math.round(a + (b - a) * mix);
    }
}
