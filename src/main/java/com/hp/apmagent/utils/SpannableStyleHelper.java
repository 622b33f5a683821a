package com.hp.apmagent.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

/**
 * Styles a whole text with spans, e.g. for the device admin explanation.
 */
public class SpannableStyleHelper {

    public SpannableStyleHelper() {
    }

    public CharSequence bold(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Sets the text in the size of the platform's large text appearance.
     */
    public CharSequence large_text(Context context, String text) {
        TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_Large,
                new int[] { android.R.attr.textSize });
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        SpannableString spannable = new SpannableString(text);
        if (size > 0) {
            spannable.setSpan(new AbsoluteSizeSpan(size), 0, spannable.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
