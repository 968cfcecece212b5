package com.jalrerel.student.common;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The app's font: DejaVu Sans, shipped in assets/fonts.
 */
public class TypefaceUtil {

    private static Typeface _bold;

    /**
     * Makes the regular font the default: the platform default that views without a typeface draw
     * with, the per-style defaults, Typeface's static fields where the platform lets them be
     * replaced (a desktop JVM keeps its final fields), and the families "sans-serif" (regular) and
     * "sans-serif-medium" (bold) in the system font map.
     */
    public static void overrideFonts(Context context) {
        try {
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
            Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
            setDefault.setAccessible(true);
            setDefault.invoke(null, regular);
            Field defaults = Typeface.class.getDeclaredField("sDefaults");
            defaults.setAccessible(true);
            Typeface[] styles = (Typeface[]) defaults.get(null);
            styles[Typeface.NORMAL] = regular;
            styles[Typeface.BOLD] = getTypefaceBold(context);
            for (String name : new String[]{"DEFAULT", "SANS_SERIF", "DEFAULT_BOLD"}) {
                try {
                    Field field = Typeface.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, name.equals("DEFAULT_BOLD") ? styles[Typeface.BOLD] : regular);
                } catch (IllegalAccessException ignored) {
                }
            }
            // The theme's text appearances name these families, which Typeface.create looks up in
            // the system font map.
            Field systemFonts = Typeface.class.getDeclaredField("sSystemFontMap");
            systemFonts.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> fontMap = (Map<String, Typeface>) systemFonts.get(null);
            fontMap.put("sans-serif", regular);
            fontMap.put("sans-serif-medium", styles[Typeface.BOLD]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Typeface getTypefaceBold(Context context) {
        if (_bold == null)
            _bold = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans-Bold.ttf");
        return _bold;
    }
}
