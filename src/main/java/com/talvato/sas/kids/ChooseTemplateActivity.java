/*
 * Shows every template as a thumbnail button in a grid of four per row, with toggles for the basic
 * tutorial and the metronome. onCreate sets the layout, reads each toggle's starting state from
 * the tutorial settings and the editor preferences, then sizes and reveals the views and fills the
 * grid. Tapping a thumbnail saves both toggles, starts ComposingActivity with the template's
 * default song data and closes this screen.
 */
package com.talvato.sas.kids;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.tutorial.TutorialFactory;
import com.talvato.sas.kids.util.UIUtil;
import com.talvato.sas.kids.view.DefaultHighlightButton;

public class ChooseTemplateActivity extends GenericPaperSoundActivity {

	private ToggleButton mTutorialButton;
	private ToggleButton mMetronomeButton;
	/**
	 * Tutorial state at screen start; the click handler writes the tutorial setting only when the
	 * toggle differs from this.
	 */
	private boolean isTutorialEnabledInitially;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_template);
		initViews();
		completeLayout();
	}

	private void initViews() {
		View backButton = findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences preferences = Settings.getEditorPreferences(this);
		Typeface customFont = UIUtil.getCustomFont(this);
		mTutorialButton = (ToggleButton) findViewById(R.id.button_tutorial);
        mTutorialButton.setTypeface(customFont);
		isTutorialEnabledInitially = TutorialFactory.isTutorialEnabled(this, TutorialFactory.Tutorial.BASIC);
       	mTutorialButton.setChecked(isTutorialEnabledInitially);

		mMetronomeButton = (ToggleButton) findViewById(R.id.button_metronome);
		mMetronomeButton.setTypeface(customFont);
        // The metronome starts switched on when no preference has been saved yet.
        mMetronomeButton.setChecked(preferences.getBoolean(Settings.METRONOME_KEY, true));
	}

	/**
	 * The title and toggles are made visible only after mLayoutTuner has adjusted them against
	 * their drawables.
	 */
	private void adjustLayout() {
		ImageView ivTitle = (ImageView) findViewById(R.id.image_title);
		mLayoutTuner.adjustView(R.id.button_back, R.drawable.button_back);
		mLayoutTuner.adjustView(ivTitle, R.drawable.element_template_title);
		mLayoutTuner.adjustView(mTutorialButton, R.drawable.button_tutorial_off);
		mLayoutTuner.adjustView(mMetronomeButton, R.drawable.button_metronome_off);
		ivTitle.setVisibility(View.VISIBLE);
		mTutorialButton.setVisibility(View.VISIBLE);
		mMetronomeButton.setVisibility(View.VISIBLE);
	}

	private void completeLayout() {
		adjustLayout();
		populateTemplateGrid(new TemplateButtonListener());
	}

	/**
	 * rowId counts the buttons in the current row, and a new row starts before the fifth, so 10
	 * templates give rows of 4, 4 and 2. With no templates, one empty row is still added.
	 */
	private void populateTemplateGrid(View.OnClickListener listener) {
		TableLayout templateGridLayout = (TableLayout) findViewById(R.id.layout_template_grid);
		TableRow row = new TableRow(this);
		templateGridLayout.addView(row);
		int rowId = 0;
		Template[] templates = Template.values();
		for (Template template : templates) {
			if (rowId >= 4) {
				row = new TableRow(this);
				templateGridLayout.addView(row);
				rowId = 0;
			}
			View templateButton = createTemplateButton(template);
			templateButton.setOnClickListener(listener);
			row.addView(templateButton);
			rowId++;
		}
	}

	/**
	 * The template is stored as the view tag so the shared click listener can tell which thumbnail
	 * was tapped.
	 */
	private View createTemplateButton(Template template) {
		ImageView templateButton = new DefaultHighlightButton(this);
		int thumbId = template.getDescription().getThumbId();
		templateButton.setBackgroundDrawable(getResources().getDrawable(thumbId));
		templateButton.setLayoutParams(new TableRow.LayoutParams());
		mLayoutTuner.adjustView(templateButton, thumbId);
		templateButton.setTag(template);
		return templateButton;
	}

	/**
	 * One listener serves all thumbnails and reads the chosen template from the tapped view's tag.
	 */
	private class TemplateButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean isTutorialEnabledNow = mTutorialButton.isChecked();
			if (isTutorialEnabledInitially != isTutorialEnabledNow) {
				if (isTutorialEnabledNow) {
					TutorialFactory.enableTutorialRequest(ChooseTemplateActivity.this);
				} else {
					TutorialFactory.disableBasicTutorial(ChooseTemplateActivity.this);
				}
			}

			SharedPreferences preferences = Settings.getEditorPreferences(ChooseTemplateActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(Settings.METRONOME_KEY, mMetronomeButton.isChecked());
			// commit writes synchronously, so the metronome choice is saved before this screen
			// starts the composer and finishes.
			editor.commit();

			Intent composingActivityIntent = new Intent(ChooseTemplateActivity.this, ComposingActivity.class);
			Template template = (Template) v.getTag();
			SongData extraData = SongData.defaultFor(template.getDescription());
			composingActivityIntent.putExtra(ComposingActivity.DATA_EXTRA, extraData);
			startActivity(composingActivityIntent);
			// Finishing removes this screen from the back stack, so leaving the composer does not
			// return here.
			ChooseTemplateActivity.this.finish();
		}
	}
}
