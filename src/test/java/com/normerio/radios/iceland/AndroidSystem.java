package com.normerio.radios.iceland;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.normerio.radios.iceland.activities.MainActivity;
import com.normerio.radios.iceland.services.RadioPlayerService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

// Plays the Android system's part under Robolectric, for the tests and the start command: it
// declares Picasso's provider, creates the service that a screen starts and hands its binder to
// the screen's bindService, destroys a service that was stopped, and moves the clock on.
public class AndroidSystem extends ExternalResource {
    public Application app;
    public ShadowApplication shadowApp;
    public ServiceController<RadioPlayerService> service;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Static state outlives a test: Picasso's singleton holds the last test's context.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    // The service's player is static and runs on its own threads: end it with the test.
    @Override
    protected void after() {
        if (service != null) {
            service.destroy();
        }
    }

    // Launches a screen with a station in its Intent, as the launcher would.
    public <T extends MainActivity> T launch(Class<T> screen, String name, String url, String image) {
        if (service != null && shadowApp.getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        ServiceController<RadioPlayerService> next = service != null ? service : Robolectric.buildService(RadioPlayerService.class);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlayerService.class), next.get().binder);
        Intent intent = new Intent(app, screen).putExtra("radio_name", name)
                .putExtra("radio_url", url).putExtra("radio_image", image);
        T activity = Robolectric.buildActivity(screen, intent).create().get();
        if (service == null && shadowApp.peekNextStartedService() != null) {
            service = next.create();
        }
        deliverStarts();
        return activity;
    }

    // Gives the running service the start command that a screen sent (bindService counts as one here).
    public void deliverStarts() {
        if (shadowApp.getNextStartedService() != null) {
            service.startCommand(0, 0);
            shadowApp.clearStartedServices();
        }
    }

    // Runs the main looper for about the given real time; the player's threads follow the clock.
    public void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    // Runs until the notification shows the given status, for ten seconds at most.
    public String await(String status) throws InterruptedException {
        for (int i = 0; i < 100 && !status.equals(status()); i++) {
            run(100);
        }
        return status();
    }

    public boolean sent(String action) {
        return shadowApp.getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    public Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    public String status() {
        Notification notification = notification();
        CharSequence text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    public String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
