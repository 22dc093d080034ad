/*
 * Robolectric tests of the template chooser: its grid of two rows of four template buttons, what
 * choosing a template starts and stores, and the back button. Each open builds a fresh activity,
 * while preferences written by one activity stay in place for the next within a test.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.tutorial.TutorialFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest {

    private ChooseTemplateActivity open() {
        return Robolectric.buildActivity(ChooseTemplateActivity.class).setup().get();
    }

    @Test
    public void choosingATemplateOpensItsDefaultSongAndClosesTheChooser() {
        ChooseTemplateActivity activity = open();
        TableLayout grid = (TableLayout) activity.findViewById(R.id.layout_template_grid);
        // The grid has two rows of four buttons, each tagged with its Template, with Sea first.
        assertEquals(2, grid.getChildCount());
        TableRow first = (TableRow) grid.getChildAt(0);
        TableRow second = (TableRow) grid.getChildAt(1);
        assertEquals(4, first.getChildCount());
        assertEquals(4, second.getChildCount());
        assertEquals(Template.SEA, first.getChildAt(0).getTag());

        // The jungle is the fourth template: last in the first row.
        first.getChildAt(3).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposingActivity.class.getName(), intent.getComponent().getClassName());
        // The composer receives SongData for a new song: the template's id, its default tempo and
        // a null cipher.
        SongData data = (SongData) intent.getSerializableExtra(ComposingActivity.DATA_EXTRA);
        assertEquals(Template.JUNGLE.getId(), data.templates);
        assertEquals(Template.JUNGLE.getDescription().getTempo(), data.tempo);
        assertEquals(null, data.cipher);
        // Choosing a template also finishes the chooser.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void togglesStartFromWhatIsStoredAndAreSavedOnChoice() {
        // Nothing stored: tutorial and metronome count as on.
        ChooseTemplateActivity activity = open();
        ToggleButton tutorial = (ToggleButton) activity.findViewById(R.id.button_tutorial);
        ToggleButton metronome = (ToggleButton) activity.findViewById(R.id.button_metronome);
        assertTrue(tutorial.isChecked());
        assertTrue(metronome.isChecked());

        // Both toggles are turned off, then a template is chosen, which is when the toggle states
        // are saved.
        tutorial.performClick();
        metronome.performClick();
        ((TableRow) ((TableLayout) activity.findViewById(R.id.layout_template_grid)).getChildAt(0)).getChildAt(0).performClick();

        // Turning the tutorial off disables both the basic tutorial and its request. The metronome
        // flag is read with a default of true, so a stored false can be told apart from nothing
        // stored.
        assertFalse(TutorialFactory.isTutorialEnabled(activity, TutorialFactory.Tutorial.BASIC));
        assertFalse(TutorialFactory.isTutorialRequestEnabled(activity));
        assertFalse(Settings.getEditorPreferences(activity).getBoolean("metronome_enabled", true));

        // Reopened, the chooser shows the stored choices; turning the tutorial back on requests it again.
        activity = open();
        tutorial = (ToggleButton) activity.findViewById(R.id.button_tutorial);
        assertFalse(tutorial.isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.button_metronome)).isChecked());
        // Turning the tutorial back on and choosing the first template of the second row enables
        // the request again.
        tutorial.performClick();
        ((TableRow) ((TableLayout) activity.findViewById(R.id.layout_template_grid)).getChildAt(1)).getChildAt(0).performClick();
        assertTrue(TutorialFactory.isTutorialRequestEnabled(activity));
    }

    @Test
    public void backClosesTheChooser() {
        ChooseTemplateActivity activity = open();
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
        // Back finishes the chooser without starting any activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
