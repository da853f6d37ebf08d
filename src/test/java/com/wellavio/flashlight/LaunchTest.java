/*
 * Launches the app through Host and checks the splash screen's timing and the behaviour every
 * screen shares. With camera permission, the splash lights the torch and opens the main screen
 * about two seconds after launch. Without it, the splash asks for the camera, and either answer
 * opens the main screen 300 ms later. Skip opens the main screen at once with no torch change.
 * Back closes the splash, darkens the light and opens nothing.
 */
package com.wellavio.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.android.util.Logger;
import com.cl.brightest.flashlight.R;
import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The splash screen and every screen's base, run as the app is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Host host = new Host();

    private boolean askedForFullScreenAd() {
        // Scans every line under Logger's tag for the exact request of the "full_start"
        // full-screen ad.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.msg.equals("showFullScreen full_start")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The splash stays up until ms from now, then the main screen opens and the splash closes.
     */
    private void expectMainScreenAfter(LoadingActivity splash, long ms) {
        // Checks a 200 ms window: with ms 300 the splash is still on top 200 ms from now and the
        // main screen is open by 400 ms.
        host.idle(ms - 100);
        assertSame(splash, host.top().get());
        host.idle(200);
        assertTrue(host.top().get() instanceof WellaVioMainActivity);
        assertTrue(splash.isDestroyed());
        assertTrue(askedForFullScreenAd());
    }

    @Test
    public void launchWithPermissionLightsTorchThenOpensMainScreen() {
        // App started the service as the process began.
        assertEquals(WellavioPhoneCallService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.grantCamera();
        LoadingActivity splash = host.launch();
        assertTrue(splash.findViewById(R.id.tv_skip).isShown());
        host.idle(700);
        assertTrue(host.torch.isEmpty());
        host.idle(200);
        // The single on broadcast arrives between 700 and 900 ms after launch.
        assertEquals(Arrays.asList(true), host.torch);
        // Counting from 900 ms, the main screen opens between 1900 and 2100 ms after launch.
        expectMainScreenAfter(splash, 1100);
        // The torch stays on after the splash hands over to the main screen.
        assertTrue(WellavioPhoneCallService.lightOn);
    }

    @Test
    public void launchWithoutPermissionAsksForCamera() {
        LoadingActivity splash = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // An interrupted request leaves the splash up.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        host.idle(3000);
        assertSame(splash, host.top().get());

        // Denied: no service start, the main screen 300 ms later.
        host.answer(false);
        // A denial starts no service, so the light stays off.
        assertNull(shadowOf(host.app).peekNextStartedService());
        expectMainScreenAfter(splash, 300);
        assertFalse(WellavioPhoneCallService.lightOn);

        // Granted: the service starts, the main screen 300 ms later.
        splash = host.launch();
        host.answer(true);
        assertEquals(WellavioPhoneCallService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        expectMainScreenAfter(splash, 300);
    }

    @Test
    public void skipOpensMainScreenAndDropsLightCommand() {
        host.grantCamera();
        host.launch().findViewById(R.id.tv_skip).performClick();
        host.pump();
        assertTrue(host.top().get() instanceof WellaVioMainActivity);
        assertTrue(askedForFullScreenAd());
        host.idle(3000);
        // The light command the splash would have sent never arrives, even 3 s later.
        assertTrue(host.torch.isEmpty());
        // Only the main screen remains, so skipping did not leave a delayed second open pending.
        assertEquals(1, host.screens.size());
    }

    @Test
    public void backOnSplashTurnsLightOffAndCloses() {
        host.grantCamera();
        LoadingActivity splash = host.launch();
        // By 900 ms the torch is on, so back has something to turn off.
        host.idle(900);
        splash.onBackPressed();
        host.pump();
        assertEquals(Arrays.asList(true, false), host.torch);
        assertFalse(WellavioPhoneCallService.lightOn);
        assertTrue(splash.isDestroyed());
        host.idle(3000);
        // No delayed main screen opens after the splash closed.
        assertEquals(Collections.emptyList(), host.screens);
    }

    @Test
    public void everyScreenHasTheBaseBehaviour() {
        host.grantCamera();
        host.launch();
        // The first pass checks the splash; its idle(2100) brings the main screen to the top for
        // the second pass.
        for (int i = 0; i < 2; i++) {
            Activity screen = host.top().get();
            assertTrue(EventBus.getDefault().isRegistered(screen));
            assertTrue((screen.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
            int statusBar = ((MyBaseActivity) screen).getStatusBarHeight(screen);
            assertTrue(statusBar > 0);
            // The title bar spacer is sized to the status bar height, which must be non-zero.
            assertEquals(statusBar, screen.findViewById(R.id.view_title_bar).getHeight());
            View decor = screen.getWindow().getDecorView();
            // A visibility change of 0 simulates the system bars reappearing; the screen must set
            // immersive sticky again.
            decor.dispatchSystemUiVisibilityChanged(0);
            assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
            host.idle(2100);
            if (i == 0) {
                // Only the splash is checked here, because it was destroyed during the idle and
                // must have left EventBus.
                assertFalse(EventBus.getDefault().isRegistered(screen));
            }
        }
    }
}
