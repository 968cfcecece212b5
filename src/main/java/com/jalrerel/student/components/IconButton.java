/*
 * Compound view that inflates view_icon_button into itself and shows a drawable in that layout's
 * vw_image child. The XML constructor inflates the layout first and then applies the mtaIcon
 * attribute through setIcon, so the image view already exists when it is looked up.
 */
package com.jalrerel.student.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrerel.student.R;

public class IconButton extends RelativeLayout {
    private int _icon;

    public IconButton(Context context) {
        super(context);

        init();
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);


        init();

        // The attribute read gives resource id 0 when mtaIcon is absent, and that 0 is passed
        // straight to setIcon.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mta, 0, 0);

        try {
            setIcon(a.getResourceId(R.styleable.mta_mtaIcon, 0));
        } finally {
            a.recycle();
        }
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_icon_button, null);

        if (view != null)
            addView(view);
    }

    public int getIcon() {
        return _icon;
    }

    public void setIcon(int icon) {

        _icon = icon;

        ImageView imageView = findViewById(R.id.vw_image);

        // If vw_image is missing, only the field is updated and nothing is shown.
        if (imageView != null)
            imageView.setImageResource(_icon);
    }
}
