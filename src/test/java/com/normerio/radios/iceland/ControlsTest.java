/*
 * Drives a playing station through the notification's play, pause and stop PendingIntents and
 * through the app's own broadcast actions. Each test then checks the notification text, the
 * broadcasts the service sent, the player's state and whether the screen stayed bound. Every test
 * begins with play(). After each send, run(50) lets the main looper deliver the broadcast before
 * anything is read.
 */
package com.normerio.radios.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.normerio.radios.iceland.activities.MainActivity;
import com.normerio.radios.iceland.services.RadioPlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The notification's buttons and the app's own broadcasts.
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Rule
    public AndroidSystem system = new AndroidSystem();

    /**
     * Clearing the recorded broadcasts here means a later sent() check sees only what the control
     * under test caused, not the PLAYING_RADIO sent when playback first began.
     */
    MainActivity play() throws Exception {
        MainActivity activity = system.launch(MainActivity.class, "Rás 1", PlaybackTest.media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        system.shadowApp.clearBroadcastIntents();
        return activity;
    }

    @Test
    public void notificationButtonsPauseAndResume() throws Exception {
        play();
        RadioPlayerService service = system.service.get();
        service.pauseIntent.send();
        system.run(50);
        assertEquals("Paused", system.status());
        assertTrue(system.sent("PAUSED_RADIO"));
        assertFalse(service.isPlaying());

        service.playIntent.send();
        system.run(50);
        assertEquals("Playing", system.status());
        assertTrue(system.sent("PLAYING_RADIO"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopButtonEndsPlaybackAndNextStationPlays() throws Exception {
        MainActivity activity = play();
        RadioPlayerService service = system.service.get();
        service.stopIntent.send();
        system.run(50);
        // bound turns false only in onRadioStopped, so this shows that the stop reached the
        // screen.
        assertFalse(activity.bound);
        assertEquals(Player.STATE_IDLE, RadioPlayerService.mp.getPlaybackState());
        // A released player ends its playback thread.
        Thread playback = RadioPlayerService.mp.getPlaybackLooper().getThread();
        playback.join(2000);
        assertFalse(playback.isAlive());
        assertFalse(service.wifiLock.isHeld());
        assertNull(system.notification());

        // The screen's stopService left a stopped service on record, so launch destroys the old
        // service and builds a new one; the title then comes from the new station.
        system.launch(MainActivity.class, "Rás 2", PlaybackTest.media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        assertEquals("Rás 2", system.title());
    }

    @Test
    public void stopWhilePausedKeepsThePlayer() throws Exception {
        MainActivity activity = play();
        RadioPlayerService service = system.service.get();
        service.pauseIntent.send();
        system.run(50);
        service.stopIntent.send();
        system.run(50);
        assertFalse(activity.bound);
        // A stop while paused still unbinds the screen, but it leaves the player prepared and the
        // notification showing Paused, unlike the stop during playback above.
        assertEquals(Player.STATE_READY, RadioPlayerService.mp.getPlaybackState());
        assertEquals("Paused", system.status());
    }

    @Test
    public void appBroadcastsDriveTheService() throws Exception {
        MainActivity activity = play();
        system.app.sendBroadcast(new Intent("com.normerio.radios.iceland.audioplayer.PauseRadio"));
        system.run(50);
        assertEquals("Paused", system.status());

        system.app.sendBroadcast(new Intent("com.normerio.radios.iceland.audioplayer.PlayRadio"));
        system.run(50);
        assertEquals("Playing", system.status());

        // The cancel action removes only the notification; the stop broadcast after it still finds
        // the service and ends playback.
        system.app.sendBroadcast(new Intent("com.normerio.radios.iceland.notification.cancel"));
        system.run(50);
        assertNull(system.notification());

        system.app.sendBroadcast(new Intent("com.normerio.radios.iceland.audioplayer.StopRadio"));
        system.run(50);
        assertFalse(activity.bound);
        assertEquals(Player.STATE_IDLE, RadioPlayerService.mp.getPlaybackState());
    }
}
