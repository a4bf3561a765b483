package com.normerio.radios.iceland;

import static org.junit.Assert.assertEquals;

import com.normerio.radios.iceland.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static String media(String file) {
        return PlaybackTest.class.getResource("/media/" + file).toString();
    }

    @Test
    public void stationFromMainScreenPlaysInNotification() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.launch(MainActivity.class, "Rás 1", media("station.mp3"), media("station.png"));
        for (int i = 0; i < 40 && !"Playing".equals(system.status()); i++) {
            system.run(100);
        }
        assertEquals("Rás 1", system.title());
        assertEquals("Playing", system.status());
    }
}
