// Stand-in for the GDT ad SDK's serving side (an ad service is not rebuilt here). No ad server is
// reachable, so every ad answers "no ad" unless a test's own call sets fill; then it shows a plain
// placeholder. Answers come later on the main thread, as the SDK's do.
package com.qq.e.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdStandIn {
    /** Set only by a test: true makes every ad fill with a placeholder. */
    public static boolean fill = false;
    public static final int NO_AD = 5004;

    public static void later(Runnable answer, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMillis);
    }

    public static TextView placeholder(Context context, int color, final Runnable onClick) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        if (onClick != null) {
            view.setOnClickListener(v -> onClick.run());
        }
        return view;
    }
}
