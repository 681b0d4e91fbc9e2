/*
 * Converts dp to pixels by display density, rounding: 3dp at density 1.5 gives 5px.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.res.Resources;

public class UnitUtils {


    public static int dpToPx(Resources resources, int dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }
}
