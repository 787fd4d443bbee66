/*
 * Checks GPUImageLookupFilter against an identity lookup table built in code, so each output
 * channel can be predicted from its input. The table goes to the filter, the filter to a GPUImage,
 * and a 3x1 bitmap is run through getBitmapWithFilterApplied; the result must match the expected
 * pixels and the source must be unchanged.
 */
package com.caldevo.color.effects.photo.editor.gpuImage;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPUImageLookupFilterTest {

    /** 8x8 tiles of 64x64: a cell's colour is (x in tile, y in tile, tile number), each times 4. */
    private static Bitmap identityTable() {
        int[] px = new int[512 * 512];
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                px[y * 512 + x] = Color.rgb(x % 64 * 4, y % 64 * 4, (y / 64 * 8 + x / 64) * 4);
            }
        }
        return Bitmap.createBitmap(px, 512, 512, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void redPicksColumnGreenRowBlueBlendsTilesAndAlphaIsKept() {
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        Bitmap table = identityTable();
        filter.setBitmap(table);
        // Recycling the table right after setBitmap means the test passes only if filtering does
        // not read that Bitmap later.
        table.recycle();
        GPUImage image = new GPUImage(RuntimeEnvironment.getApplication());
        image.setFilter(filter);

        int[] in = {
                Color.argb(0x80, 255, 0, 85),  // blue 85 is exactly tile 21
                Color.argb(0xff, 0, 255, 255), // tile 63, last row of the cell
                Color.argb(0xff, 0, 0, 5),     // 5/255*63 = 1.235: tiles 1 (4) and 2 (8) mixed 0.235
        };
        // 255 picks column or row 63, so 63*4 = 252; tile 21 gives 84; the mix gives 4*0.765 +
        // 8*0.235 = 4.94, which rounds to 5.
        int[] expected = {
                Color.argb(0x80, 252, 0, 84),
                Color.argb(0xff, 0, 252, 252),
                Color.argb(0xff, 0, 0, 5),
        };
        Bitmap source = Bitmap.createBitmap(in, 3, 1, Bitmap.Config.ARGB_8888);

        Bitmap result = image.getBitmapWithFilterApplied(source);

        int[] out = new int[3];
        result.getPixels(out, 0, 3, 0, 0, 3, 1);
        assertArrayEquals(expected, out);
        source.getPixels(out, 0, 3, 0, 0, 3, 1);
        assertArrayEquals(in, out);
    }
}
