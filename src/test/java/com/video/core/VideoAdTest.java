/*
 * Checks under Robolectric that showing a video ad first logs the ad's url under Logger's tag,
 * then hands the type "Video" and the url to the host. A second show with a null host must throw
 * NullPointerException, yet the log line for the new url must already be written. This proves the
 * logging comes before the host is used.
 */
package com.video.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.client.AdHost;
import com.android.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    /**
     * Returns the newest message under Logger's tag; with no messages, the get throws an index
     * exception.
     */
    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void showLogsTheUrlThenShowsOnTheHost() {
        VideoAd ad = new VideoAd();
        ad.url = "https://ads.test/clip.mp4";
        final List<String> shown = new ArrayList<String>();
        ad.show(new AdHost() {
            @Override
            public void show(String type, String url) {
                shown.add(type + " " + url);
            }
        });
        assertEquals("show video at : https://ads.test/clip.mp4", lastLog());
        assertEquals("[Video https://ads.test/clip.mp4]", shown.toString());

        ad.url = "https://ads.test/other.mp4";
        try {
            ad.show(null);
            fail();
        } catch (NullPointerException e) {
            // The message names the second url, so the throw happened after logging.
            assertEquals("show video at : https://ads.test/other.mp4", lastLog());
        }
    }
}
