/*
 * Loads the native gpuimage-library on class init and declares two native calls taking a byte
 * array, width, height and an int output array.
 */
package com.caldevo.color.effects.photo.editor.gpuImage;

public class GPUImageNativeLibrary {
	static {
		System.loadLibrary("gpuimage-library");
	}

	public native static void YUVtoARBG(byte[] yuv, int width, int height, int[] out);

	public native static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
}
