/*
 * Blends two packed ARGB colors linearly, one channel at a time, with the ratio clamped to 0..1 so
 * that 0 gives the start color and 1 gives the end color.
 */
package com.draletro.torch.color;

import android.graphics.Color;

public class ColorInterpolator {

    public ColorInterpolator() { }

    // 差值原理：两色之差 * 比率 + 起始色 = 中间色
    public static int blendColors(int startColor, int endColor, float ratio) {

        // Clamping keeps every channel within 0..255. For example, a ratio of -0.5 becomes 0 and
        // returns the start channels unchanged.
        ratio = ratio < 0 ? 0 : ratio;
        ratio = ratio > 1 ? 1 : ratio;

        // 求出两者的差值
        int redDiff = Color.red(endColor) - Color.red(startColor);
        int greenDiff = Color.green(endColor) - Color.green(startColor);
        int blueDiff = Color.blue(endColor) - Color.blue(startColor);
        int alphaDiff = Color.alpha(endColor) - Color.alpha(startColor);

        // 按比率取差值
        int blendAlpha = Math.round(Color.alpha(startColor) + alphaDiff * ratio);
        // Math.round rounds halves up, so red going from 0 to 255 at ratio 0.5 gives round(127.5)
        // = 128.
        int blendRed = Math.round(Color.red(startColor) + redDiff * ratio);
        int blendGreen = Math.round(Color.green(startColor) + greenDiff * ratio);
        int blendBlue = Math.round(Color.blue(startColor) + blueDiff * ratio);

        return Color.argb(blendAlpha, blendRed, blendGreen, blendBlue);
    }
}
