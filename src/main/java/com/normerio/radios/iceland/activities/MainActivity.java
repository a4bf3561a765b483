package com.normerio.radios.iceland.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.normerio.radios.iceland.R;
import com.normerio.radios.iceland.models.Radio;
import com.normerio.radios.iceland.services.RadioPlayerService;

import androidx.core.content.PermissionChecker;
import androidx.core.os.BuildCompat;

// Plays the station given in its Intent (extras radio_name, radio_url, radio_image).
public class MainActivity extends Activity {
    public boolean bound;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((RadioPlayerService.LocalBinder) service).getService().setupPlayerListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // The source type tells RadioPlayerService which screen to show player errors on.
    protected int getSourceType() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Radio radio = new Radio();
        radio.radio_name = getIntent().getStringExtra("radio_name");
        radio.radio_url = getIntent().getStringExtra("radio_url");
        radio.radio_image = getIntent().getStringExtra("radio_image");
        if (radio.radio_url == null) {
            return;
        }
        // Android 12 and above deliver call states only with READ_PHONE_STATE.
        if (BuildCompat.isAtLeastS() && PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
        RadioPlayerService.initialize(this, radio, getSourceType());
        Intent intent = new Intent(this, RadioPlayerService.class);
        startService(intent);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // A new start command lets the service register its call listener once the permission is given.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (bound && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, RadioPlayerService.class));
        }
    }

    public void showPlayerError() {
        Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
    }

    // Unbinds and stops the service, so that the next station starts a fresh one.
    public void onRadioStopped() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        stopService(new Intent(this, RadioPlayerService.class));
    }
}
