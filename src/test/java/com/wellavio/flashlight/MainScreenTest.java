/*
 * Opens the main screen through a full launch and checks its switch, its 100-page mode pager, the
 * lamp image and its return from the background. It also checks the rating, update and exit
 * dialogs. The service receives every intent the screen sends, so assertions read lightOn, the
 * torch broadcasts and host.sent. The "call_sos_setting" preferences persist across launches
 * within one test, so tests launch repeatedly and steer the prompts by writing keys first.
 */
package com.wellavio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cl.brightest.flashlight.R;
import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;
import com.wellavio.flashlight.util.StatsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The main screen as the app opens it, with the real service running the intents that it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Host host = new Host();
    private SharedPreferences prefs = host.app.getSharedPreferences("call_sos_setting", 0);

    /**
     * Launches the app with the camera granted and moves past the splash.
     */
    private WellaVioMainActivity openMain() {
        host.grantCamera();
        host.launch();
        // 2100 ms is past the point by which the splash has opened the main screen.
        host.idle(2100);
        return (WellaVioMainActivity) host.top().get();
    }

    private static int image(Activity screen, int id) {
        // Reads the resource id the ImageView's drawable was created from, through its shadow.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Asserts the switch, lamp and arrow images of the on or off state.
     */
    private static void assertImages(Activity screen, boolean on) {
        assertEquals(on ? R.mipmap.on : R.mipmap.off, image(screen, R.id.main_switch));
        assertEquals(on ? R.mipmap.main_light_on : R.mipmap.main_light_off, image(screen, R.id.main_light));
        assertEquals(on ? R.mipmap.arrow_on : R.mipmap.arrow_off, image(screen, R.id.main_sos_arrow));
    }

    /**
     * The dialog on screen if it holds the view id, else null.
     */
    private static Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog counts, and only while showing, so a view id unique to a prompt
        // identifies which prompt is up.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }

    private Intent lastSent() {
        return host.sent.get(host.sent.size() - 1);
    }

    @Test
    public void switchTurnsLightOffAndOn() {
        WellaVioMainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.main_sos_viewpager);
        // The main screen opens lit, carrying on the splash's torch.
        assertImages(main, true);
        pager.setCurrentItem(51, false);
        host.pump();

        main.findViewById(R.id.main_switch).performClick();
        host.pump();
        assertFalse(WellavioPhoneCallService.lightOn);
        assertImages(main, false);
        // Switching off moves the pager from 51 back to page 49.
        assertEquals(49, pager.getCurrentItem());

        main.findViewById(R.id.main_switch).performClick();
        host.pump();
        assertTrue(WellavioPhoneCallService.lightOn);
        assertImages(main, true);
    }

    @Test
    public void pagerSlotsPickTheMode() {
        WellaVioMainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.main_sos_viewpager);
        // Pages 50 to 54 carry the labels "SOS", "0", "1", "2" and "3". The first four send modes
        // 0, 1, 2 and 5, and the fifth leaves the light off. For example, page 52 shows "1" and
        // sends sos_state 2, the strobe.
        assertEquals(100, pager.getAdapter().getCount());
        assertEquals(49, pager.getCurrentItem());
        String[] labels = {"SOS", "0", "1", "2", "3"};
        int[] modes = {0, 1, 2, 5};
        for (int slot = 0; slot < 5; slot++) {
            pager.setCurrentItem(50 + slot, false);
            host.pump();
            // The current page is the one at the pager's scroll position.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // Pages sit one page width apart, so the current page's left edge equals the
                // pager's scroll offset.
                if (page.getLeft() == pager.getScrollX()) {
                    assertEquals(labels[slot], ((TextView) page).getText().toString());
                }
            }
            assertEquals(slot < 4, WellavioPhoneCallService.lightOn);
            if (slot < 4) {
                assertEquals(1, lastSent().getIntExtra("lightIsOn", -1));
                assertEquals(modes[slot], lastSent().getIntExtra("sos_state", -1));
            }
        }

        // A swipe on the container, beside the narrow pager, moves it one page on.
        View container = main.findViewById(R.id.container);
        long now = SystemClock.uptimeMillis();
        float x = container.getWidth() - 10;
        // The finger goes down 10 px from the container's right edge, moves 20 px left, then moves
        // 0.7 of a pager width left. It lifts at 150 ms.
        float[] moves = {x, x - 20, x - pager.getWidth() * 0.7f};
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            container.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, action, moves[i], 10, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, moves[2], 10, 0));
        host.pump();
        // The swipe moves the pager from 54 to 55, and page 55 sends SOS as page 50 does.
        assertEquals(55, pager.getCurrentItem());
        assertEquals(0, lastSent().getIntExtra("sos_state", -1));
    }

    @Test
    public void lampFollowsTheTorch() {
        WellaVioMainActivity main = openMain();
        ((ViewPager) main.findViewById(R.id.main_sos_viewpager)).setCurrentItem(50, false);
        host.pump();
        // SOS: the first dot is 200 ms on, then 200 ms off.
        assertEquals(R.mipmap.main_light_on, image(main, R.id.main_light));
        host.idle(200);
        assertEquals(R.mipmap.main_light_off, image(main, R.id.main_light));
        host.idle(200);
        assertEquals(R.mipmap.main_light_on, image(main, R.id.main_light));
    }

    @Test
    public void returnShowsTheServiceState() {
        WellaVioMainActivity main = openMain();
        ActivityController<? extends Activity> screen = host.top();
        screen.pause().stop();
        // The light goes off while the screen is away.
        host.app.startService(new Intent(host.app, WellavioPhoneCallService.class).putExtra("lightIsOn", 0));
        host.pump();
        screen.restart().resume();
        host.pump();
        // On return, the images follow lightOn, which is now false.
        assertImages(main, false);

        screen.pause().stop();
        // "isOpenApp" true makes the returning screen force the light on.
        screen.newIntent(new Intent(host.app, WellaVioMainActivity.class).putExtra("isOpenApp", true));
        screen.restart().resume();
        host.pump();
        assertImages(main, true);
        assertTrue(WellavioPhoneCallService.lightOn);
        // The first tap after the forced on state turns the light off.
        main.findViewById(R.id.main_switch).performClick();
        host.pump();
        assertFalse(WellavioPhoneCallService.lightOn);
    }

    @Test
    public void ratingPromptOnLaunchesTwoToFour() {
        for (int launch = 1; launch <= 5; launch++) {
            Activity main = openMain();
            // The rating prompt is not up 8500 ms after the main screen opens, but is up by 9100
            // ms. This holds only on launches 2, 3 and 4.
            host.idle(8500);
            assertNull(dialogWith(R.id.security_good_tit));
            host.idle(600);
            Dialog prompt = dialogWith(R.id.security_good_tit);
            assertEquals(launch >= 2 && launch <= 4, prompt != null);
            if (prompt != null) {
                // Close only dismisses: the next launch asks again.
                prompt.findViewById(R.id.iv_comment_quit).performClick();
                // Close only dismisses the prompt, so it comes back on the next counted launch.
                assertFalse(prompt.isShowing());
            }
            main.finish();
            // Finishing and pumping destroys the main screen, so the next openMain is a fresh
            // launch.
            host.pump();
        }
    }

    @Test
    public void ratingButtonsStopThePrompt() {
        // A stored "isComment" of 1 makes the next launch a prompting one.
        prefs.edit().putInt("isComment", 1).commit();
        // Paused when the timer fires: no prompt this launch.
        Activity main = openMain();
        host.top().pause();
        // The screen is paused when the timer fires, so no prompt appears this launch.
        host.idle(9000);
        assertNull(dialogWith(R.id.security_good_tit));
        main.finish();
        host.pump();

        openMain();
        host.idle(9000);
        dialogWith(R.id.security_bad_tit).findViewById(R.id.security_bad_tit).performClick();
        // The bad button records "isHasComment", so no later launch prompts.
        assertTrue(prefs.getBoolean("isHasComment", false));
        assertNull(dialogWith(R.id.security_good_tit));

        // Resets both keys so the next launch prompts again for the good button.
        prefs.edit().putInt("isComment", 1).putBoolean("isHasComment", false).commit();
        openMain();
        host.idle(9000);
        dialogWith(R.id.security_good_tit).findViewById(R.id.security_good_tit).performClick();
        assertTrue(prefs.getBoolean("isHasComment", false));
        assertNull(dialogWith(R.id.security_good_tit));
        // The good button also starts an ACTION_VIEW store intent; it has no component, so Host
        // leaves it queued.
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cl.brightest.flashlight", store.getDataString());
    }

    @Test
    public void updatePromptWhenAnUpdateIsOut() {
        openMain().finish();
        host.pump();
        // With "isAppUpdate" unset, no update prompt appears.
        assertNull(dialogWith(R.id.btn_update_yes));

        prefs.edit().putBoolean("isAppUpdate", true).commit();
        for (int button : new int[]{R.id.btn_update_yes, R.id.tv_update_no, R.id.iv_update_quit}) {
            Activity main = openMain();
            Dialog prompt = dialogWith(R.id.btn_update_yes);
            prompt.findViewById(button).performClick();
            assertFalse(prompt.isShowing());
            main.finish();
            host.pump();
        }
        // Over all four launches and the three buttons, exactly one stats line is logged.
        assertEquals(1, ShadowLog.getLogsForTag(StatsLogger.TAG).size());
    }

    @Test
    public void backAsksBeforeClosing() {
        WellaVioMainActivity main = openMain();
        main.onBackPressed();
        // The exit_quxiao button closes the exit dialog and keeps the screen open.
        dialogWith(R.id.exit_quxiao).findViewById(R.id.exit_quxiao).performClick();
        host.pump();
        assertNull(dialogWith(R.id.exit_quxiao));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The exit_queren button closes the screen.
        dialogWith(R.id.exit_queren).findViewById(R.id.exit_queren).performClick();
        host.pump();
        assertTrue(main.isDestroyed());
    }

    @Test
    public void leavingTurnsTheLightOff() {
        openMain().finish();
        host.pump();
        assertFalse(WellavioPhoneCallService.lightOn);
        // The torch history must be exactly two on-and-off pairs, ending off once the main screen
        // is gone.
        assertEquals(Arrays.asList(true, false, true, false), host.torch);
    }
}
