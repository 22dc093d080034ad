/*
 * Builds an overlay that appends one measure to a NoteView's song and lets the user pick its
 * sketchpad template and optionally copy notes from an earlier measure before confirming or
 * cancelling. attach disables the note view and its playback, opens an editor transaction, adds
 * the measure, and wires two SpinnerViews and two buttons. close finishes the transaction,
 * notifies the OnCloseListener and re-enables the note view. attach must run before either button
 * is pressed, because close uses the note view and listener that attach stores.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvato.sas.generic.model.MeasuresAlteredAux;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SongEditorUtil;
import com.talvato.sas.kids.R;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.util.UIUtil;

import java.util.List;

public class AddMeasureView extends LinearLayout {

    private NoteView mNoteView;
    
    private OnCloseListener mListener;
    
    public interface OnCloseListener {
        void onClose(boolean added);
    }
    
    public AddMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }

    public AddMeasureView(Context context) {
        super(context);
        
        init(context);
    }
    
    public void attach(NoteView nv, OnCloseListener listener) {
        mNoteView = nv;
        mListener = listener;
        
        mNoteView.setEnabled(false);
        
        final SongEditor editor = mNoteView.getSongEditor();
        final List<TemplateDescription> templates = editor.getMeasures();
        // The new measure reuses the template of the current last measure, so its sketchpad
        // matches the one before it unless the user picks another.
        final TemplateDescription appendedTemplate = templates.get(templates.size() - 1);
        editor.beginTransaction();
        editor.addMeasure(appendedTemplate, MeasuresAlteredAux.ADVANCED_BLANK.name);
        mNoteView.setPlaybackEnabled(false);
        mNoteView.scrollToLastMeasure();
        
        SpinnerView spinnerView = (SpinnerView)findViewById(R.id.spinner_sketchpad);
        // The provider is cleared so that the initial switchTo inside setItems leaves the prompt
        // text set on the next line in place, instead of replacing it with an item name.
        spinnerView.setValueTextProvider(null);
        spinnerView.setText(getResources().getString(R.string.measure_dialog_select_sketchpad));
        // Starts at the Template matching the appended measure's name. The listener is attached
        // afterwards, so this new listener is not called for the initial selection.
        spinnerView.setItems(Template.values(), Template.forId(appendedTemplate.getName()).ordinal());
        spinnerView.setListener(new SpinnerView.ISelectionListener() {
            @Override
            public void onSelectionChanged(Object item, int index) {
                // Replaces the last entry of the list that getMeasures returned, which is the
                // template of the appended measure.
                templates.set(templates.size() - 1, ((Template)item).getDescription());
            }
        });
        spinnerView.setValueTextProvider(new SpinnerView.IValueTextProvider() {  
            @Override
            public String getValueText(Object item, int index) {
                return ((Template)item).getDescription().getName();
            }
        });
        
        spinnerView = (SpinnerView)findViewById(R.id.spinner_measure);
        spinnerView.setValueTextProvider(new SpinnerView.IValueTextProvider() {  
            @Override
            public String getValueText(Object item, int index) {
                return index == 0 ? "None" : "" + index;
            }
        });
        // There is one null slot per measure, the new one included. Index 0 means no copy and
        // index k copies measure k-1, so with three earlier measures plus the new one the choices
        // are None, 1, 2 and 3. The text provider is set before this call because the default
        // provider would call toString on these null items.
        spinnerView.setItems(new Object[templates.size()]);
        spinnerView.setListener(new SpinnerView.ISelectionListener() {
            @Override
            public void onSelectionChanged(Object item, int index) {
                // The target measure is cleared first so that successive choices don't stack. With
                // None and an enabled metronome, metronome notes are added again, starting at the
                // song length minus one measure length.
                SongEditorUtil.clearNotesInMeasure(editor, templates.size() - 1);
                if (index != 0) {
                    SongEditorUtil.addNotesFromMeasure(editor, index - 1, templates.size() - 1);
                } else if (editor.isMetronomeEnabled()){
                    editor.addMetronomeNotes(editor.getLength() - editor.getMeasureLength());
                }
            }
        });
        
        View b = findViewById(R.id.button_add);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        
        b = findViewById(R.id.button_cancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The appended measure is deleted first, then close finishes the transaction, and
                // undo runs only after that.
                editor.deleteMeasure();
                close(false);
                editor.undo();
            }
        });
        
        setVisibility(VISIBLE);
        requestLayout();
    }
    
    private void init(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        li.inflate(R.layout.view_add_measure, this);
        
        Typeface tf = UIUtil.getCustomFont(getContext());
        
        TextView v = (TextView)findViewById(R.id.text_title);
        v.setTypeface(tf);
        
        v = (TextView)findViewById(R.id.text_copy);
        v.setTypeface(tf);
    }
    
    private void close(boolean add) {
        mNoteView.getSongEditor().finishTransaction();
        mListener.onClose(add);
        setVisibility(INVISIBLE);
        mNoteView.setPlaybackEnabled(true);
        mNoteView.setEnabled(true);
    }   
}
