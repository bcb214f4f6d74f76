// Stand-in for the maker's common utils library: DpUtils, dp to pixel conversion.
package com.monkeytechy.commonutils;

import android.content.Context;
import android.content.res.Resources;

public final class DpUtils {

    private DpUtils() {
    }

    /** Converts dp to whole pixels with the screen density (the system one when context is null). */
    public static int getPixelsFromDP(Context context, int dp) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
