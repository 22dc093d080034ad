/*
 * Starts the splash screen the way the launcher would and checks that it shows the app name and
 * waits without starting anything. After two seconds of main-looper time it must have started the
 * home screen and be finishing. The home screen is then built from that same intent to prove it
 * opens. The test ends by checking that the logger writes to logcat and that non-ASCII text and
 * the exception's message survive.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvato.sas.generic.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartShowsSplashThenOpensHomeAndFinishes() {
        // An explicit launcher intent gives the activity the same action, category and component a
        // real launcher start would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.talvato.sas.kids", "com.talvato.sas.kids.SplashActivity");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();

        ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
        // The first child of the content frame is cast to a TextView, so the splash must put its
        // title view there first.
        assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
        assertFalse(splash.isFinishing());
        // Nothing may be started before the delay has run.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Advancing the main looper's clock by two seconds runs every delayed post due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building the home screen from the captured intent checks that what the splash sent is
        // enough to open it.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        assertNotNull(home.findViewById(R.id.button_create_song));
        System.out.println("Launcher start: SplashActivity opened " + home.getLocalClassName());

        // From the start on, logging goes to logcat, and text with an exception keeps its letters.
        Logger.getLogger(SplashActivity.class).error("Gr\u00fc\u00dfe", new IllegalStateException("T\u00fcr"));
        // get(0) takes the first entry under this tag, so no earlier code in this test may log
        // under it.
        String logged = ShadowLog.getLogsForTag("com.talvato.sas").get(0).msg;
        assertTrue(logged, logged.contains("[ERROR] Gr\u00fc\u00dfe") && logged.contains("IllegalStateException: T\u00fcr"));
    }
}
