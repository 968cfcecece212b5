/*
 * Text field drawn as a row of underlined slots, one per character, for typing a short code. init
 * converts the dp sizes to pixels, takes the slot count from android:maxLength, removes the
 * background and puts in place an internal click handler. That handler keeps the cursor at the end
 * and then forwards to any listener given through setOnClickListener. onDraw splits the padded
 * width into slots, draws a line per slot and centres each typed character above its line.
 */
package com.jalrerel.student.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.jalrerel.student.R;

public class OTPEditText extends AppCompatEditText {
    /**
     * A negative mSpace selects the layout where each gap is as wide as a slot; otherwise it is
     * the fixed gap in pixels after init.
     */
    private float mSpace = 24; //24 dp by default, space between the lines
    private float mNumChars = 4;
    private float mLineSpacing = 8; //8dp by default, height of the text from our lines
    private int mMaxLength = 4;
    private float mLineStroke = 2; //2dp by default
    private Paint mLinesPaint;

    // Listener
    private View.OnClickListener mClickListener;


    //Constructors
    public OTPEditText(Context context) {
        super(context);
        init(context, null);
    }

    public OTPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OTPEditText(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Each dp field is multiplied by the density only once, here, so onDraw works in pixels
     * throughout.
     */
    private void init(Context context, AttributeSet attrs) {

        float multi = context.getResources().getDisplayMetrics().density;
        mLineStroke = multi * mLineStroke;

        mLinesPaint = new Paint(getPaint());
        mLinesPaint.setStrokeWidth(mLineStroke);
        mLinesPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

        // The default background is removed so that only the drawn slot lines appear under the
        // text.
        setBackgroundResource(0);

        mSpace = multi * mSpace; //convert to pixels for our density
        mLineSpacing = multi * mLineSpacing; //convert to pixels for our density
        // One slot per allowed character: android:maxLength, 4 by default.
        if (attrs != null)
            mMaxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", mMaxLength);
        // The slot count follows maxLength, so the number of lines matches how many characters can
        // be typed.
        mNumChars = mMaxLength;

        // Keep the cursor at the end of the text on click
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Call Click Listener
                setSelection(getText().length());
                if (mClickListener != null)
                    mClickListener.onClick(v);
            }
        });
    }

    /**
     * The listener is only stored, not registered, so the internal handler set in init stays
     * attached and can call it after moving the cursor.
     */
    @Override
    public void setOnClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        float charSize;

        // mNumChars is a float, so both branches divide as floats even though the width is an int.
        if (mSpace < 0) {
            // Slots and gaps are equal width: with 400px and 4 chars, 400 / 7 gives about 57.1px
            // per slot.
            charSize = (availableWidth / (mNumChars * 2 - 1));

        } else {
            // Fixed gaps are removed first: with 400px, 4 chars and a 48px gap, (400 - 144) / 4 =
            // 64px per slot.
            charSize = (availableWidth - (mSpace * (mNumChars - 1))) / mNumChars;

        }

        int startX = getPaddingLeft();
        int bottom = getHeight() - getPaddingBottom();

        //Text Width
        Editable text = getText();
        int textLength = text.length();
        float[] textWidths = new float[textLength];
        // All character widths are measured in one call so each glyph can be centred on its own
        // slot.
        getPaint().getTextWidths(getText(), 0, textLength, textWidths);

        // Only mNumChars slots are drawn, so any characters beyond that count are not painted.
        for (int i = 0; i < mNumChars; i++) {
            canvas.drawLine(startX, bottom, startX + charSize, bottom, mLinesPaint);
            if (getText().length() > i) {
                float middle = startX + charSize / 2;
                // The glyph is shifted left by half its width so it sits centred over the slot,
                // raised mLineSpacing above the line.
                canvas.drawText(text, i, i + 1, middle - textWidths[i] / 2, bottom - mLineSpacing, getPaint());
            }

            if (mSpace < 0) {
                startX += charSize * 2;
            } else {
                startX += charSize + mSpace;
            }
        }
    }
}
