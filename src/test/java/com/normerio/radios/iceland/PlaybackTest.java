/*
 * Plays stations end to end under Robolectric through the AndroidSystem rule: a local mp3 with its
 * picture, an HLS stream served over local HTTP, a stream that runs out, a URL that cannot be
 * read, and a category screen stopped by broadcast. Results are read from the notification's title
 * and status, the recorded broadcasts, the toasts and the screen's bound flag.
 */
package com.normerio.radios.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.normerio.radios.iceland.activities.CategoryDetails;
import com.normerio.radios.iceland.activities.MainActivity;
import com.normerio.radios.iceland.models.Radio;
import com.normerio.radios.iceland.services.RadioPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public AndroidSystem system = new AndroidSystem();

    /**
     * Returns the URL of a file under the test resources' media folder. getResource gives null for
     * an absent file, so a broken URL is made by appending to one that exists.
     */
    static String media(String file) {
        return PlaybackTest.class.getResource("/media/" + file).toString();
    }

    @Test
    public void stationFromMainScreenPlaysInNotification() throws Exception {
        system.launch(MainActivity.class, "Rás 1", media("station.mp3"), media("station.png"));
        assertEquals("Playing", system.await("Playing"));
        assertEquals("Rás 1", system.title());
        assertTrue(system.sent("PLAYING_RADIO"));
        system.run(300);
        RadioPlayerService service = system.service.get();
        // The picture loads after playback starts, hence the 300 ms run above; both the big and
        // the small notification layouts must show it, compared by the first pixel's color.
        assertEquals(0xFF00838F, picture(service.bigNotificationViews, R.id.iv_notification_station_image));
        assertEquals(0xFF00838F, picture(service.smallNotificationViews, R.id.iv_small_notification_station_image));
    }

    /**
     * Inflates the RemoteViews into real views and reads the image view's bitmap at its top-left
     * pixel; the drawable must be a BitmapDrawable.
     */
    int picture(RemoteViews views, int id) {
        ImageView image = views.apply(system.app, null).findViewById(id);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void hlsStationPlays() throws Exception {
        // Port 0 lets the system pick a free port. The handler serves each request path from the
        // media resources, so the playlist and the files it names come from the same folder. A
        // response length of 0 sends the body chunked.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = PlaybackTest.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath());
                 OutputStream out = exchange.getResponseBody()) {
                exchange.sendResponseHeaders(200, 0);
                in.transferTo(out);
            }
        });
        server.start();
        try {
            system.launch(MainActivity.class, "Rás 2", "http://localhost:" + server.getAddress().getPort() + "/station.m3u8", null);
            assertEquals("Playing", system.await("Playing"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void endedStreamShowsAsPaused() throws Exception {
        system.launch(MainActivity.class, "Rás 1", media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        // Once the stream ends, the status turns from Playing to Paused without any control being
        // used.
        assertEquals("Paused", system.await("Paused"));
    }

    @Test
    public void unreachableStreamPausesAndTellsTheScreenThatStartedIt() throws Exception {
        for (Class<? extends MainActivity> screen : List.of(MainActivity.class, CategoryDetails.class)) {
            MainActivity activity = system.launch(screen, "Nowhere", media("station.mp3") + ".missing", null);
            assertEquals("Paused", system.await("Paused"));
            assertEquals(activity.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
            // Resetting the toasts keeps the first screen's message from passing the check for the
            // second. onRadioStopped stops the service, so the next launch builds a fresh one.
            ShadowToast.reset();
            activity.onRadioStopped();
        }
    }

    @Test
    public void sourceTypeThreePausesWithoutTellingAScreen() throws Exception {
        Radio radio = new Radio();
        radio.radio_name = "Nowhere";
        radio.radio_url = media("station.mp3") + ".missing";
        // Source type 3 belongs to no screen, so the service is built and started directly and
        // setupPlayerListener is called as the screen's binding would call it. Storing it in
        // system.service lets the rule destroy it.
        RadioPlayerService.initialize(system.app, radio, 3);
        system.service = Robolectric.buildService(RadioPlayerService.class).create().startCommand(0, 0);
        system.service.get().setupPlayerListener();
        assertEquals("Paused", system.await("Paused"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void categoryScreenPlaysAndIsToldOfTheStop() throws Exception {
        CategoryDetails activity = system.launch(CategoryDetails.class, "Rás 1", media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        system.app.sendBroadcast(new Intent("com.normerio.radios.iceland.audioplayer.StopRadio"));
        system.run(100);
        assertFalse(activity.bound);
    }
}
