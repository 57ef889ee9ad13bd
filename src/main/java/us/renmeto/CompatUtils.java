package us.renmeto;

public final class CompatUtils {

    /**
     * Colour resources of the theme colour: the default one and the one used when the stored
     * value cannot be read.
     */
    public static final class ColorRes {
        public static final int defaultThemeColor = R.color.default_theme_color;
        public static final int fallbackThemeColor = R.color.fallback_theme_color;
    }
}
