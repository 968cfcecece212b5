/*
 * Builds the code field and the icon button on a bare AppCompatActivity and checks what they draw
 * or hold. The code field is drawn onto a canvas that counts line and text calls, so slot and
 * character counts can be compared.
 */
package com.jalrerel.student.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrerel.student.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

/** Views that no screen uses yet: the code field and the icon button, built in code or from XML. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    /**
     * Each call builds a fresh activity to serve as the views' context.
     */
    private static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The slot lines drawn with the field's line paint, and the characters drawn. */
    private static int[] draw(OTPEditText field, String text) {
        field.setText(text);
        // Laying out at 700 by 100 gives the field the size of the bitmap it is drawn into.
        field.layout(0, 0, 700, 100);
        int[] drawn = new int[2];
        field.draw(new Canvas(Bitmap.createBitmap(700, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Only lines with a stroke width count, so lines drawn with a zero-width paint are
                // not taken as slots.
                drawn[0] += paint.getStrokeWidth() > 0 ? 1 : 0;
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn[1]++;
            }
        });
        return drawn;
    }

    @Test
    public void codeFieldDrawsOneSlotPerAllowedCharacter() {
        // Without attributes the field shows four slots, and 12 draws two characters; a maxLength
        // of 6 gives six slots, all filled by 123456.
        assertArrayEquals(new int[]{4, 2}, draw(new OTPEditText(activity()), "12"));
        AttributeSet six = Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLength, "6").build();
        assertArrayEquals(new int[]{6, 6}, draw(new OTPEditText(activity(), six), "123456"));
    }

    @Test
    public void iconButtonFromXmlWithoutIconShowsNone() {
        // An empty attribute set names no icon, so the image view holds no drawable.
        ImageView image = new IconButton(activity(), Robolectric.buildAttributeSet().build()).findViewById(R.id.vw_image);
        assertNull(image.getDrawable());
    }
}
