package com.normerio.radios.iceland;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

// Android parcels a PendingIntent's Intent when it is created; Robolectric keeps the caller's
// object, so an Intent changed and reused for the next PendingIntent (as the notification's play,
// pause and stop buttons do) would change the earlier ones too. This takes the copy Android takes.
@Implements(PendingIntent.class)
public class ParceledPendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
