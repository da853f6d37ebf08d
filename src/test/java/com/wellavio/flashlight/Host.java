/*
 * Stands in for the Android system around the app under Robolectric. Tests drive it through
 * launch, answer, idle and pump. pump drains the queues the shadow application records: each
 * service intent goes to one WellavioPhoneCallService built on first use. Each explicit activity
 * intent becomes a new screen on the stack, and each finishing screen is destroyed and removed. A
 * receiver records every torch broadcast, and screens and torch changes are printed.
 */
package com.wellavio.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Android host's part: launches the launcher entry, runs each service intent that the
 * app sends on one real WellavioPhoneCallService, opens each screen that the app starts, closes
 * each screen that finishes, and moves the clock. It prints each screen and torch change.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service intent delivered so far, in order; its size doubles as the startId.
     */
    final List<Intent> sent = new ArrayList<Intent>();
    final List<Boolean> torch = new ArrayList<Boolean>();
    /**
     * The back stack: the last entry is the screen on top.
     */
    final List<ActivityController<? extends Activity>> screens =
            new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Built from the first started-service intent and then reused, so every command reaches one
     * instance and its camera.
     */
    ServiceController<WellavioPhoneCallService> service;

    Host() {
        // A new process: the service's static flag starts false.
        WellavioPhoneCallService.lightOn = false;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean on = intent.getBooleanExtra("isOn", false);
                torch.add(on);
                System.out.println("torch " + (on ? "on" : "off"));
            }
        }, new IntentFilter("com.light.on.off"));
    }

    void grantCamera() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /**
     * Taps the launcher icon: the manifest's MAIN/LAUNCHER activity opens.
     */
    LoadingActivity launch() {
        // Resolves the launcher intent from the manifest; pump then opens it as the first screen.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump();
        return (LoadingActivity) top().get();
    }

    /**
     * Answers the screen's permission prompt as the user would.
     */
    void answer(boolean grant) {
        Activity activity = top().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granted before the callback, so a permission check made inside the callback already
            // sees it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    ActivityController<? extends Activity> top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /**
     * Moves the clock in steps of 100 ms, doing the host's part after each.
     */
    void idle(long ms) {
        // Moves in whole 100 ms steps, so a length that is not a multiple rounds up: idle(250)
        // runs steps at 0, 100 and 200, which is 300 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /**
     * Runs the pending service intents, opens the pending screens and closes the finished ones.
     */
    void pump() {
        boolean busy = true;
        // Repeats until a full pass finds nothing, since a started service or screen can queue
        // further starts or finishes.
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(WellavioPhoneCallService.class, intent).create();
                }
                sent.add(intent);
                // startId counts up 1, 2, 3 across all intents.
                service.withIntent(intent).startCommand(0, sent.size());
                busy = true;
            }
            // Peeks before taking, so an intent with no component, such as a store ACTION_VIEW,
            // stays queued for a test to read, and this loop stops at it.
            while ((intent = shadowOf(app).peekNextStartedActivity()) != null
                    && intent.getComponent() != null) {
                shadowOf(app).getNextStartedActivity();
                open(intent);
                busy = true;
            }
            // Iterates a copy because screens are removed inside the loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<ActivityController<? extends Activity>>(screens)) {
                if (screen.get().isFinishing()) {
                    // Only the top screen is still resumed; lower ones were paused and stopped
                    // when covered.
                    if (screen == top()) {
                        screen.pause().stop();
                    }
                    screen.destroy();
                    screens.remove(screen);
                    busy = true;
                }
            }
            // Runs work posted by the steps above before the next pass checks the queues again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void open(Intent intent) {
        if (top() != null) {
            // The covered screen is paused and stopped before the new one is set up through
            // create, start and resume.
            top().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("screen " + type.getSimpleName());
            screens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            // The component's class must be on the test classpath.
            throw new AssertionError(e);
        }
    }
}
