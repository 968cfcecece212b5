/*
 * Vertical section header built in code: a bold, centred 30dp-high title TextView with id vw_text,
 * then a 50dp by 3dp bar in the primary colour centred under it. The XML constructor builds both
 * children first and only then applies the mtaTitle attribute through setTitle. setTitle finds the
 * title by that id, so the order matters.
 */
package com.jalrerel.student.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.TypefaceUtil;

public class SectionTitleView extends LinearLayout {
    private String _title;

    public SectionTitleView(Context context) {
        super(context);

        init();
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mta, 0, 0);

        try {
            setTitle(a.getString(R.styleable.mta_mtaTitle));
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the visible text only when the vw_text child exists, which init guarantees; the value
     * is stored either way for getTitle.
     */
    public void setTitle(String title) {
        // Set title of the layout
        TextView txtTitle = findViewById(R.id.vw_text);
        if (txtTitle != null)
            txtTitle.setText(title);

        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    private void init() {
        // Initialize custom control layout
        this.setOrientation(VERTICAL);


        // The title row spans the full width at a fixed 30dp, converted to pixels and truncated by
        // the int cast.
        LinearLayout.LayoutParams lparamsTitle = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) AppUtils.convertDpToPixel(30, getContext()));

        // Add section title
        TextView txtTitle = new TextView(getContext());
        txtTitle.setLayoutParams(lparamsTitle);
        // The id is what lets setTitle find this view again with findViewById.
        txtTitle.setId(R.id.vw_text);
        txtTitle.setTextColor(Color.parseColor("#444444"));
        txtTitle.setTypeface(TypefaceUtil.getTypefaceBold(getContext()));
        // The size is in dip, not sp, so it does not follow the user's font-scale setting.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txtTitle.setGravity(Gravity.CENTER);
        addView(txtTitle);

        // Add divider
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                (int) AppUtils.convertDpToPixel(50, getContext()),
                (int) AppUtils.convertDpToPixel(3, getContext()));

        // The divider is narrower than the layout, so this gravity is what centres it
        // horizontally.
        lparams.gravity =  Gravity.CENTER_HORIZONTAL;

        View viewDivider = new View(getContext());
        viewDivider.setLayoutParams(lparams);
        viewDivider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        addView(viewDivider);
    }
}
