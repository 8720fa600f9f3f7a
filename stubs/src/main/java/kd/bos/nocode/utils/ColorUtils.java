// Stand-in for the platform's kd.bos.nocode.utils.ColorUtils: the dark background colours of options.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ColorUtils {

    private static final List<String> DARK_COLORS = Arrays.asList("#276FF5", "#1BA854", "#FB8C00", "#E53935",
        "#8E24AA", "#00897B", "#5E35B1", "#6D4C41");

    private ColorUtils() {
    }

    /** The dark colours in a random order. */
    public static List<String> getRandomDarkColorList() {
        List<String> colors = new ArrayList<>(DARK_COLORS);
        Collections.shuffle(colors);
        return colors;
    }

    public static int getDarkColorListLength() {
        return DARK_COLORS.size();
    }
}
