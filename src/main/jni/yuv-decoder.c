/*
 * yuv-decoder.c: JNI code behind GPUImageNativeLibrary.
 * Converts an NV21 camera frame (Y plane, then interleaved V/U at half
 * resolution) to one int per pixel with BT.601 video-range integer maths.
 * YUVtoARBG writes 0xAARRGGBB, YUVtoRBGA writes 0xAABBGGRR (red in low byte).
 */
#include <jni.h>

static int clamp255(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static void nv21_to_rgb(JNIEnv *env, jbyteArray yuv, jint width, jint height,
			jintArray out, int red_low)
{
	if (yuv == NULL || out == NULL || width <= 0 || height <= 0)
		return;
	jsize frame = width * height;
	if ((*env)->GetArrayLength(env, yuv) < frame + 2 * ((width + 1) / 2) * ((height + 1) / 2)
	    || (*env)->GetArrayLength(env, out) < frame)
		return;

	unsigned char *src = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	if (src == NULL)
		return;
	jint *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (dst == NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
		return;
	}

	const unsigned char *vu = src + frame;
	int cw = 2 * ((width + 1) / 2); /* bytes per chroma row */
	for (int j = 0; j < height; j++) {
		const unsigned char *row = vu + (j >> 1) * cw;
		for (int i = 0; i < width; i++) {
			int c = src[j * width + i] - 16;
			int e = row[(i & ~1)] - 128;     /* V */
			int d = row[(i & ~1) + 1] - 128; /* U */
			int r = clamp255((298 * c + 409 * e + 128) >> 8);
			int g = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
			int b = clamp255((298 * c + 516 * d + 128) >> 8);
			unsigned int px = red_low
				? 0xff000000u | (b << 16) | (g << 8) | r
				: 0xff000000u | (r << 16) | (g << 8) | b;
			dst[j * width + i] = (jint)px;
		}
	}

	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_com_caldevo_color_effects_photo_editor_gpuImage_GPUImageNativeLibrary_YUVtoARBG(
	JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height, jintArray out)
{
	(void)cls;
	nv21_to_rgb(env, yuv, width, height, out, 0);
}

JNIEXPORT void JNICALL
Java_com_caldevo_color_effects_photo_editor_gpuImage_GPUImageNativeLibrary_YUVtoRBGA(
	JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height, jintArray out)
{
	(void)cls;
	nv21_to_rgb(env, yuv, width, height, out, 1);
}
