/*
 * Draws each text item with a size and brightness that fall off with its distance from the centre,
 * and centres its lines vertically in the view. One paint is shared by all items, so each call
 * sets size and colour before drawing.
 */
package com.draletro.torch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A picker of text items; an item may hold several lines, drawn one under another. The centred
 * item is drawn larger and brighter.
 */
public class StringScrollPicker extends PickerView<CharSequence> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 18 scaled pixels, so the text follows the user's font size setting.
        textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence item, float centerX, float distance) {
        // 1 at the centre, falling to 0 at three items away and staying there; distance 1.5 gives
        // 0.5.
        float closeness = Math.max(0, 1 - distance / 3);
        // Size runs from 70% of the base at the edges to 100% at the centre; closeness 0.5 gives
        // 85%.
        paint.setTextSize(textSize * (0.7f + 0.3f * closeness));
        // Within half an item of the centre the text is opaque white; further out its alpha is 90
        // + 120 * closeness, e.g. 150 at closeness 0.5.
        paint.setColor(distance < 0.5f ? Color.WHITE : Color.argb((int) (90 + 120 * closeness), 255, 255, 255));
        String[] lines = item.toString().split("\n");
        float lineHeight = paint.getFontSpacing();
        // Puts the top of the text block so the block is centred vertically; subtracting the
        // ascent, which is negative, moves down to the first baseline.
        float baseline = (getHeight() - lineHeight * lines.length) / 2 - paint.ascent();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], centerX, baseline + i * lineHeight, paint);
        }
    }
}
