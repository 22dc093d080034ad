/*
 * Exercises the home screen: launching through the splash, the four navigation buttons, the
 * multiplication question that guards the mail link, and when the review prompt appears across
 * repeated openings. fromSplash is also used outside this class to get a home screen the way a
 * launch would. askAdult reads the question's two digits and hands back their product through a
 * one-element array. openHome builds a fresh home screen and leaves the prompt it showed, if any,
 * in mPrompt for the rating tests to inspect.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Starts the app from its launcher entry and returns the home screen the splash opens. */
    static HomeScreenActivity fromSplash() {
        // A launcher-style intent, so the splash starts as it would from the device's app icon.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.talvato.sas.kids", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the paused main looper's clock by two seconds so the splash's delayed work
        // runs; after that the next started activity is the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Dialog button handling is posted to the main looper, so it is run before the caller
        // checks the outcome.
        TestSupport.idleMain();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        // Screens that load in the background finish that work during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starting a screen that the manifest does not declare now throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeScreenActivity home = fromSplash();
        int[] buttons = {R.id.button_create_song, R.id.button_open_songs, R.id.button_open_grooves, R.id.button_about};
        Class<?>[] screens = {ChooseTemplateActivity.class, MySongListActivity.class, GrooveListActivity.class,
                AboutActivity.class};
        // buttons and screens are parallel arrays: the button at index i must start screens[i].
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup();
            // Each screen is built from the captured intent and must not finish itself straight
            // away, e.g. for missing extras.
            assertFalse(screen.get().isFinishing());
            // Each screen is torn down before the next button is tried.
            screen.pause().stop().destroy();
        }
    }

    /** Opens the adult question from the link and returns it with the right answer. */
    private static AlertDialog askAdult(HomeScreenActivity home, int[] answer) {
        home.findViewById(R.id.musiquest_link).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // Only single digits match, so the product is between 0 and 81; for "What is 7 x 8?"
        // answer[0] becomes 56.
        Matcher m = Pattern.compile("What is (\\d) x (\\d)\\?")
                .matcher(shadowOf(question).getMessage().toString());
        assertTrue(m.matches());
        answer[0] = Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
        return question;
    }

    @Test
    public void rightProductOpensMailChooserWithTheMessage() {
        HomeScreenActivity home = fromSplash();
        int[] answer = new int[1];
        AlertDialog question = askAdult(home, answer);
        ((EditText) shadowOf(question).getView()).setText(String.valueOf(answer[0]));
        click(question, AlertDialog.BUTTON_POSITIVE);

        // The mail intent is wrapped in a chooser, so the chooser is what the activity starts.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient array must hold exactly the one configured address.
        assertArrayEquals(new String[] {"contact@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Learn More About "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("just send this email"));
    }

    @Test
    public void wrongOrEmptyAnswerIsRefusedAndCancelClosesTheQuestion() {
        HomeScreenActivity home = fromSplash();
        int[] answer = new int[1];
        // The first pass types the product plus one, which can never be correct; the second leaves
        // the field empty.
        for (boolean empty : new boolean[] {false, true}) {
            AlertDialog question = askAdult(home, answer);
            ((EditText) shadowOf(question).getView()).setText(empty ? "" : String.valueOf(answer[0] + 1));
            click(question, AlertDialog.BUTTON_POSITIVE);
            AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(sorry.isShowing());
            assertEquals("Sorry, wrong answer.", shadowOf(sorry).getMessage().toString());
            // Dismissing the apology makes the next askAdult pick up its own new question as the
            // latest dialog.
            sorry.dismiss();
        }
        AlertDialog question = askAdult(home, answer);
        click(question, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(question.isShowing());
        // Cancelling starts nothing, so no mail chooser was queued.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Written by openHome and read by the rating tests after each opening.
     */
    private AlertDialog mPrompt;

    /** Opens the home screen once more; mPrompt is the rating prompt that opening showed, if any. */
    private HomeScreenActivity openHome() {
        // Clearing recorded dialogs keeps a prompt from an earlier opening from being counted
        // again.
        ShadowAlertDialog.reset();
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so one already dismissed does not read as a new
        // prompt.
        mPrompt = latest != null && latest.isShowing() ? latest : null;
        if (mPrompt != null) {
            assertEquals(controller.get().getString(R.string.dialog_prompt_review_message),
                    shadowOf(mPrompt).getMessage().toString());
        }
        return controller.get();
    }

    @Test
    public void acceptingTheSixthOpeningPromptOpensTheStorePageAndItNeverShowsAgain() {
        // Openings are counted across separate activity instances, so the count persists outside
        // any one home screen; the first five show no prompt.
        for (int opening = 1; opening <= 5; opening++) {
            openHome();
            assertNull(mPrompt);
        }
        HomeScreenActivity home = openHome();
        click(mPrompt, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the app's package name as its id query parameter.
        assertEquals(home.getPackageName(), store.getData().getQueryParameter("id"));
        // Openings 7 to 55 include 26 and 51, where a rejected prompt would return; after
        // acceptance none may appear.
        for (int opening = 7; opening <= 55; opening++) {
            openHome();
            assertNull("opening " + opening, mPrompt);
        }
    }

    @Test
    public void rejectedPromptReturnsOnlyOnThe26thAnd51stOpening() {
        for (int opening = 1; opening <= 60; opening++) {
            HomeScreenActivity home = openHome();
            // A rejected prompt returns 20 openings later and then 25 after that; openings 52 to
            // 60 must stay quiet.
            boolean due = opening == 6 || opening == 26 || opening == 51;
            assertEquals("opening " + opening, due, mPrompt != null);
            if (due) {
                click(mPrompt, AlertDialog.BUTTON_NEGATIVE);
                assertFalse(mPrompt.isShowing());
                // Rejecting starts nothing, unlike accepting.
                assertNull(shadowOf(home).getNextStartedActivity());
            }
        }
    }
}
