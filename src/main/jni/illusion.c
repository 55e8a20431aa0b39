/*
 * Native part of com.ralvovex.algorithm.Image: the filters and effects of the free build.
 * Frames come as NV21 (w*h luma, then V,U pairs at half resolution) and leave as opaque ARGB
 * ints. Bars run 0-100. Effect maps hold source index minus destination index, 0 = unchanged.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

enum { NONE, MONO, COLOR, TINT, CHICAGO, PENCIL, THERMAL, XRAY };
enum { STRETCH, MOSAIC, TUNNEL, PINCH };

static unsigned int seed = 1;

static int clamp8(int c)
{
	return c < 0 ? 0 : c > 255 ? 255 : c;
}

static jint argb(int r, int g, int b)
{
	return (jint)(0xFF000000u | clamp8(r) << 16 | clamp8(g) << 8 | clamp8(b));
}

/* Colour: a turns the hue (50 = none), b scales the saturation (50 = 1x). Tint: u = a, v = b.
   Chicago: a is the grain, b the brightness in thousandths. */
static void filter_yuv(jint *out, const unsigned char *yuv, int w, int h, int kind, int a, int b)
{
	static const int heat[5][3] = {{0, 0, 255}, {160, 0, 160}, {255, 0, 0}, {255, 255, 0}, {255, 255, 255}};
	double s = b / 50.0, t = (a - 50) * M_PI / 50;
	int cs = (int)(256 * s * cos(t)), sn = (int)(256 * s * sin(t));
	int i, j, k, n;

	for (j = 0; j < h; j++) {
		for (i = 0; i < w; i++) {
			const unsigned char *c = yuv + w * h + (j >> 1) * w + (i & ~1), *l = yuv + j * w;
			int y = l[i], v = c[0] - 128, u = c[1] - 128;

			switch (kind) {
			case COLOR:
				k = (u * cs - v * sn) / 256;
				v = (u * sn + v * cs) / 256;
				u = k;
				break;
			case TINT:
				u = a;
				v = b;
				break;
			case CHICAGO:
				seed = seed * 1103515245 + 12345;
				y = y * b / 1000 + (int)(seed >> 16) % (a + 1) - a / 2;
				u = v = 0;
				break;
			case PENCIL:
				n = l[i < w - 1 ? i + 1 : i] - l[i > 0 ? i - 1 : i];
				k = l[i + (j < h - 1 ? w : 0)] - l[i - (j > 0 ? w : 0)];
				y = 255 - 3 * (abs(n) + abs(k));
				/* fall through */
			case MONO:
				u = v = 0;
				break;
			case THERMAL:
				k = y >> 6;
				n = y & 63;
				out[j * w + i] = argb(heat[k][0] + (heat[k + 1][0] - heat[k][0]) * n / 63,
						heat[k][1] + (heat[k + 1][1] - heat[k][1]) * n / 63,
						heat[k][2] + (heat[k + 1][2] - heat[k][2]) * n / 63);
				continue;
			case XRAY:
				y = 255 - y;
				out[j * w + i] = argb(y * 3 / 4, y * 7 / 8, y);
				continue;
			}
			out[j * w + i] = argb(y + 359 * v / 256, y - (88 * u + 183 * v) / 256, y + 454 * u / 256);
		}
	}
}

/* Builds an offset map; a source outside the frame leaves offset 0. */
static void effect_map(jint *custom, int w, int h, int kind, int orientation, int type, int m, int alpha)
{
	int i, j, x, y, k, cx = w / 2, cy = h / 2, min = w < h ? w : h, t = min / 6 > 0 ? min / 6 : 1;
	/* thin and fat work across the picture as it is seen, tall and short along it */
	int across = (type < 3) == (orientation == 2);
	double e = type == 1 || type == 4 ? 100 / (100.0 + alpha) : 1 + alpha / 100.0;
	double r = (kind == PINCH ? m : alpha) * min / 100.0;

	for (j = 0; j < h; j++) {
		for (i = 0; i < w; i++) {
			double dx = i - cx, dy = j - cy, d = sqrt(dx * dx + dy * dy), sx = i, sy = j;

			switch (kind) {
			case STRETCH:
				if (across)
					sx = cx + cx * copysign(pow(fabs(dx / cx), e), dx);
				else
					sy = cy + cy * copysign(pow(fabs(dy / cy), e), dy);
				break;
			case MOSAIC:
				k = i / t * 7 + j / t * 11;
				sx += (k % 3 - 1) * t / 2;
				sy += (k / 3 % 3 - 1) * t / 2;
				break;
			case TUNNEL:
				if (d > r) {
					sx = cx + dx * r / d;
					sy = cy + dy * r / d;
				}
				break;
			case PINCH:
				if (d > 0 && d < r) {
					d = r * pow(d / r, 50 / (50.0 + alpha)) / d;
					sx = cx + dx * d;
					sy = cy + dy * d;
				}
				break;
			}
			x = (int)floor(sx + 0.5);
			y = (int)floor(sy + 0.5);
			custom[j * w + i] = x >= 0 && x < w && y >= 0 && y < h ? y * w + x - (j * w + i) : 0;
		}
	}
}

/* One pass of the box blur along lines of len pixels step apart; lines lstep apart. */
static void blur_pass(const jint *s, jint *d, int len, int lines, int step, int lstep, int r)
{
	int l, i, k;

	for (l = 0; l < lines; l++, s += lstep, d += lstep) {
		for (i = 0; i < len; i++) {
			int cr = 0, cg = 0, cb = 0, lo = i > r ? i - r : 0, hi = i + r < len ? i + r : len - 1;

			for (k = lo; k <= hi; k++) {
				cr += s[k * step] >> 16 & 255;
				cg += s[k * step] >> 8 & 255;
				cb += s[k * step] & 255;
			}
			k = hi - lo + 1;
			d[i * step] = argb(cr / k, cg / k, cb / k);
		}
	}
}

static void boxblur(jint *rgba, jint *temp, int w, int h, int radius)
{
	blur_pass(rgba, temp, w, h, 1, w, radius);
	blur_pass(temp, rgba, h, w, w, 1, radius);
}

static int fits(JNIEnv *env, jarray a, jint w, jint h, jsize n)
{
	return w > 0 && h > 0 && (*env)->GetArrayLength(env, a) >= n;
}

static void filter(JNIEnv *env, jintArray rgba, jbyteArray yuv, jint w, jint h, int kind, int a, int b)
{
	jint *out;
	unsigned char *in;

	if (!fits(env, rgba, w, h, w * h) || !fits(env, yuv, w, h, w * h + ((h - 1) >> 1) * w + ((w - 1) | 1) + 1))
		return;
	out = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
	in = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	filter_yuv(out, in, w, h, kind, a, b);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, rgba, out, 0);
}

static void map(JNIEnv *env, jintArray custom, jint w, jint h, int kind, int orientation, int type, int m, int alpha)
{
	jint *c;

	if (!fits(env, custom, w, h, w * h))
		return;
	c = (*env)->GetPrimitiveArrayCritical(env, custom, NULL);
	effect_map(c, w, h, kind, orientation, type, m, alpha);
	(*env)->ReleasePrimitiveArrayCritical(env, custom, c, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterNoneYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h)
{
	filter(env, rgba, yuv, w, h, NONE, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterMonoYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h)
{
	filter(env, rgba, yuv, w, h, MONO, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterColorUVYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h, jint opacity, jint brcontrast, jboolean flag)
{
	filter(env, rgba, yuv, w, h, flag ? COLOR : TINT, opacity, brcontrast);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterChicagoYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h, jint noise, jint bAdd)
{
	filter(env, rgba, yuv, w, h, CHICAGO, noise, bAdd);
}

/* Only mode 1, pencil, is reached. */
JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterPencilYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h, jint mode)
{
	filter(env, rgba, yuv, w, h, PENCIL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterThermalYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h)
{
	filter(env, rgba, yuv, w, h, THERMAL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFilterXrayYUV(JNIEnv *env, jclass cls, jintArray rgba, jbyteArray yuv, jint w, jint h)
{
	filter(env, rgba, yuv, w, h, XRAY, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectBoxblurRGB(JNIEnv *env, jclass cls, jintArray rgba, jintArray temp, jint w, jint h, jint radius)
{
	jint *p, *t;

	if (!fits(env, rgba, w, h, w * h) || !fits(env, temp, w, h, w * h))
		return;
	p = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
	t = (*env)->GetPrimitiveArrayCritical(env, temp, NULL);
	boxblur(p, t, w, h, radius / 10);
	(*env)->ReleasePrimitiveArrayCritical(env, temp, t, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, rgba, p, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectCustomYUV(JNIEnv *env, jclass cls, jintArray rgba, jintArray custom, jintArray temp, jint w, jint h)
{
	jint *p, *c, *t;
	int i, n = w * h;

	if (!fits(env, rgba, w, h, n) || !fits(env, custom, w, h, n) || !fits(env, temp, w, h, n))
		return;
	p = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
	c = (*env)->GetPrimitiveArrayCritical(env, custom, NULL);
	t = (*env)->GetPrimitiveArrayCritical(env, temp, NULL);
	for (i = 0; i < n; i++)
		p[i] = i + c[i] >= 0 && i + c[i] < n ? t[i + c[i]] : t[i];
	(*env)->ReleasePrimitiveArrayCritical(env, temp, t, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, custom, c, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, rgba, p, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectFirstStretchRGB(JNIEnv *env, jclass cls, jintArray custom, jint w, jint h, jint orientation, jint type, jint alpha)
{
	map(env, custom, w, h, STRETCH, orientation, type, 0, alpha);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectFirstMosaicRGB(JNIEnv *env, jclass cls, jintArray custom, jint w, jint h)
{
	map(env, custom, w, h, MOSAIC, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectFirstTunnelRGB(JNIEnv *env, jclass cls, jintArray custom, jint w, jint h, jint alpha)
{
	map(env, custom, w, h, TUNNEL, 0, 0, 0, alpha);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKEffectFirstPinchRGB(JNIEnv *env, jclass cls, jintArray custom, jint w, jint h, jint m, jint alpha)
{
	map(env, custom, w, h, PINCH, 0, 0, m, alpha);
}

JNIEXPORT void JNICALL Java_com_ralvovex_algorithm_Image_NDKFrontCameraMirrorRGB(JNIEnv *env, jclass cls, jintArray rgba, jint w, jint h)
{
	jint *p, *a, *b, c;
	int j;

	if (!fits(env, rgba, w, h, w * h))
		return;
	p = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
	for (j = 0; j < h; j++)
		for (a = p + j * w, b = a + w - 1; a < b; a++, b--) {
			c = *a;
			*a = *b;
			*b = c;
		}
	(*env)->ReleasePrimitiveArrayCritical(env, rgba, p, 0);
}
