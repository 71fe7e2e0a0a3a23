// The start: plays the host's part (the config server, the device's obb folder, Android's launch)
// and prints what the app shows and stores. Run: mvn -q test -Dtest=StartApp
package com.quarito.galvetro;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class StartApp extends HostTest {
    @Test
    public void start() {
        UnityPlayerNativeActivity activity = launch().get();
        extract();
        idleFor(2000);

        System.out.println("screen: orientation " + activity.getRequestedOrientation());
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("stored: " + prefs().getAll());
        System.out.println("obb: " + obbFile() + " (" + obbFile().length() + " bytes)");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
