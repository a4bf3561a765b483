package com.normerio.radios.iceland;

import com.normerio.radios.iceland.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The start command of the README, not a test: launches MainActivity with the station given as
// the system properties radio_name, radio_url and radio_image, runs it for some seconds and prints
// what the Android system would show: the notification's title and status, and toasts.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public AndroidSystem system = new AndroidSystem();

    @Test
    public void start() throws Exception {
        system.launch(MainActivity.class, System.getProperty("radio_name"),
                System.getProperty("radio_url"), System.getProperty("radio_image"));
        String shown = "";
        int toasts = 0;
        for (int i = 0; i < 100; i++) {
            system.run(100);
            String now = system.notification() == null ? "no notification"
                    : "notification: " + system.title() + (system.status() == null ? "" : " - " + system.status());
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
