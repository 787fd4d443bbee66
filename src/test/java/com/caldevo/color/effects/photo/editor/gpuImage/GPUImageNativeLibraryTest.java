package com.caldevo.color.effects.photo.editor.gpuImage;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A Robolectric test so that the native library binds to the same class loader as in the other tests.
@RunWith(RobolectricTestRunner.class)
public class GPUImageNativeLibraryTest {
    /**
     * RED_RGBA is the same colour (R 255, G 1, B 0) as RED_ARGB, with R in the low byte and alpha
     * still in the high byte. Grey is 130 in every channel, so it reads the same either way.
     */
    private static final int GREY_ARGB = 0xff828282, RED_ARGB = 0xffff0100, RED_RGBA = 0xff0001ff;

    // NV21 frame of 2x2 blocks side by side: {Y, V, U} per block, Y plane then one V,U pair per block.
    private static byte[] nv21(int[]... blocks) {
        int w = 2 * blocks.length;
        // The frame is w*2 luma bytes plus one row of w interleaved V,U bytes. For example, 2
        // blocks give w=4 and 8+4 = 12 bytes.
        byte[] f = new byte[w * 2 + w];
        for (int b = 0; b < blocks.length; b++) {
            // Luma for block b sits at columns 2b and 2b+1 in both rows.
            f[2 * b] = f[2 * b + 1] = f[w + 2 * b] = f[w + 2 * b + 1] = (byte) blocks[b][0];
            f[2 * w + 2 * b] = (byte) blocks[b][1];
            f[2 * w + 2 * b + 1] = (byte) blocks[b][2];
        }
        return f;
    }

    private static final int[] GREY = {128, 128, 128}, RED = {82, 240, 90};

    @Test
    public void greyAndRedConvertToArgbAndRgba() {
        int[] argb = new int[8], rgba = new int[8];
        GPUImageNativeLibrary.YUVtoARBG(nv21(GREY, RED), 4, 2, argb);
        GPUImageNativeLibrary.YUVtoRBGA(nv21(GREY, RED), 4, 2, rgba);
        int g = GREY_ARGB;
        assertArrayEquals(new int[]{g, g, RED_ARGB, RED_ARGB, g, g, RED_ARGB, RED_ARGB}, argb);
        assertArrayEquals(new int[]{g, g, RED_RGBA, RED_RGBA, g, g, RED_RGBA, RED_RGBA}, rgba);
    }

    @Test
    public void lowerRowPairTakesTheNextChromaRow() {
        // Width 2, height 4. Rows 0–1 have Y 82 and take chroma pair (240, 90), giving red. Rows
        // 2–3 have Y 128 and take (128, 128), giving grey.
        byte[] frame = {82, 82, 82, 82, (byte) 128, (byte) 128, (byte) 128, (byte) 128,
                (byte) 240, 90, (byte) 128, (byte) 128};
        int[] argb = new int[4 * 2];
        GPUImageNativeLibrary.YUVtoARBG(frame, 2, 4, argb);
        int r = RED_ARGB, g = GREY_ARGB;
        assertArrayEquals(new int[]{r, r, r, r, g, g, g, g}, argb);
    }

    @Test
    public void frameTooShortForItsSizeLeavesTheOutputAlone() {
        int[] argb = new int[16];
        // A 4x4 frame needs 16+8 = 24 bytes but gets 12, so the output must stay all zero.
        GPUImageNativeLibrary.YUVtoARBG(nv21(GREY, RED), 4, 4, argb);
        assertArrayEquals(new int[16], argb);
    }
}
