/*
 * Colours each run of # or @ followed by word characters by wrapping the text in a SpannableString
 * with one ForegroundColorSpan per match before passing it to the base setText. The colour is the
 * default link colour, or the current text colour when no link colours are set. Only
 * setText(CharSequence, BufferType) applies the spans, so a change to the suppress flag shows at
 * the next call to it, and text already set keeps its spans.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text that marks the #hashtags and @mentions of a tweet in the link colour, unless its
 * formatting is suppressed. The setting applies to the text set after it.
 */
public class TwitterTextView extends AppCompatTextView {
    /**
     * A lone # or @ does not match: at least one letter, digit or underscore must follow, so
     * "#rock!" colours just "#rock".
     */
    private static final Pattern TAGS = Pattern.compile("[#@]\\w+");

    private boolean suppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or suppressed text passes through untouched, with the caller's buffer type.
        if (suppressFormatting || text == null) {
            super.setText(text, type);
            return;
        }
        int color = getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : getCurrentTextColor();
        SpannableString formatted = new SpannableString(text);
        Matcher matcher = TAGS.matcher(text);
        while (matcher.find()) {
            formatted.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The type is forced to SPANNABLE so the spans just set are kept.
        super.setText(formatted, BufferType.SPANNABLE);
    }
}
