/*
 * Sets a bold font from the app assets on every instance, whichever constructor creates it.
 */
package com.draletro.torch.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TypefacedTextView extends AppCompatTextView {
    public TypefacedTextView(Context context) {
        super(context);
        applyFont();
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        // Each constructor calls this after super, so this font replaces any typeface applied from
        // XML. A new Typeface is created from the asset for every view.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "ProximaNova-Bold.otf"));
    }
}
