/*
 * Plays a radio station's stream through a shared ExoPlayer inside an Android service and mirrors
 * its state in a custom foreground notification. A caller first sets the station, source type and
 * screen context through initialize, then starts and binds the service. onCreate builds the media
 * session and the player, onStartCommand records the instance and registers receivers for
 * notification buttons, app broadcasts, call state and network changes, and setupPlayerListener
 * attaches a state listener and calls startPlayback. Player state changes, notification buttons
 * and call events all end in play, pause or updateNotification, which redraws both layouts and
 * broadcasts PLAYING_RADIO, PAUSED_RADIO or STOPPED_RADIO. Static fields hold the station, context
 * and player so receivers, activities and this service share them.
 */
package com.normerio.radios.iceland.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.normerio.radios.iceland.R;
import com.normerio.radios.iceland.activities.CategoryDetails;
import com.normerio.radios.iceland.activities.MainActivity;
import com.normerio.radios.iceland.models.Radio;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.app.NotificationCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.os.BuildCompat;

import app.shared.core.support.util.common.helpers.PlayerState;

@SuppressWarnings({"deprecation", "UnusedReturnValue"})
public class RadioPlayerService extends Service implements Player.Listener {
    @SuppressLint("StaticFieldLeak")
    public static RadioPlayerService instance;
    // Screen context stored by initialize; it is used for broadcasts, strings, the loading dialog
    // and the Wi-Fi manager, and it is cast to MainActivity or CategoryDetails when an error
    // occurs and in stop.
    public static Context activeContext;
    public static Radio currentRadio = new Radio();
    // Set by the caller through initialize; onPlayerError treats 2 as a CategoryDetails screen, 3
    // as having no screen callback, and any other value as MainActivity.
    public static int sourceType = 0;
    // Set from isNetworkAvailable in initialize and consumed once by onCreate, which resets it to
    // false after use.
    public static boolean playOnCreate = false;
    // Built in onCreate and static so that activities can reach the same player without binding.
    public static ExoPlayer mp;
    public static ProgressDialog loadingDialog;
    public static boolean stopped = false;
    // Returned from every onBind, so all bound clients receive this same service object.
    public final IBinder binder = new LocalBinder();
    public WifiManager.WifiLock wifiLock;
    // Kept so that a repeated setupPlayerListener replaces its listener instead of adding another.
    public Player.Listener playerListener;
    // Picasso holds its target weakly, so the service keeps it until the image has loaded.
    public Target stationImageTarget;
    public MediaControllerCompat.TransportControls mediaController;
    public RemoteViews bigNotificationViews;
    public RemoteViews smallNotificationViews;
    public PendingIntent playIntent;
    public PendingIntent pauseIntent;
    public PendingIntent stopIntent;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public AudioManager audioManager;
    public String notificationTitle;
    public String appName;

    // Obtained in registerPhoneStateListener; onDestroy unregisters call listening only when this
    // is non-null.
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;


    // Keeps repeated onStartCommand calls from registering the call-state listener more than once.
    public boolean telephonyListening = false;

    // Builds the legacy listener only below Android 12; from Android 12 on, callStateCallback
    // handles call state and this field stays null.
    public RadioPlayerService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            phoneStateListener = null;
        } else {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    handleCallState(state);
                }
            };
        }

    }

    public MediaSessionCompat mediaSession;

    // Each override only calls the superclass, so playback control comes from the broadcast
    // receivers, not from this session callback.
    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
        }
    };

    // Set when a CONNECTIVITY_CHANGE with status 0 arrives and cleared by the next status 1, and
    // that clearing step is what triggers a playback restart.
    public boolean connectivityLost;

    // Sends the CONNECTIVITY_CHANGE broadcast that connectivityReceiver acts on.
    public ConnectivityManager.NetworkCallback networkCallback;

    public static RadioPlayerService getInstance() {
        return instance;
    }

    // Must run before the service is created, because onCreate reads playOnCreate and the
    // notification and playback code read currentRadio and activeContext.
    public static void initialize(Context context, Radio radio, int source_type) {
        activeContext = context;
        currentRadio = radio;
        sourceType = source_type;

        playOnCreate = isNetworkAvailable(context);
    }

    // From API 23 it requires an active network whose capabilities can be read; below that it
    // falls back to NetworkInfo and also accepts a network that is still connecting.
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectivityManager.getActiveNetwork() != null
                    && connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()) != null;
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
    }

    // Turns the app's CONNECTIVITY_CHANGE broadcast into CONNECTIVITY_LOST or CONNECTIVITY_DISPO
    // for other components; a missing status extra defaults to 0 and so counts as lost.
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action) {
                return;
            }
            switch (action) {
                case "CONNECTIVITY_CHANGE":
                    int extras = intent.getIntExtra("connectivity_status", 0);

                    if (extras == 0) {

                        Intent intentToSend = new Intent();
                        intentToSend.setAction("CONNECTIVITY_LOST");
                        sendBroadcast(intentToSend);
                        setConnectivityLost(RadioPlayerService.this, true);
                    } else {
                        Intent intentToSend = new Intent();
                        intentToSend.setAction("CONNECTIVITY_DISPO");
                        sendBroadcast(intentToSend);

                        // Only a recovery after a recorded loss restarts playback; an onAvailable
                        // with no earlier loss, such as the one fired for an existing network
                        // right after registration, only sends CONNECTIVITY_DISPO.
                        if (isConnectivityLost(RadioPlayerService.this)) {
                            setConnectivityLost(RadioPlayerService.this, false);
                            // Reattaches the player listener and calls startPlayback, which gives
                            // the player the station's media source again and resumes it.
                            setupPlayerListener();

                        }
                    }
                    break;
            }
        }
    };

    // Removes the notification only; playback and the player are left as they are.
    public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            dismissNotification(RadioPlayerService.this);
        }
    };

    // Receives the app-specific PlayRadio action registered in registerPlayReceiver and resumes
    // the current player.
    public BroadcastReceiver playReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            play();
        }
    };

    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            stop();
        }
    };

    public BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            pause();
        }
    };

    // Set only by handleCallState, so a call resumes playback only if that call was what paused
    // it.
    public boolean resumeAfterCall = false;

    // Reports the play-when-ready flag rather than audible output, so it is also true while the
    // stream is buffering.
    public boolean isPlaying() {
        return mp != null && mp.getPlayWhenReady();
    }

    // On Android 12 and above, call listening needs READ_PHONE_STATE; without it nothing is
    // registered and telephonyListening stays false, so each later onStartCommand checks the
    // permission again.
    public final void registerPhoneStateListener() {
        if (telephonyListening) {
            return;
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and above
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
                telephonyListening = true;
            }

        } else {
            // Android 11 and below
            //noinspection deprecation
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            telephonyListening = true;
        }

    }

    // Example: while playing, RINGING sets resumeAfterCall and pauses; the following OFFHOOK sees
    // nothing playing and returns; IDLE clears the flag and plays. If the user paused before the
    // call, the flag stays false and IDLE does not resume.
    public void handleCallState(int state) {
        switch (state) {

            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:

                if (!isPlaying()) {
                    return;
                }

                resumeAfterCall = true;
                pause();
                break;

            case TelephonyManager.CALL_STATE_IDLE:

                if (!resumeAfterCall) {
                    return;
                }
                resumeAfterCall = false;
                play();
                break;
        }
    }

    // Combines TelephonyCallback with CallStateListener because registerTelephonyCallback takes a
    // TelephonyCallback that must also implement the listener interface for call-state events.
    public abstract static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    // Created only on Android 12 and above, where TelephonyCallback exists; on older versions it
    // is null and phoneStateListener is used instead.
    public RadioPlayerService.CallStateCallback callStateCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateCallback() {
        @Override
        public void onCallStateChanged(int state) {
            handleCallState(state);
        }
    } : null;


    // Builds the content intent, the three button intents, the channel and the builder, then
    // enters the foreground. Any exception is printed and swallowed; if it happens before
    // notificationManager is set, the next updateNotification tries again.
    public final void createNotification() {

        try {
            int immutable;
            // Android 12 requires an explicit mutability flag on PendingIntents, so FLAG_IMMUTABLE
            // is added there and nothing is added on older versions.
            if (BuildCompat.isAtLeastS()) {
                immutable = PendingIntent.FLAG_IMMUTABLE;
            } else {
                immutable = 0;
            }
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
            bigNotificationViews = new RemoteViews(getPackageName(), R.layout.layout_custom_big_notification);
            smallNotificationViews = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

            Intent actionIntent = new Intent(this, NotificationRadioReceiver.class);
            actionIntent.setAction("Playing");
            // Play, pause and stop share request code 12345 but differ by action. Because the
            // action is part of intent matching, they remain three separate PendingIntents and
            // FLAG_UPDATE_CURRENT does not merge them.
            playIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

            actionIntent.setAction("Pause");
            pauseIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

            actionIntent.setAction("Stop");
            stopIntent = PendingIntent.getBroadcast(this, 12345, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                // The channel id must match the one given to the builder below; creating a channel
                // that already exists leaves it unchanged, so repeated calls are harmless.
                NotificationChannel notificationChannel = new NotificationChannel("radio_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);

            }
            notificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                    .setContentTitle(currentRadio.radio_name.replace("&amp;", "&")).setSmallIcon(R.mipmap.ic_launcher)
                    .setCustomContentView(smallNotificationViews)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(2)
                    .setCustomBigContentView(bigNotificationViews)

                    .setContentIntent(pendingIntent);


            // Uses notification id 1, the same id that notify and cancel use elsewhere, so every
            // later update replaces this foreground notification.
            startForeground(1, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Each register method binds one receiver to an app-specific action string; onDestroy
    // unregisters all five.
    public final void registerPlayReceiver() {

        IntentFilter intentFilter = new IntentFilter("com.normerio.radios.iceland.audioplayer.PlayRadio");
        registerReceiver(playReceiver, intentFilter);
    }

    public final void registerStopReceiver() {

        IntentFilter intentFilter = new IntentFilter("com.normerio.radios.iceland.audioplayer.StopRadio");
        registerReceiver(stopReceiver, intentFilter);
    }

    public final void registerCancelReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.normerio.radios.iceland.notification.cancel");
        registerReceiver(cancelReceiver, intentFilter);
    }

    public final void registerPauseReceiver() {

        IntentFilter intentFilter = new IntentFilter("com.normerio.radios.iceland.audioplayer.PauseRadio");
        registerReceiver(pauseReceiver, intentFilter);
    }

    // The network callback turns system network events into the app's own CONNECTIVITY_CHANGE
    // broadcast with status 1 or 0, which connectivityReceiver handles. The callback is created
    // and registered only once, because of the null check.
    public final void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    sendBroadcast(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 1));
                }

                @Override
                public void onLost(Network network) {
                    sendBroadcast(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 0));
                }
            };
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        }
    }

    // Makes sure the notification exists, swaps in a fresh listener, and then starts playback, so
    // the same path handles the first start and a restart after the network returns.
    public void setupPlayerListener() {

        if (notificationManager == null) {
            createNotification();
        }
        if (playerListener != null) {
            mp.removeListener(playerListener);
        }
        playerListener = new Player.Listener() {

            @Override
            public void onPlayerError(PlaybackException error) {
                // For source type 2 the cast requires activeContext to be a CategoryDetails; for
                // types other than 2 and 3 it must be a MainActivity.
                if (getSourceType() == 2) {
                    if (isPlaying()) {
                        pause();
                    }

                    ((CategoryDetails) getActiveContext()).showPlayerError();
                } else if (getSourceType() == 3) {
                    if (isPlaying()) {
                        pause();
                    }
                } else {
                    if (isPlaying()) {
                        pause();
                    }

                    ((MainActivity) getActiveContext()).showPlayerError();

                }

            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_IDLE is not handled, so the notification keeps whatever state it showed
                // last.
                switch (state) {

                    case Player.STATE_BUFFERING:
                        setPlaybackState(RadioPlayerService.this, "Buffering");

                        break;

                    case Player.STATE_READY:
                        setPlaybackState(RadioPlayerService.this, "Playing");
                        break;

                    // An ended stream is shown as paused.
                    case Player.STATE_ENDED:
                        setPlaybackState(RadioPlayerService.this, "Pause");
                        break;
                }

            }
        };
        mp.addListener(playerListener);
        startPlayback();
    }


    // Redraws the notification as Playing right away; the listener redraws it again when the
    // player reaches STATE_READY.
    public void play() {
        mp.setPlayWhenReady(true);
        updateNotification("Playing");
    }


    public void pause() {
        mp.setPlayWhenReady(false);
        updateNotification("Pause");
    }

    public final void cancelNotification() {

        if (notificationManager != null) {
            notificationManager.cancel(1);
        }

    }

    // Tells the active screen first. The player is stopped and released, the Wi-Fi lock freed and
    // the foreground notification removed only when play-when-ready is true, and the released
    // player stays in mp.
    public void stop() {
        try {
            if(getActiveContext() instanceof CategoryDetails){
                ((CategoryDetails) getActiveContext()).onRadioStopped();
            }
            else {
                ((MainActivity) getActiveContext()).onRadioStopped();
            }
            if (mp != null) {
                boolean isPlay = mp.getPlayWhenReady();
                if (isPlay) {
                    mp.stop();
                    mp.release();

                    if (wifiLock != null) {
                        wifiLock.release();
                    }


                    stopForeground(true);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Creates the notification on first use, then redraws both layouts for the given action. An
    // action other than Stop, Pause or Playing updates only the station name in the views and
    // posts nothing.
    public final void updateNotification(String action) {

        if (notificationManager == null) {
            createNotification();
        }
        // The station name is lower-cased and "&amp;" unescaped for the views, e.g. "Radio &amp;
        // Co" becomes "radio & co"; the content title at creation keeps the original case.
        bigNotificationViews.setTextViewText(R.id.tv_station_name, currentRadio.getRadio_name().toLowerCase().replace("&amp;", "&"));
        smallNotificationViews.setTextViewText(R.id.tv_small_notification_station_name, currentRadio.getRadio_name().toLowerCase().replace("&amp;", "&"));
        Intent intent;

        switch (action) {
            case "Stop":
                intent = new Intent();
                intent.setAction("STOPPED_RADIO");
                activeContext.sendBroadcast(intent);

                // Stopped is the only state that turns ongoing off, so the user can swipe this
                // notification away.
                notificationBuilder.setContentText(activeContext.getString(R.string.message_stopped));
                notificationBuilder.setShowWhen(true);
                notificationBuilder.setOngoing(false);
                bigNotificationViews.setTextViewText(R.id.tv_station_category, activeContext.getString(R.string.message_stopped));
                bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, playIntent);

                bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_stop, stopIntent);


                smallNotificationViews.setTextViewText(R.id.tv_small_notification_station_category, activeContext.getString(R.string.message_stopped));
                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, playIntent);

                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, stopIntent);

                notificationManager.notify(1, notificationBuilder.build());
                break;

            // Same layout as Stop but it stays ongoing; the play button fires playIntent so the
            // listener can resume.
            case "Pause":
                intent = new Intent();
                intent.setAction("PAUSED_RADIO");
                activeContext.sendBroadcast(intent);

                notificationBuilder.setContentText(activeContext.getString(R.string.message_paused));
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setOngoing(true);
                bigNotificationViews.setTextViewText(R.id.tv_station_category, activeContext.getString(R.string.message_paused));
                bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, playIntent);


                smallNotificationViews.setTextViewText(R.id.tv_small_notification_station_category, activeContext.getString(R.string.message_paused));
                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, playIntent);

                bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_stop, stopIntent);

                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, stopIntent);

                notificationManager.notify(1, notificationBuilder.build());
                break;

            // This is the only state whose main button shows the pause icon and fires pauseIntent,
            // and the only one that loads the station image.
            case "Playing":

                intent = new Intent();
                intent.setAction("PLAYING_RADIO");
                activeContext.sendBroadcast(intent);


                notificationBuilder.setContentText(activeContext.getString(R.string.message_playing));
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setOngoing(true);
                bigNotificationViews.setTextViewText(R.id.tv_station_category, activeContext.getString(R.string.message_playing));
                bigNotificationViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_pause);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, pauseIntent);

                bigNotificationViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                bigNotificationViews.setOnClickPendingIntent(R.id.iv_player_station_stop, stopIntent);


                smallNotificationViews.setTextViewText(R.id.tv_small_notification_station_category, activeContext.getString(R.string.message_playing));
                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_pause);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, pauseIntent);

                smallNotificationViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                smallNotificationViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, stopIntent);

                // Loads the station image into both notification layouts
                stationImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        bigNotificationViews.setImageViewBitmap(R.id.iv_notification_station_image, bitmap);
                        smallNotificationViews.setImageViewBitmap(R.id.iv_small_notification_station_image, bitmap);

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        bigNotificationViews.setImageViewResource(R.id.iv_notification_station_image, R.mipmap.ic_launcher);
                        smallNotificationViews.setImageViewResource(R.id.iv_small_notification_station_image, R.mipmap.ic_launcher);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // Picasso loads the image asynchronously and the callback only changes the
                // RemoteViews, so the bitmap reaches the screen with the next notify call, not the
                // one on the following line.
                Picasso.get().load(currentRadio.getRadio_image()).into(stationImageTarget);
                notificationManager.notify(1, notificationBuilder.build());

                break;

        }
    }

    // Chooses the media source type from the URL, prepares the player, holds a Wi-Fi lock and sets
    // play-when-ready. loadingDialog is created and dismissed within this call.
    public final void startPlayback() {

        loadingDialog = new ProgressDialog(activeContext);
        try {

            String url = currentRadio.radio_url;

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getApplicationContext());

            DefaultHttpDataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSource.Factory();

            MediaItem mediaItem = MediaItem.fromUri(url);

            // Any URL containing ".m3u8", such as one ending in "live.m3u8?x=1", is played as HLS;
            // every other URL is treated as a progressive stream.
            if (currentRadio.radio_url.contains(".m3u8") || currentRadio.radio_url.endsWith(".m3u8")) {
                HlsMediaSource hlsMediaSource =
                        new HlsMediaSource.Factory(mediaDataSourceFactory)
                                .createMediaSource(mediaItem);
                // Passing true resets the position and any previous state, which is how a restart
                // after a network loss begins again from the live stream.
                mp.setMediaSource(hlsMediaSource, true);
            } else {
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                mp.setMediaSource(mediaSource, true);
            }

            mp.prepare();
            // The Wi-Fi lock is acquired on every startPlayback, after the previous one is released,
            // and released in stop when playback was active.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while streaming with the screen off.
            wifiLock = ((WifiManager) activeContext.getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
            wifiLock.acquire();
            mp.setPlayWhenReady(true);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            // Only these three exception types are caught and shown as a toast; any other
            // exception propagates to the caller.
            Toast.makeText(activeContext.getApplicationContext(), activeContext.getString(R.string.internet_disabled), Toast.LENGTH_SHORT).show();
        }

        loadingDialog.dismiss();
    }

    //Notification Handler control Class
    public static class NotificationRadioReceiver extends BroadcastReceiver {

        /**
         * The target of the notification's PendingIntents. It works through the static instance,
         * so it requires a started service; any exception, including a null instance, is printed
         * and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                try {
                    switch (action) {

                        case "Playing":
                            instance.play();
                            break;

                        case "Stop":
                            instance.stop();
                            break;

                        case "Pause":
                            instance.pause();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // Local binding only: clients in the same process get the service object directly and can call
    // its public methods.
    public class LocalBinder extends Binder {
        public RadioPlayerService getService() {
            // Return this instance so clients can call public methods
            return RadioPlayerService.this;
        }
    }

    // Sets up a media session with fixed metadata and builds the player. If playOnCreate is set,
    // it only raises play-when-ready, because no media source exists until startPlayback supplies
    // one.
    @Override
    public void onCreate() {
        super.onCreate();

        appName = getResources().getString(R.string.app_name);
        notificationTitle = getResources().getString(R.string.brodcast_new);

        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        mediaController = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The metadata is set once with the app name and a fixed title and is not changed when the
        // station changes.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "...")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appName)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, notificationTitle)
                .build());
        mediaSession.setCallback(mediaSessionCallback);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // The bandwidth meter and adaptive track selection let the player switch between HLS
        // variants as throughput changes.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getApplicationContext()).build();


        // Init factory bandwithdth adaptatif
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // Use factory to Create track selector
        DefaultTrackSelector trackSelection = new DefaultTrackSelector(getApplicationContext(), trackSelectionFactory);

        mp = new ExoPlayer.Builder(getApplicationContext())
                .setTrackSelector(trackSelection)
                .setBandwidthMeter(bandwidthMeter)

                .build();


        mp.addListener(this);




        if (playOnCreate) {
            playOnCreate = false;
            mp.setPlayWhenReady(true);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    // Releases everything in order inside a single try block, so the first step that throws stops
    // the rest of the cleanup from running.
    @Override
    public void onDestroy() {
        try {
            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 and above
                    telephonyManager.unregisterTelephonyCallback(callStateCallback);
                } else {
                    // Android 11 and below
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }


            if (notificationManager != null) {
                notificationManager.cancel(1);
            }

            if (playReceiver != null) {
                unregisterReceiver(playReceiver);
            }

            if (stopReceiver != null) {
                unregisterReceiver(stopReceiver);
            }

            if (cancelReceiver != null) {
                unregisterReceiver(cancelReceiver);
            }

            if (pauseReceiver != null) {
                unregisterReceiver(pauseReceiver);
            }

            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);

            }
            if (networkCallback != null) {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            }
            // Clears the shared running flag in PlayerState so other code can see that the service
            // has ended.
            PlayerState.running = false;
            if (mp != null) {
                mp.release();
                mp.removeListener(this);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Runs on every start request, recording the instance and registering the listeners and
    // receivers. START_NOT_STICKY stops the system from recreating the service after it is killed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;

        registerPhoneStateListener();
        registerPlayReceiver();
        registerStopReceiver();
        registerCancelReceiver();
        registerPauseReceiver();
        registerConnectivityReceiver();

        return START_NOT_STICKY;
    }

    // Static helpers used from inner listeners; each one forwards to the given service instance.
    public static void setPlaybackState(RadioPlayerService context, String state) {
        context.updateNotification(state);
    }

    public static void setConnectivityLost(RadioPlayerService context, boolean connectivityLost) {
        context.connectivityLost = connectivityLost;
    }

    public static boolean isConnectivityLost(RadioPlayerService context) {
        return context.connectivityLost;
    }

    public static void dismissNotification(RadioPlayerService context) {
        context.cancelNotification();
    }

    public static RemoteViews getSmallNotificationViews(RadioPlayerService context) {
        return context.smallNotificationViews;
    }

    public static RemoteViews getBigNotificationViews(RadioPlayerService context) {
        return context.bigNotificationViews;
    }

    // Static accessors for the state that initialize set; they return whatever was stored last.
    public static Context getActiveContext() {
        return activeContext;
    }

    public static int getSourceType() {
        return sourceType;
    }

    public static Radio getCurrentRadio() {
        return currentRadio;
    }
}
