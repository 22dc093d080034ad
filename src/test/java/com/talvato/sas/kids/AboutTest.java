/*
 * Robolectric tests of the about screen and of the screens that play the open sound. Each screen
 * is reached by clicking through the home screen. The about text is checked for its bold section
 * titles and its three links, and each link click is read back as the intent the activity started.
 * A second test makes intent resolution fail so that the missing-mail-client alert appears.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.talvato.sas.generic.model.song.SoundPoolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** Opens a screen with a home-screen button, as a user does after the splash. */
    private static <A extends GenericActivity> ActivityController<A> openFromHome(int button, Class<A> type) {
        // setup runs create, start and resume on the activity built from the intent that the home
        // button started.
        HomeScreenActivity home = HomeScreenTest.fromSplash();
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The about text's links, in reading order. */
    private static ClickableSpan[] links(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // getSpans promises no order, so the links are sorted by where they start in the text.
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        return links;
    }

    private static String shown(TextView text, Object span) {
        Spanned spanned = (Spanned) text.getText();
        // The text a span covers, which for a link is what the user reads and taps.
        return spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
    }

    @Test
    public void aboutShowsTitledTextWhoseLinksOpenStoreAndMailAndBackCloses() {
        AboutActivity about = openFromHome(R.id.button_about, AboutActivity.class).get();
        TextView text = (TextView) about.findViewById(R.id.text_about);
        Spanned spanned = (Spanned) text.getText();
        for (int title : new int[] {R.string.about_text_title, R.string.about_text_privacy_title,
                R.string.about_text_sound_attribution_title, R.string.about_text_thanks_title}) {
            // Each of the four section titles appears followed by a colon.
            assertTrue(spanned.toString().contains(about.getString(title) + ":"));
        }
        StyleSpan[] bold = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        // Exactly the four titles are bold, the first being the about title with its colon.
        assertEquals(4, bold.length);
        assertEquals(about.getString(R.string.about_text_title) + ":", shown(text, bold[0]));

        ClickableSpan[] links = links(text);
        assertEquals(3, links.length);
        links[0].onClick(text);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link's visible text is the exact address it opens, and that address's id
        // parameter is the app's package.
        assertEquals(shown(text, links[0]), store.getDataString());
        assertEquals(about.getPackageName(), store.getData().getQueryParameter("id"));

        int[] mails = {R.string.about_text_support_mail, R.string.about_text_contact_us_mail};
        for (int i = 0; i < mails.length; i++) {
            assertEquals(about.getString(mails[i]), shown(text, links[i + 1]));
            links[i + 1].onClick(text);
            // Each mail link opens a chooser around a send intent with that single address and an
            // empty subject.
            Intent chooser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {about.getString(mails[i])}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }

        assertFalse(about.isFinishing());
        about.findViewById(R.id.button_back).performClick();
        // Back finishes the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void mailLinkWithoutMailClientShowsTheAlert() {
        AboutActivity about = openFromHome(R.id.button_about, AboutActivity.class).get();
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // screen then shows the alert instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        links((TextView) about.findViewById(R.id.text_about))[2].onClick(about.findViewById(R.id.text_about));
        assertNull(shadowOf(about).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(about.getString(R.string.contact_us_client_not_found), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void paperScreensPlayTheOpenSoundOnEveryStartAndReleaseItOnStop() {
        // The about and template screens are both expected to extend GenericPaperSoundActivity.
        int[] buttons = {R.id.button_about, R.id.button_create_song};
        Class<?>[] types = {AboutActivity.class, ChooseTemplateActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            @SuppressWarnings("unchecked")
            ActivityController<GenericPaperSoundActivity> screen =
                    openFromHome(buttons[i], (Class<GenericPaperSoundActivity>) types[i]);
            for (int start = 0; start < 2; start++) {
                // The manager is read again on each pass, because each start builds a new one.
                SoundPoolManager sounds = TestSupport.get(screen.get(), "mSoundPoolManager");
                ShadowSoundPool pool = TestSupport.soundPool(sounds);
                // Reporting the sample as loaded lets the play queued at start reach the pool.
                pool.notifyResourceLoaded(R.raw.open, true);
                assertTrue(types[i].getName(), pool.wasResourcePlayed(R.raw.open));
                screen.pause().stop();
                // After stop, the manager's pool field is null.
                assertNull(TestSupport.get(sounds, "mSoundPool"));
                // restart and resume run the start path again for the second pass.
                screen.restart().resume();
            }
            screen.pause().stop().destroy();
        }
    }
}
