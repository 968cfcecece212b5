/*
 * Clickable, focusable compound view that inflates view_round_button and shows a label in that
 * layout's vw_text child. The XML constructor inflates the layout first and then applies the
 * mtaText attribute through setText, so the text view is found.
 */
package com.jalrerel.student.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrerel.student.R;

public class RoundButton extends RelativeLayout {
    private String _text;

    public RoundButton(Context context) {
        super(context);

        init();
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);


        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mta, 0, 0);

        try {
            // getString yields null when mtaText is absent, and that null is stored and passed to
            // the text view as it is.
            setText(a.getString(R.styleable.mta_mtaText));
        } finally {
            a.recycle();
        }
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_round_button, null);

        if (view != null)
            addView(view);

        // The container itself takes taps and focus, not only its inflated child.
        setClickable(true);
        setFocusable(true);
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {

        _text = text;

        TextView textView = findViewById(R.id.vw_text);

        // If vw_text is not found, only the field changes.
        if (textView != null)
            textView.setText(text);
    }
}
