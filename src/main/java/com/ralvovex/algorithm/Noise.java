/*
 * Gives smooth, repeatable noise values from a coordinate, with no state beyond one table. The
 * static block shuffles 0..255 once with a fixed-seed Random. noise1 and noise2 split the input
 * into a whole lattice cell and a fraction, hash the cell's corners through perm to choose
 * gradients, and blend the corner values with the fade curve.
 */
package com.ralvovex.algorithm;

import java.util.Random;

/**
 * Perlin gradient noise in one and two dimensions: smooth, deterministic, within [-1, 1].
 */
public class Noise {

	// Permutation table, doubled so lookups need no wrap. A fixed seed keeps the noise the same
	// on every run.
	private static final int[] perm = new int[512];

	static {
		// Starts as the identity; the loop below shuffles it Fisher-Yates style, swapping each
		// slot i with a j drawn from 0..i.
		int[] p = new int[256];
		for(int i = 0; i < 256; i++)
			p[i] = i;
		Random r = new Random(0);
		for(int i = 255; i > 0; i--) {
			int j = r.nextInt(i + 1);
			int t = p[i]; p[i] = p[j]; p[j] = t;
		}
		// The second half repeats the first so corner lookups need no wrap. In 2D a = perm[xi] +
		// yi reaches at most 255 + 255 = 510, so perm[a + 1] at 511 is still in range.
		for(int i = 0; i < 512; i++)
			perm[i] = p[i & 255];
	}

	/**
	 * This is 6t^5 - 15t^4 + 10t^3. It maps 0 to 0 and 1 to 1 with flat slope and curvature at
	 * both ends, so cell borders show no seams; fade(0.5) = 0.125 * (-6 + 10) = 0.5.
	 */
	private static float fade(float t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	// Gradient -1 or 1 in one dimension.
	private static float grad1(int hash, float x) {
		return (hash & 1) == 0 ? x : -x;
	}

	// One of eight gradients (the axes and diagonals) in two dimensions.
	private static float grad2(int hash, float x, float y) {
		// Cases 0 to 3 are the diagonals and 4 to 7 the axes, chosen by the low three hash bits.
		switch(hash & 7) {
			case 0: return x + y;
			case 1: return -x + y;
			case 2: return x - y;
			case 3: return -x - y;
			case 4: return x;
			case 5: return -x;
			case 6: return y;
			default: return -y;
		}
	}

	public static float noise1(float x) {
		// Math.floor rather than a cast keeps negatives in the lower cell: x = -0.25 gives xi = -1
		// and xf = 0.75, where a cast would give 0.
		int xi = (int) Math.floor(x);
		float xf = x - xi;
		// The fraction is taken first, then the cell wraps into the table (-1 & 255 = 255), so the
		// noise repeats every 256 units.
		xi &= 255;
		// Each gradient term is at most 1 in size, so the result stays within [-1, 1].
		return lerp(fade(xf), grad1(perm[xi], xf), grad1(perm[xi + 1], xf - 1));
	}

	public static float noise2(float x, float y) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
		float xf = x - xi, yf = y - yi;
		xi &= 255; yi &= 255;
		float u = fade(xf), v = fade(yf);
		// a and b hash the left and right corner columns, offset by the row; a + 1 and b + 1 give
		// the next row.
		int a = perm[xi] + yi, b = perm[xi + 1] + yi;
		// Blends along x on both rows with u, then between the rows with v.
		float n = lerp(v, lerp(u, grad2(perm[a], xf, yf), grad2(perm[b], xf - 1, yf)),
				lerp(u, grad2(perm[a + 1], xf, yf - 1), grad2(perm[b + 1], xf - 1, yf - 1)));
		// Diagonal gradients reach at most about 1.5 in the middle of a cell; scale into [-1, 1].
		return Math.max(-1f, Math.min(1f, n * 0.7f));
	}
}
