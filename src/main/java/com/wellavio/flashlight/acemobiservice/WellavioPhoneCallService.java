/*
 * Runs the camera torch as a started service: a start intent with "lightIsOn" either opens the
 * camera and lights it or darkens it and releases the camera. A steady light is a single torch
 * change. The SOS and strobe modes run the blink runnable on a main-thread handler, which reposts
 * itself with the next duration from the mode's array. Every torch change goes through setTorch,
 * which also broadcasts the new state. The static lightOn flag tells other code whether the light
 * is meant to be on.
 */
package com.wellavio.flashlight.acemobiservice;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

/**
 * Drives the camera torch from start intents: "lightIsOn" 1 or 0 switches the light on or off,
 * "sos_state" picks the mode (0 SOS, 1 steady, 2 strobe, 5 fast strobe). Each time the torch goes
 * on or off it broadcasts "com.light.on.off" with "isOn".
 */
public class WellavioPhoneCallService extends Service {
    /**
     * True while the light is switched on, steady or blinking.
     */
    public static boolean lightOn;

    // Durations in ms, alternately on and off: ... --- ... and a pause.
    private static final long[] SOS = {200, 200, 200, 200, 200, 600, 600, 200, 600, 200, 600, 600,
            200, 200, 200, 200, 200, 1400};
    /**
     * Each strobe has one on and one off phase: 400 ms per flash here, 160 ms for the fast one.
     */
    private static final long[] STROBE = {200, 200};
    private static final long[] FAST_STROBE = {80, 80};

    private Handler handler = new Handler();
    private Camera camera;
    /**
     * Kept across starts and changed only by a start carrying "sos_state"; 1, or any value with no
     * pattern, means steady.
     */
    private int sosState = 1;
    /**
     * Index into the current pattern: even indexes are on phases and odd ones are off phases.
     */
    private int step;

    private Runnable blink = new Runnable() {
        @Override
        public void run() {
            long[] pattern = pattern();
            // An even step lights the torch and an odd step darkens it, and that same step's
            // duration is how long the phase lasts. For example, SOS step 6 is on for 600 ms and
            // step 17 is the 1400 ms pause, so one SOS round takes 6800 ms.
            setTorch(step % 2 == 0);
            handler.postDelayed(blink, pattern[step]);
            // The step advances after posting, so the delay belongs to the phase just set. Every
            // pattern has an even length, so wrapping to 0 always resumes with an on phase.
            step = (step + 1) % pattern.length;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no "lightIsOn" only keeps the service running.
        if (intent != null && intent.hasExtra("lightIsOn")) {
            // A missing "sos_state" keeps the previous mode, so "lightIsOn" 1 on its own relights
            // in the last chosen mode.
            sosState = intent.getIntExtra("sos_state", sosState);
            if (intent.getIntExtra("lightIsOn", 0) == 1) {
                lightUp();
            } else {
                lightDown();
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which the check
        // above ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        lightDown();
        super.onDestroy();
    }

    /**
     * The blink pattern of the current mode, or null for a steady light.
     */
    private long[] pattern() {
        switch (sosState) {
            case 0:
                return SOS;
            case 2:
                return STROBE;
            case 5:
                return FAST_STROBE;
            default:
                return null;
        }
    }

    private void lightUp() {
        // Stops any running blink loop first, so a new mode never runs beside the old one.
        handler.removeCallbacks(blink);
        // The camera is opened once and kept for later on commands. Without camera permission it
        // stays null and the command changes nothing.
        if (camera == null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                // null where the device has no back camera
                camera = Camera.open();
                if (camera != null) {
                    camera.startPreview();
                }
            } catch (RuntimeException e) {
                // If open throws, camera stays null and the check below returns with no broadcast.
                e.printStackTrace();
            }
        }
        if (camera == null) {
            return;
        }
        lightOn = true;
        // Restarting at step 0 makes every pattern begin with an on phase.
        step = 0;
        if (pattern() == null) {
            // This also runs when the torch is already on, so a repeated on command broadcasts
            // again.
            setTorch(true);
        } else {
            // The runnable is run directly rather than posted, so the first on phase starts at
            // once.
            blink.run();
        }
    }

    private void lightDown() {
        handler.removeCallbacks(blink);
        // lightOn is cleared even with no camera open, but only an open camera gives an off
        // broadcast before it is released; the next on command reopens it.
        lightOn = false;
        if (camera != null) {
            setTorch(false);
            camera.release();
            camera = null;
        }
    }

    private void setTorch(boolean on) {
        // Needs an open camera; removeCallbacks in lightDown keeps blink from reaching this after
        // release.
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        sendBroadcast(new Intent("com.light.on.off").putExtra("isOn", on));
    }
}
