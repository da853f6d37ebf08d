/*
 * Shows a splash screen that starts WellavioPhoneCallService, restores the saved lamp state and
 * then opens WellaVioMainActivity. With camera permission already granted, it posts two delayed
 * tasks on one Handler: at 800 ms a start intent carrying the saved lightIsOn, and at 2000 ms the
 * switch to the main screen followed by a ClientSdk full-screen call. Without permission it asks
 * for it, and onRequestPermissionsResult does the hand-over instead.
 */
package com.wellavio.flashlight;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;
import com.android.client.ClientSdk;
import com.cl.brightest.flashlight.R;

public class LoadingActivity extends MyBaseActivity {
    /**
     * Same preference file that WellaVioMainActivity uses for its prompt counters.
     */
    private SharedPreferences prefs;
    /**
     * Saved lamp state from the lightIsOn key; it defaults to true when never written, so a first
     * run sends lightIsOn 1.
     */
    private boolean lightOn;
    /**
     * Holds every delayed task of this screen, so removeCallbacksAndMessages(null) cancels all of
     * them at once.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        prefs = getSharedPreferences("call_sos_setting",
                MODE_PRIVATE);
        lightOn = prefs.getBoolean("lightIsOn", true);
        handler = new Handler();

        // Both branches request CAMERA under request code 1, which is the code
        // onRequestPermissionsResult matches.
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    LoadingActivity.this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(
                        LoadingActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            } else {
                ActivityCompat.requestPermissions(
                        LoadingActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }

        } else {
            startService(new Intent(LoadingActivity.this,
                    WellavioPhoneCallService.class));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent service = new Intent(LoadingActivity.this, WellavioPhoneCallService.class);
                    // The boolean goes out as an int, true as 1 and false as 0, the same int form
                    // every sender of lightIsOn in this code uses.
                    service.putExtra("lightIsOn", lightOn ? 1 : 0);
                    startService(service);
                }
            }, 800);


            // Runs after the 800 ms state intent has gone out; finish() takes the splash off the
            // back stack before the ClientSdk call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(LoadingActivity.this, WellaVioMainActivity.class));
                    finish();
                    ClientSdk.showFullScreen("full_start");
                }
            }, 2000);
        }


        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels both pending tasks so the main screen is not started a second time; the
                // 800 ms state intent is dropped too if it has not run yet.
                handler.removeCallbacksAndMessages(null);
                startActivity(new Intent(LoadingActivity.this, WellaVioMainActivity.class));
                finish();
                ClientSdk.showFullScreen("full_start");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clears pending tasks so leaving the splash cannot later open the main screen, then asks
        // the service for the off state.
        handler.removeCallbacksAndMessages(null);
        //启动默认关灯的service
        Intent service = new Intent(LoadingActivity.this, WellavioPhoneCallService.class);
        service.putExtra("lightIsOn", 0);
        startService(service);
        super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // On a grant the service is started here before the hand-over; on a denial only
                // the hand-over runs, after 300 ms either way. If the request is interrupted the
                // arrays are empty, nothing is posted, and the splash stays until skip or back.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startService(new Intent(LoadingActivity.this, WellavioPhoneCallService.class));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(LoadingActivity.this, WellaVioMainActivity.class));
                                finish();
                                ClientSdk.showFullScreen("full_start");
                            }
                        }, 300);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(LoadingActivity.this, WellaVioMainActivity.class));
                                finish();
                                ClientSdk.showFullScreen("full_start");
                            }
                        }, 300);
                    }
                }
            }
        }
    }
}
