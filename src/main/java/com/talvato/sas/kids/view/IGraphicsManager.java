/*
 * Declares the drawing services an implementation must provide: background bitmaps for the canvas
 * and for a template at a given size, instrument styling applied to a Paint, note drawing into a
 * rectangle with an editing flag, and release of held resources.
 */
package com.talvato.sas.kids.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.generic.model.song.Note;

public interface IGraphicsManager {
    Bitmap getCanvasBackground(int width, int height);
    Bitmap getTemplateBackground(TemplateDescription template, int width, int height);
    void decorateInstrumentPaint(InstrumentDescription instrument, Paint paint);
    void drawNote(Canvas canvas, Rect rect, Note note, Paint paint, boolean editing);
    void releaseResources();
}
