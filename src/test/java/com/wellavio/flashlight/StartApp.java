/*
 * Launches the app once with camera permission already granted and runs 2.5 s of clock. Host
 * prints the screens and torch changes along the way.
 */
package com.wellavio.flashlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does, with Robolectric as the Android host, and prints each screen
 * that opens and each torch change. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        // The camera prompt was answered yes on an earlier start.
        host.grantCamera();
        host.launch();
        // 2500 ms passes the 2100 ms by which the main screen has opened.
        host.idle(2500);
    }
}
