/*
 * Checks how the playing service reacts to phone calls and to the network going away and coming
 * back, and what it publishes through its media session. Call states are set on Robolectric's
 * TelephonyManager shadow, and network changes are fed straight into the first registered network
 * callback. Notification status and recorded broadcasts show the outcome. Calls reach the service
 * only after the screen's READ_PHONE_STATE request is granted and its new start command is
 * delivered.
 */
package com.normerio.radios.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.media.MediaMetadataCompat;
import android.telephony.TelephonyManager;

import com.normerio.radios.iceland.activities.MainActivity;
import com.normerio.radios.iceland.models.Radio;
import com.normerio.radios.iceland.services.RadioPlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Calls, the network and the media session.
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    @Rule
    public AndroidSystem system = new AndroidSystem();

    RadioPlayerService play() throws Exception {
        system.launch(MainActivity.class, "Rás 1", PlaybackTest.media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        return system.service.get();
    }

    @Test
    public void callPausesAndItsEndResumesOnlyWhatItPaused() throws Exception {
        MainActivity activity = system.launch(MainActivity.class, "Rás 1", PlaybackTest.media("station.mp3"), null);
        assertEquals("Playing", system.await("Playing"));
        // The screen asks for the permission; once the user grants it, calls reach the service.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, permissions[0]);
        system.shadowApp.grantPermissions(permissions);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant makes the screen call startService; deliverStarts hands that start command to
        // the service, which then registers for call states.
        system.deliverStarts();
        RadioPlayerService service = system.service.get();
        TelephonyManager telephony = (TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Status is read without running the looper, so the call state change must update the
        // notification at once.
        assertEquals("Paused", system.status());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Playing", system.status());

        // A pause made by hand is not undone when a call ends: only playback that the call paused
        // resumes.
        service.pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Paused", system.status());

        // After a second start command, the one unregistering that onDestroy does leaves no listener.
        service.play();
        system.service.startCommand(0, 0);
        telephony.unregisterTelephonyCallback(service.callStateCallback);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPlaying());
    }

    @Test
    public void networkLossAndReturnRestartPlaybackOnce() throws Exception {
        RadioPlayerService service = play();
        ConnectivityManager connectivity = (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // A null Network is enough here; the loss only has to make the service send
        // CONNECTIVITY_LOST.
        callback.onLost(null);
        system.run(50);
        assertTrue(system.sent("CONNECTIVITY_LOST"));

        service.pause();
        callback.onAvailable(null);
        assertEquals("Playing", system.await("Playing"));
        assertTrue(system.sent("CONNECTIVITY_DISPO"));

        // A second return of the network, with no loss in between, must not restart playback, so
        // after 300 ms the status is still Paused.
        service.pause();
        callback.onAvailable(null);
        system.run(300);
        assertEquals("Paused", system.status());
    }

    @Test
    public void mediaSessionIsActiveAndNoNetworkLeavesPlayOnCreateOff() throws Exception {
        RadioPlayerService service = play();
        assertTrue(service.mediaSession.isActive());
        // Robolectric's session keeps no metadata for its controller: read what the session was given.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(service.mediaSession, "mImpl"), "mMetadata");
        assertEquals(service.getString(R.string.app_name), metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(service.getString(R.string.brodcast_new), metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // With the default network inactive, initialize leaves playOnCreate false, even for a
        // Radio whose fields are all null.
        shadowOf((ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        RadioPlayerService.initialize(system.app, new Radio(), 1);
        assertFalse(RadioPlayerService.playOnCreate);
    }
}
