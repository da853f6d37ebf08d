/*
 * Drives the service directly with start intents and records each "com.light.on.off" broadcast as
 * a signed uptime: positive for on, negative for off. Moving the main looper's clock runs the
 * blink runnable's posted steps. The recorded times then give the exact length of every phase in
 * the steady, SOS, strobe and fast strobe modes.
 */
package com.wellavio.flashlight.acemobiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The light service, driven by start intents as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class WellavioPhoneCallServiceTest {
    private Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created once per test, since JUnit makes a new instance for each test.
     */
    private ServiceController<WellavioPhoneCallService> service =
            Robolectric.buildService(WellavioPhoneCallService.class).create();
    // Each torch change: +time when it goes on, -time when it goes off.
    private List<Long> changes = new ArrayList<Long>();

    @Before
    public void setUp() {
        // lightOn is static, so it is reset before each test.
        WellavioPhoneCallService.lightOn = false;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long time = SystemClock.uptimeMillis();
                changes.add(intent.getBooleanExtra("isOn", false) ? time : -time);
            }
        }, new IntentFilter("com.light.on.off"));
    }

    private void start(Intent intent) {
        // Every start uses startId 1. idle(0) then runs whatever is already due without moving the
        // clock.
        service.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void light(int on) {
        start(new Intent().putExtra("lightIsOn", on));
    }

    private void light(int on, int sosState) {
        start(new Intent().putExtra("lightIsOn", on).putExtra("sos_state", sosState));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * How long each on phase lasted, in ms.
     */
    private List<Long> onPhases() {
        List<Long> phases = new ArrayList<Long>();
        // Pairs each on entry with the following off entry: +1000 then -1200 gives 200. A trailing
        // on with no off is ignored.
        for (int i = 0; i + 1 < changes.size(); i += 2) {
            assertTrue(changes.get(i) > 0 && changes.get(i + 1) < 0);
            phases.add(-changes.get(i + 1) - changes.get(i));
        }
        return phases;
    }

    @Test
    public void turnsTheTorchOnAndOff() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Without "lightIsOn", the start changes nothing.
        start(new Intent());
        assertFalse(WellavioPhoneCallService.lightOn);
        light(1);
        assertTrue(WellavioPhoneCallService.lightOn);
        light(0);
        assertFalse(WellavioPhoneCallService.lightOn);
        assertEquals(2, changes.size());
        // On, then off.
        assertEquals(Arrays.asList(0L), onPhases());
    }

    @Test
    public void sosAndStrobeBlink() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        light(1, 0);
        // One round: ... --- ... then a pause of 1400 ms.
        idle(6700);
        // After 6700 ms all 18 changes of the round are in, the last an off with its 1400 ms
        // pause. At 6800 ms the next round's first on makes 19.
        assertEquals(Arrays.asList(200L, 200L, 200L, 600L, 600L, 600L, 200L, 200L, 200L), onPhases());
        idle(100);
        assertEquals(19, changes.size());

        changes.clear();
        light(1, 2);
        // Strobe changes at 0, 200, 400, 600 and 800 ms give 5 changes; the on at 800 has no off
        // yet.
        idle(950);
        assertEquals(Arrays.asList(200L, 200L), onPhases());
        assertEquals(5, changes.size());

        changes.clear();
        light(1, 5);
        // Fast strobe changes every 80 ms from 0 to 880 give 12 changes.
        idle(950);
        assertEquals(12, changes.size());
        assertEquals(80L, (long) onPhases().get(0));

        // Off stops the blinking.
        changes.clear();
        light(0);
        idle(1000);
        // The single change is the off broadcast; no blink step runs afterward.
        assertEquals(1, changes.size());
        assertFalse(WellavioPhoneCallService.lightOn);
    }

    @Test
    public void lightIsOnKeepsTheMode() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Steady at first.
        light(1);
        idle(1000);
        assertEquals(1, changes.size());
        light(0);
        light(1, 2);
        // An off without "sos_state" keeps mode 2, so the plain on below strobes.
        light(0);

        changes.clear();
        light(1);
        idle(950);
        assertEquals(5, changes.size());
    }

    @Test
    public void lightStaysOffWhenTheCameraCannotOpen() {
        // No camera permission is granted, so the camera never opens: no broadcast, and lightOn
        // stays false.
        light(1);
        idle(1000);
        assertFalse(WellavioPhoneCallService.lightOn);
        assertTrue(changes.isEmpty());
    }
}
