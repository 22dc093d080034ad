/*
 * Checks the composer's two-level instrument menu: a category list that opens an instrument list,
 * the home toggle that returns from instruments to categories or leaves the screen, and choosing
 * an instrument, which ends eraser mode and sets what a tap places. Each test starts a new Desert
 * song through TestSupport with tutorials skipped.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentCategory;
import com.talvato.sas.kids.model.InstrumentCategoryDescription;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.view.NoteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstrumentMenuTest {

    @Test
    public void categoriesOpenInstrumentsAndAChosenInstrumentBecomesCurrent() {
        TestSupport.skipTutorials();
        // These settings are applied before newSong so the composer reads them when it is created.
        TestSupport.setMetronome(false);
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.DESERT);
        ComposingActivity activity = controller.get();
        // The note view is given a size so that tap coordinates map to cells.
        NoteView noteView = TestSupport.sizedNoteView(activity);
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.layout_menu_categories);
        ViewGroup instruments = (ViewGroup) activity.findViewById(R.id.layout_menu_instruments);
        ToggleButton home = (ToggleButton) activity.findViewById(R.id.button_home);
        ToggleButton erase = (ToggleButton) activity.findViewById(R.id.button_erase);

        // Seven categories are expected, with the drums category at index 5 found through the
        // tag's name.
        assertEquals(7, categories.getChildCount());
        assertEquals(InstrumentCategory.DRUMS.name,
                ((InstrumentCategoryDescription) categories.getChildAt(5).getTag()).getName());

        // A category opens its instruments; home goes back to the categories.
        categories.getChildAt(5).performClick();
        assertEquals(View.VISIBLE, instruments.getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        // Drums is expected to offer nine instruments.
        assertEquals(9, instruments.getChildCount());
        // Home is unchecked while instruments show and checked again once the categories return,
        // so its state follows which level is visible.
        assertFalse(home.isChecked());
        home.performClick();
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(View.GONE, instruments.getVisibility());
        assertTrue(home.isChecked());

        // Choosing an instrument leaves eraser mode, shows its name and returns to the categories.
        erase.performClick();
        assertTrue(erase.isChecked());
        categories.getChildAt(1).performClick();
        // The first instrument of the category at index 1 is expected to be the violin.
        instruments.getChildAt(0).performClick();
        assertFalse(erase.isChecked());
        assertEquals(View.VISIBLE, categories.getVisibility());
        TextView status = (TextView) activity.findViewById(R.id.edit_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.instrument_violin), status.getText().toString());

        // The tap places a note with the instrument just chosen.
        TestSupport.tap(noteView, 3, 4);
        assertEquals(Instrument.VIOLIN.getDescription(), activity.mSongEditor.getNote(3, 4).getInstrument());
        TestSupport.close(controller);
    }

    @Test
    public void homeActsAsBackWhenTheCategoriesShow() {
        TestSupport.skipTutorials();
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.DESERT);
        ComposingActivity activity = controller.get();
        ToggleButton home = (ToggleButton) activity.findViewById(R.id.button_home);

        // With the categories already on screen, the click leaves home checked and finishes the
        // activity instead of switching menus.
        home.performClick();

        assertTrue(home.isChecked());
        assertTrue(activity.isFinishing());
        TestSupport.close(controller);
    }
}
