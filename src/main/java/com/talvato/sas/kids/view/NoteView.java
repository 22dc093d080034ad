/*
 * Draws a song's note grid from a SongEditor onto a SurfaceView and turns touches into note edits,
 * scrolling and zoom. resume() starts a thread that runs run() about every 20 ms: it applies fling
 * inertia and snap-back in updateViewPan, draws the frame with drawView, plays the column under
 * the screen center while scrolling with playback stopped, and advances dropping drums. Touch
 * events arrive on the UI thread in handleTouchEvent, where two fingers zoom and one finger starts
 * a PanningAction. After a long press that action can hand the gesture to an erase, resize or
 * long-note action, and resizing can turn into a drag. The render thread reads
 * mCurrentGestureAction each frame and calls reflect so the gesture can draw its overlay. Both
 * threads share the pan offsets, the temporary pan offsets and zoom, which tie grid cells to
 * pixels through scaleScreenX/Y and fromScreenX/Y; installAssets must run before resume.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.MeasuresAlteredAux;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.generic.model.song.DrumDrop;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.view.ViewUtil;
import com.talvato.sas.kids.R;
import com.talvato.sas.kids.util.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoteView extends SurfaceView implements Runnable {
    /**
     * Frame-rate cap; FRAME_PERIOD derives from it as 1000 / 50 = 20 ms, the time budget the
     * render loop aims for per frame.
     */
    private final static int MAX_FPS = 50;
    // maximum number of frames to be skipped
    private final static int MAX_FRAME_SKIPS = 5;
    // the frame period
    private final static int FRAME_PERIOD = 1000 / MAX_FPS;

    /**
     * Bounds for getSlingshotTempo, which maps the pull-right distance in pixels to a tempo
     * clamped to this 70..200 range.
     */
    private static final int SLINGSHOT_MIN_TEMPO = 70;
    private static final int SLINGSHOT_MAX_TEMPO = 200;

    /**
     * At zoom 1 the screen shows 16 columns by 16 rows, so one cell is viewWidth / 16 by
     * viewHeight / 16 pixels; every grid-to-screen conversion divides by these counts.
     */
    private static final int GRID_COLUMN_COUNT = 16;
    private static final int GRID_ROW_COUNT = 16;

    /**
     * Sentinel instrument: isErasing compares mCurrentInstrument to it with equals, which turns
     * taps into deletions and makes a long press start SwipeEraseAction.
     */
    public static final InstrumentDescription ERASER = new InstrumentDescription("eraser",
            R.string.instrument_eraser,
            null, 0, null);
    /**
     * One Rect reused by most drawing steps on the render thread; each step sets all four edges
     * before drawing, so a stale value never carries over.
     */
    private Rect rect;
    private Paint mGhostPaint;
    private int mBackgroundColor;


    /**
     * Raw pixel coordinates, x in first and y in second, kept next to the grid Position in erase
     * traces so interpolation can work in pixels.
     */
    private class ScreenPoint extends Pair<Float, Float> {
        ScreenPoint(Float first, Float second) {
            super(first, second);
        }
    }

    /**
     * Contract for a one-finger gesture: touchMove and touchUp are called from touch handling on
     * the UI thread, while reflect is called by the render thread every frame to draw the
     * gesture's overlay on the locked canvas.
     */
    private interface IGestureAction {
        void touchMove(MotionEvent event);

        void touchUp(MotionEvent event);

        void reflect(Canvas canvas);
    }

    /**
     * Resizes an existing note by horizontal movement. Before it locks, a vertical move of more
     * than half a row turns the gesture into a drag, and a horizontal move of at least one column
     * locks it and opens an editor transaction.
     */
    private class ModifyNoteAction implements IGestureAction {
        /**
         * True only between lock() and unlock(), which is exactly while an editor transaction
         * opened by this action is still open.
         */
        private boolean isLocked;
        private Pair<Note, Position> touchedNote;
        private SongEditor editor;
        /**
         * Duration when the gesture began; touchUp compares the final duration to it to decide
         * between reporting and undoing.
         */
        private int mStartDuration;

        private ModifyNoteAction(SongEditor editor, Pair<Note, Position> touchedNote) {
            this.editor = editor;
            this.touchedNote = touchedNote;
            mStartDuration = touchedNote.first.getDuration();
        }

        @Override
        public void reflect(Canvas canvas) {
            // The note can vanish mid-gesture when the finger moves left of its start column; then
            // there is nothing to mark.
            if (!getSongEditor().isNoteExistAt(touchedNote.second)) {
                return;
            }

            // Ruler lines mark the note's first column and the column just after its end, drawn in
            // the strip at row maxY + 1.
            drawNoteRulerLines(canvas, touchedNote, touchedNote.second.getX(), touchedNote.second.getX() + touchedNote.first.getDuration(),
                    mSongEditor.getMaxY()+1);
        }

        @Override
        public void touchUp(MotionEvent event) {
            // If the finger never crossed the horizontal threshold, no transaction was opened, so
            // there is nothing to close or report.
            if (!isLocked()) {
                return;
            }
            unlock();

            // Reads the note back from its start cell so the report reflects the net result of all
            // resize steps in the gesture.
            Note note = editor.getNote(touchedNote.second.getX(), touchedNote.second.getY());
            if (note == null) {
                // A missing note means the last move pushed the finger left of the start column,
                // which removed it.
                editor.reportNoteDeleted(touchedNote.first.getInstrument().getNameResourceId(),
                        touchedNote.second, null);
            } else {
                int durationChange = note.getDuration() - mStartDuration;
                // Growing and then shrinking back to the start length leaves no net change; the
                // action then calls undo instead of reporting anything.
                if (durationChange == 0) {
                    editor.undo();
                } else {
                    editor.reportNoteDurationChanged(touchedNote.first.getInstrument().getNameResourceId(),
                            touchedNote.second, durationChange);
                }
            }
        }

        @Override
        public void touchMove(MotionEvent event) {
            if (!isLocked()) {
                // The vertical threshold is half a row, for example 800 / 16 * 0.5 = 25 px; the
                // new DragNoteAction gets this same event at once so the drag starts without a
                // frame of lag.
                if (Math.abs(event.getY() - touchStartY) > viewHeight / GRID_ROW_COUNT * 0.5) {
                    mCurrentGestureAction = new DragNoteAction(event);
                    mCurrentGestureAction.touchMove(event);
                    return;
                } else {
                    // The horizontal threshold is one column, for example 1280 / 16 = 80 px;
                    // smaller moves are ignored so a jittery press does not resize.
                    if (Math.abs(event.getX() - touchStartX) < viewWidth / GRID_COLUMN_COUNT) {
                        return;
                    }
                    // Locking opens one transaction that wraps every resize step until the finger
                    // lifts.
                    lock();
                }
            }

            int convertedX = touchedNote.second.getX();
            int noteEnd = convertedX + touchedNote.first.getDuration() - 1;
            float X = event.getX();
            // Column under the finger, capped so that start + MAX_DURATION - 1 is the furthest end
            // column and the duration never exceeds Note.MAX_DURATION.
            int newX = Math.min(fromScreenX(X), convertedX + Note.MAX_DURATION - 1);

            // At or right of the start column the note is resized; left of it the note is removed,
            // which is how a drag-left deletes.
            if (newX >= convertedX) {
                // Drum notes keep their length; horizontal moves on them change nothing.
                if (touchedNote.first.getInstrument().isDrum()) {
                    return;
                }
                // Restores the note if an earlier move in this gesture removed it, so sliding back
                // right brings it back.
                if (!editor.isNoteExistAt(touchedNote.second)) {
                    editor.setNote(touchedNote.second, touchedNote.first);
                }
                // Example: note at x = 4 with duration 2 ends at column 5; a finger at column 8
                // gives increment 3, so columns 6, 7 and 8 are checked before growing.
                int increment = newX - noteEnd;
                if (increment > 0) {
                    for (int i = noteEnd + 1; i <= noteEnd + increment; i++) {
                        // Growth is all or nothing: any target column past the song end or already
                        // holding a note in this row cancels the whole step.
                        if (i >= editor.getLength() || editor.getNote(i, touchedNote.second.getY()) != null) {
                            return;
                        }
                    }
                    editor.increaseDuration(touchedNote.second, increment);
                } else if (increment < 0) {
                    // The negative increment goes through unchanged; a finger at column 4 for a
                    // note ending at 5 passes -1.
                    editor.reduceDuration(touchedNote.second, increment);
                }
            } else {
                if (editor.isNoteExistAt(touchedNote.second)) {
                    editor.removeNote(touchedNote.second, false);
                }
            }

        }

        /**
         * Public because LongNoteCreateAction locks its inner action at once, skipping both
         * movement thresholds.
         */
        public void lock() {
            isLocked = true;
            editor.beginTransaction();
        }

        public void unlock() {
            isLocked = false;
            editor.finishTransaction();
        }

        private boolean isLocked() {
            return isLocked;
        }
    }

    /**
     * Base class with empty handlers, so a gesture overrides only the callbacks it needs.
     */
    private class GestureActionAdapter implements IGestureAction {

        @Override
        public void touchMove(MotionEvent event) {

        }

        @Override
        public void touchUp(MotionEvent event) {

        }

        @Override
        public void reflect(Canvas canvas) {

        }
    }

    /**
     * Splits a press into two paths on the first moves. If at least 100 ms have passed before the
     * finger leaves the movement threshold, delegate gets one chance to install another action.
     * Otherwise every move after the threshold goes to handle.
     */
    private abstract class DelegatingTouchAction extends GestureActionAdapter {

        /**
         * Set once the finger has left the movement threshold; from then on long presses are no
         * longer checked.
         */
        private boolean isMovedFromStartPosition;
        /**
         * Ensures delegate is tried at most once per gesture, even when it declines.
         */
        private boolean isDelegated;
        private Vibrator vibrator;

        public DelegatingTouchAction() {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        @Override
        public void touchMove(MotionEvent event) {
            if (!isMovedFromStartPosition) {
                if (!isDelegated && isLongClick(event)) {
                    isDelegated = true;
                    // Panning ends, and it vibrates, only when another action actually took over.
                    if (delegate(event)) {
                        resetPanning();
                        vibrate();
                    }
                    // The event that triggered the delegation attempt is never passed to handle,
                    // whether or not another action took over.
                    return;
                }

                if (!isMovementThresholdExceeded(event)) {
                    return;
                } else {
                    isMovedFromStartPosition = true;
                }
            }

            handle(event);
        }

        protected boolean isLongClick(MotionEvent event) {
            // Measures from the down event to this event; 100 ms is enough to count as a long
            // press here.
            return event.getEventTime() - event.getDownTime() >= 100;
        }

        private void vibrate() {
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        }

        protected abstract void handle(MotionEvent event);

        protected abstract boolean delegate(MotionEvent event);
    }

    /**
     * Moves mTouchedNote through the editor's move API: startMove in the constructor, a preview
     * with a snapped ghost drawn in reflect every frame, and finishMove with the snapped cell on
     * release.
     */
    private class DragNoteAction implements IGestureAction {

        /**
         * Only an unlocked ModifyNoteAction builds this, and that action comes from a non-null
         * mTouchedNote; startDrag reads that field, so it is cleared only afterwards.
         */
        public DragNoteAction(MotionEvent event) {
            startDrag(event.getX(), event.getY());
            mTouchedNote = null;
        }

        @Override
        public void reflect(Canvas canvas) {
            SongEditor editor = getSongEditor();
            Pair<Note, Position> movingNote = editor.getMovingNote();
            if (movingNote == null) {
                return;
            }
            Note dragNote = movingNote.first;
            // The drag offsets keep the point that was grabbed inside the note under the finger,
            // so the note's top-left is the finger position minus the offset.
            float noteX = dragX - dragOffsetX;
            float noteY = dragY - dragOffsetY;
            boolean isDrum = dragNote.getInstrument().isDrum();
            int length = editor.getLength();
            // Drums may be dragged down to the last row, while other instruments stop one row
            // above the drum area.
            Pair<Float, Float> checked = checkBounds(noteX, getNoteEndX(noteX, movingNote.first.getDuration()), noteY, length, isDrum ? editor.getMaxY() : editor.getDrumAreaStartY() - 1);

            noteX = checked.first;
            noteY = checked.second;
            // Writes the clamped position back so edge auto-scroll stops pushing once the note
            // hits a bound.
            dragX = noteX + dragOffsetX;
            dragY = noteY + dragOffsetY;
            Position screenPosition = getDropNotePosition(noteX, noteY);
            // Drums snap to the drum projection row of the target column; a negative projection
            // means no row there, so the ghost stays in the note's original column.
            if (isDrum) {
                int snap = screenPosition.getX();
                int projectionY = editor.getDrumProjection(snap);
                if (projectionY < 0) {
                    snap = movingNote.second.getX();
                    screenPosition = new Position(snap, editor.getDrumProjection(snap));
                } else {
                    screenPosition = new Position(snap, projectionY);
                }
            }

            // The rect is the note's size at the current zoom: duration columns wide and one row
            // tall, placed at the clamped finger position.
            rect.set((int) noteX, (int) noteY, (int) getNoteEndX(noteX, dragNote.getDuration()), (int) (noteY + zoom * (viewHeight / GRID_ROW_COUNT)));
            // The translucent ghost at the snapped cell is drawn first, then the note itself under
            // the finger.
            drawNote(noteGhostFor(screenPosition, rect), dragNote, mGhostPaint, false);
            drawNote(rect, dragNote);

            drawNoteRulerLines(canvas, movingNote, screenPosition.getX(), screenPosition.getX() + movingNote.first.getDuration(),
                    getSongEditor().getMaxY()+1);
        }

        @Override
        public void touchUp(MotionEvent event) {
            SongEditor editor = getSongEditor();
            Pair<Note, Position> movingNote = editor.getMovingNote();
            float noteX = event.getX() - dragOffsetX;
            // Release uses the same clamping as the preview but with maxY as the lower bound for
            // every instrument.
            Position screenPosition = getDropNotePosition(editor, noteX, getNoteEndX(noteX, movingNote.first.getDuration()),
                    event.getY() - dragOffsetY);
            editor.finishMove(screenPosition);
            resetDrag();
        }

        @Override
        public void touchMove(MotionEvent event) {
            float X = event.getX();
            float Y = event.getY();
            SongEditor editor = getSongEditor();
            Pair<Note, Position> movingNote = editor.getMovingNote();
            dragX = X;
            dragY = Y;
            Position p = getDropNotePosition(editor, event.getX() - dragOffsetX, getNoteEndX(event.getX() - dragOffsetX, movingNote.first.getDuration()),
                    event.getY() - dragOffsetY);
            // Acts only when the snapped cell changes, so the callback and the preview sound fire
            // once per cell rather than on every move.
            if (p.equals(mLastPlayedDragPosition)) {
                return;
            }
            mLastPlayedDragPosition = p;
            if (mCallback != null) {
                mCallback.onNoteDragged(movingNote.first, p);
            }

            if (!movingNote.first.getInstrument().isDrum()) {
                playNoteIfStopped(movingNote.first, p);
            }
        }

        /**
         * Pixel width of a note of the given duration at the current zoom, for example 80 * 1.5 *
         * 3 = 360 px.
         */
        private float getNoteEndX(float noteX, int duration) {
            return noteX + (viewWidth / GRID_COLUMN_COUNT) * zoom * duration;
        }
    }

    /**
     * Starts after a long press on an empty non-drum cell. It places a note of minimum duration,
     * then forwards moves to a locked ModifyNoteAction so horizontal movement stretches the note
     * at once.
     */
    private class LongNoteCreateAction implements IGestureAction {
        private ModifyNoteAction modifyNoteAction;
        private Pair<Note, Position> mCreatedNote;
        private SongEditor editor;

        public LongNoteCreateAction(SongEditor editor, Position startPosition) {
            this.editor = editor;
            // The transaction opens before the note is placed, and the inner action is locked
            // straight away so no movement threshold has to be crossed.
            editor.beginTransaction();
            mCreatedNote = Pair.create(placeNote(editor, startPosition, Note.MIN_DURATION),
                    startPosition);
            modifyNoteAction = new ModifyNoteAction(editor, mCreatedNote);
            modifyNoteAction.lock();
        }

        @Override
        public void reflect(Canvas canvas) {
            modifyNoteAction.reflect(canvas);
        }

        @Override
        public void touchMove(MotionEvent event) {
            modifyNoteAction.touchMove(event);
        }

        @Override
        public void touchUp(MotionEvent event) {
            // Closes the resize transaction before checking the outcome.
            modifyNoteAction.unlock();
            Note note = editor.getNote(mCreatedNote.second.getX(), mCreatedNote.second.getY());
            // No note means the finger ended left of the start column; the placement is undone and
            // neither a report nor a callback follows.
            if (note == null) {
                editor.undo();
            } else {
                editor.reportNoteAdded(mCreatedNote.second, note);
                if (mCallback != null) {
                    mCallback.onLongNoteCreated(note.getDuration());
                }
            }
        }
    }

    /**
     * Default one-finger action. Moves update the temporary pan offsets and a velocity estimate.
     * Pulling past the song end appends a copy of the last measure, and a short tap without
     * movement places a note.
     */
    private class PanningAction extends DelegatingTouchAction {
        private SongEditor editor;
        /**
         * Whether this gesture opened a transaction for a quick-added measure.
         */
        private boolean isMeasureModified;
        /**
         * Whether a quick-added measure currently exists, so pulling back past the threshold
         * removes it.
         */
        private boolean isAddingMeasure;
        private boolean isNotePlacingEnabled;

        public PanningAction(SongEditor editor) {
            this.editor = editor;
            isNotePlacingEnabled = true;
            // Setting isPanning stops updateViewPan from applying fling inertia while the finger
            // is down; the velocity estimate restarts from the touch start.
            isPanning = true;
            tempVelocityX = 0;
            tempVelocityY = 0;
            lastX = touchStartX;
            lastY = touchStartY;
        }

        public void setNotePlacingEnabled(boolean notePlacingEnabled) {
            isNotePlacingEnabled = notePlacingEnabled;
        }

        @Override
        protected boolean delegate(MotionEvent event) {
            // Order matters: the eraser wins, then a touched note is resized, drums decline, and
            // only then does an empty cell get a long note.
            if (isErasing()) {
                mCurrentGestureAction = new SwipeEraseAction();
                return true;
            }
            if (mTouchedNote != null) {
                mCurrentGestureAction = new ModifyNoteAction(editor, mTouchedNote);
                return true;
            }

            if (mCurrentInstrument.isDrum()) {
                return false;
            }

            // A column outside the song or a row in the drum area declines; checkRegularNoteRow
            // also shows a toast in that case.
            Position position = fromScreenLocation(event.getX(), event.getY());
            if (!isValidNoteColumn(position.getX())
                    || !checkRegularNoteRow(position.getY())) {
                return false;
            }
            mCurrentGestureAction = new LongNoteCreateAction(editor, position);
            return true;
        }

        @Override
        protected void handle(MotionEvent event) {
            adjustPan(event);
            SongEditor editor = getSongEditor();
            // Threshold in pixels: viewWidth / measureLength * 6 with integer division, for
            // example 1280 / 16 * 6 = 480 px past the song end.
            int t = getQuickAddPullThreshold(editor.getMeasureLength());
            // Hysteresis: the measure is added once the pull from the song end passes t, and
            // removed only when the pull measured from the start of that new measure drops below
            // t.
            if (!isAddingMeasure && getPulledToLeftDistance() > t) {
                isAddingMeasure = true;
                if (!isMeasureModified) {
                    isMeasureModified = true;
                    editor.beginTransaction();
                }
                List<TemplateDescription> measures = editor.getMeasures();
                // The appended measure reuses the last measure's template and is tagged as a quick
                // add.
                editor.addMeasure(measures.get(measures.size() - 1), MeasuresAlteredAux.QUICK_ADD.name);
            } else if (isAddingMeasure && getPulledToLeftDistance(1) < t) {
                editor.deleteMeasure();
                isAddingMeasure = false;
            }
        }

        /**
         * The temporary velocity becomes the fling velocity, which updateViewPan then applies and
         * decays each frame.
         */
        @Override
        public void touchUp(MotionEvent event) {
            resetPanning();
            xVelocity = tempVelocityX;
            yVelocity = tempVelocityY;

            SongEditor editor = getSongEditor();
            // Closes the transaction only if this gesture opened one.
            if (isMeasureModified) {
                editor.finishTransaction();
            }
            // A measure still present on release is kept and scrolled into view; one that was
            // added and removed again during the gesture is undone.
            if (isAddingMeasure) {
                scrollToLastMeasure();
                isAddingMeasure = false;
            } else if (isMeasureModified) {
                editor.undo();
            }

            // adding a note
            if (!isErasing() && !isLongClick(event) && !isMovementThresholdExceeded(event) && isNotePlacingEnabled) {
                // A tap means no eraser, not a long press, and no move beyond the threshold; the
                // callback fires only when a note was placed.
                if (tryPlaceNote(editor, fromScreenLocation(event.getX(), event.getY())) != null
                        && mCallback != null) {
                    mCallback.onTapNoteCreated();
                }
            }
        }

        private void adjustPan(MotionEvent event) {
            float X = event.getX();
            float Y = event.getY();

            // Temporary offsets are stored in unzoomed pixels, so finger movement is divided by
            // zoom; vertical panning happens only when zoomed.
            xTempOffset = (int) ((X - touchStartX) / zoom);
            if (zoom != 1) {
                yTempOffset = (int) ((Y - touchStartY) / zoom);
            }
            // Smoothing: each move adds a fifth of the step and then divides by 1.2. With steady
            // 30 px steps the value settles where v * 1.2 = v + 6, which is v = 30.
            tempVelocityX += (X - lastX) / 5.0f;
            tempVelocityX /= 1.2;
            tempVelocityY += (Y - lastY) / 5.0f;
            tempVelocityY /= 1.2;

            lastX = X;
            lastY = Y;
        }


        /**
         * Returns null when the column lies outside the song or when any note already covers the
         * cell, including a longer note that starts to its left.
         */
        private Note tryPlaceNote(SongEditor editor, Position position) {
            int col = position.getX();
            int row = position.getY();

            if (!isValidNoteColumn(col)) {
                return null;
            }

            Pair<Note, Position> touched = editor.getIntersectingNotePosition(position);
            if (touched != null) {
                return null;
            }

            // A drum drops into the column's projection row; the returned Note is a new object
            // used only for the callback and the return value.
            if (mCurrentInstrument.isDrum()) {
                Note note = new Note(mCurrentInstrument);
                Position drumPosition = new Position(position.getX(), editor.getDrumProjection(position.getX()));
                dropDrum(position, mCurrentInstrument);
                onNoteTouched(note, drumPosition);
                return note;
            } else if (checkRegularNoteRow(row)) {
                // A tap always places a note one column long.
                return placeNote(editor, position, 1);
            }
            return null;
        }

        /**
         * Valid columns are 0 to getLength() - 1.
         */
        private boolean isValidNoteColumn(int x) {
            return x >= 0 && x < editor.getLength();
        }

        /**
         * Rows from the drum area start down belong to drums, so a regular note there is refused
         * with a toast.
         */
        private boolean checkRegularNoteRow(int row) {
            if (row >= editor.getDrumAreaStartY()) {
                ViewUtil.showToast(getContext(), getContext().getString(R.string.editor_message_drum_area));
                return false;
            }
            return true;
        }
    }

    /**
     * Deletes every note the finger crosses, including cells skipped between move events. It uses
     * the event's batched history when present and otherwise interpolates from the previous
     * event's point.
     */
    private class SwipeEraseAction extends GestureActionAdapter {

        private Pair<ScreenPoint, Position> lastPoint;

        @Override
        public void touchMove(MotionEvent event) {
            SongEditor editor = getSongEditor();

            Collection<Position> erasePositionCollection = new ArrayList<Position>();
            Position touchedPosition = fromScreenLocation(event.getX(), event.getY());
            Pair<Note, Position> touchedNote = editor.getIntersectingNotePosition(touchedPosition);
            if (touchedNote != null) {
                erasePositionCollection.add(touchedNote.second);
            }

            Pair<ScreenPoint, Position> currentPoint = Pair.create(new ScreenPoint(event.getX(), event.getY()), touchedPosition);
            // With history available, the path comes from the historical samples; without it, the
            // path from the last event's point to this one is interpolated.
            if (event.getHistorySize() > 0) {
                Collection<Position> trace = extractPositionTrace(event);
                erasePositionCollection.addAll(trace);
            } else if (lastPoint != null) {
                erasePositionCollection.addAll(getInterpolatedPath(lastPoint, currentPoint));
            }

            for (Position position : erasePositionCollection) {
                removeIntersectingNote(position);
            }

            // Remembered so the next event without history can interpolate from here.
            lastPoint = currentPoint;
        }
    }


    private INoteViewCallback mCallback;
    /**
     * Single-thread executor, so preview sounds play off the UI thread in the order they were
     * submitted.
     */
    private ExecutorService mExecutorService;

    private SurfaceHolder surfaceHolder;
    private Paint mNotePaint;
    private Paint mTempoTextPaint;
    private Paint mThickPaint;
    private Paint mPlaybackPositionPaint;

    /**
     * Fling velocity in pixels per frame; updateViewPan adds it to the offsets when no gesture is
     * active and multiplies it by the deceleration factor each frame.
     */
    private float xVelocity = 0;
    private float yVelocity = 0;

    private SongEditor mSongEditor;
    private IGraphicsManager mGraphicsManager;

    /**
     * Horizontal pan in unzoomed pixels, written by both the touch thread and the render thread.
     */
    private volatile float xOffset = 0;
    private float yOffset = 0;
    /**
     * Scale about the view center; 1 shows a 16 by 16 grid, and values outside 1..2.5 are eased
     * back once zooming ends.
     */
    private float zoom = 1f;

    /**
     * Stays false for the first frame, which only clears the background and measures the view; set
     * after the backgrounds are preloaded.
     */
    private volatile boolean isAssetsLoaded;
    /**
     * -1 until the first drawView reads the canvas size; conversions before that give meaningless
     * values.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private InstrumentDescription mCurrentInstrument;

    private boolean isDraggingNote;
    private boolean isTrackingPlayback;
    private float dragX;
    private float dragY;
    private float dragOffsetX;
    private float dragOffsetY;

    private Pair<Note, Position> mTouchedNote;
    private boolean isZooming;
    private boolean isPanning;
    private float zoomStartX1;
    private float zoomStartX2;
    private float zoomStartY1;
    private float zoomStartY2;

    private float touchStartY;
    private float touchStartX;
    /**
     * Pan from the current gesture, kept apart from xOffset until resetPanning folds it in.
     */
    private int xTempOffset = 0;
    private int yTempOffset = 0;
    private boolean isEnabled;
    private volatile boolean isRunning;

    private Canvas canvas;
    private Thread workerThread;
    private float startZoom;
    private float tempVelocityX;
    private float tempVelocityY;

    private float lastX;
    private float lastY;
    private float zoomStartDistance = 0;
    private boolean isPlaybackEnabled;
    private boolean isMultiTouch;
    /**
     * The render loop sets this back to true each frame and dispatching a move sets it false, so
     * at most one move per frame reaches the gesture action.
     */
    private boolean isMoveAccepted = true;
    private IGestureAction mCurrentGestureAction;
    private int mTrackingStartPosition;
    /**
     * -1 means no baseline; the next stopped frame takes the center column as baseline without
     * playing it.
     */
    private int mLastStoppedPlaybackPosition;
    /**
     * 15 density-independent pixels converted to pixels, for example 30 px at density 2.
     */
    private float mMovementThreshold;
    /**
     * Nonzero while a pan pulls the grid start more than 35 px right of center; releasing then
     * fires onSlingshot.
     */
    private int mSlingshotTempo;
    private Position mLastPlayedDragPosition;
    /**
     * Set by scrollToLastMeasure so that the next pulled-past-end snap skips the half-measure
     * shift once.
     */
    private boolean isScrollingToLastMeasure;

    public NoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NoteView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mExecutorService = Executors.newSingleThreadExecutor();
        isEnabled = true;
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder = getHolder();
        rect = new Rect();
        mNotePaint = new Paint();

        mGhostPaint = new Paint();
        mGhostPaint.setAlpha(125);

        mTempoTextPaint = new Paint();
        mTempoTextPaint.setAntiAlias(true);
        mTempoTextPaint.setColor(Color.GRAY);
        mTempoTextPaint.setTypeface(UIUtil.getCustomFont(context));

        mPlaybackPositionPaint = new Paint();
        mPlaybackPositionPaint.setARGB(125, 255, 255, 255);

        mThickPaint = new Paint();
        mThickPaint.setStrokeWidth(6);
        // 15 dp is the movement threshold that separates a tap or long press from a pan.
        mBackgroundColor = getResources().getColor(R.color.background_editor);

        mMovementThreshold = 15 * getResources().getDisplayMetrics().density;
    }

    /**
     * Must be called before resume, since the render loop and the touch handlers use the editor
     * and graphics manager without null checks.
     */
    public void installAssets(SongEditor editor, IGraphicsManager graphicsManager, INoteViewCallback callback) {
        mSongEditor = editor;
        mGraphicsManager = graphicsManager;
        mCallback = callback;
    }

    /**
     * Clearing isRunning lets the loop finish its current frame, and join waits for that.
     * Resetting the scrub baseline stops resume from playing a jump as a scroll.
     */
    public void pause() {
        isRunning = false;
        onPlaybackStop();
        setPlaybackEnabled(false);
        if (workerThread == null) {
            return;
        }
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        workerThread.interrupt();
        workerThread = null;
    }

    public void onPlaybackStop() {
        mLastStoppedPlaybackPosition = -1;
    }

    /**
     * Each call starts a new render thread, so pause must come between two calls.
     */
    public void resume() {
        isRunning = true;
        setPlaybackEnabled(true);
        workerThread = new Thread(this);
        workerThread.start();
    }

    @Override
    public void run() {
        while (isRunning) {
            // An invalid surface makes the loop retry at once, without drawing or sleeping.
            if (!surfaceHolder.getSurface().isValid()) {
                continue;
            }
            long started = System.currentTimeMillis();
            SongEditor editor = getSongEditor();
            updateViewPan(editor);
            try {
                // unlockCanvasAndPost sits in finally so the surface is released even if drawing
                // throws.
                canvas = surfaceHolder.lockCanvas();
                drawView(editor, mCurrentGestureAction);
            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

            // The first frame only measured the view, so the backgrounds can now be loaded at the
            // right size before the next frame draws them.
            if (!isAssetsLoaded) {
                // preload the backgrounds once before the first full draw
                mGraphicsManager.getCanvasBackground(viewWidth, viewHeight);
                mGraphicsManager.getTemplateBackground(editor.getMeasureAt(0), viewWidth, viewHeight);
                isAssetsLoaded = true;
                if (mCallback != null) {
                    mCallback.onFirstDrawComplete();
                }
            }

            // Scrubbing: while stopped, every change of the center column plays that column. For
            // example, a move from 10 to 12 gives diff 2 and plays column 12 as forward.
            if (!editor.isPlaying()) {
                int centerPosition = getScreenCenterPosition();
                if (mLastStoppedPlaybackPosition < 0) {
                    mLastStoppedPlaybackPosition = centerPosition;
                }
                int diff = centerPosition - mLastStoppedPlaybackPosition;
                // Columns 0 through length inclusive are played; nothing plays when the position
                // is unchanged.
                if (isPlaybackEnabled && centerPosition >= 0 && centerPosition <= editor.getLength()
                        && diff != 0) {
                    mLastStoppedPlaybackPosition = centerPosition;
                    editor.getPlayer().playColumn(centerPosition, diff > 0);
                    if (mCallback != null) {
                        // onPlayColumn is reported only while a gesture is active, not while a
                        // fling coasts.
                        if (mCurrentGestureAction != null) {
                            mCallback.onPlayColumn();
                        }
                        if (centerPosition == 0) {
                            mCallback.onScrolledToStart();
                        }
                    }
                }
            }

            editor.updateDroppingDrums();

            Pair<Note, Position> movingNote = editor.getMovingNote();
            if (isDraggingNote && movingNote != null) {
                updateScrollFromDrag(editor.getLength());
            }

            isMoveAccepted = true;
            // Time left in the frame; a frame that took 7 ms sleeps 13 ms.
            long delta = (int) (FRAME_PERIOD - (System.currentTimeMillis() - started));
            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            // skip frames to keep up with the desired frame rate
            int skips = 0;
            while (delta < 0 && skips < MAX_FRAME_SKIPS) {
                delta += FRAME_PERIOD;
                skips++;
            }
        }
    }

    /**
     * Grid column under the horizontal middle of the view.
     */
    private int getScreenCenterPosition() {
        return fromScreenX(viewWidth / 2);
    }

    /**
     * Pull distance needed to quick-add a measure: six times viewWidth / measureLength, with
     * integer division.
     */
    private int getQuickAddPullThreshold(int measureLength) {
        return viewWidth / measureLength * 6;
    }

    /**
     * Positive when column 0 sits right of the view center while stopped, or right of the left
     * edge while playing.
     */
    private double getPulledOverToRightDistance() {
        double offset = !mSongEditor.isPlaying() ? viewWidth / 2 : 0;
        return scaleScreenX(0) - offset;
    }

    private double getPulledToLeftDistance() {
        return getPulledToLeftDistance(0);
    }

    /**
     * Pixels between the anchor (center while stopped, right edge while playing) and the song end
     * moved back by measuresBack measures; positive means scrolled past that point.
     */
    private double getPulledToLeftDistance(int measuresBack) {
        double offset = !mSongEditor.isPlaying() ? viewWidth / 2 : viewWidth;
        return offset - scaleScreenX(mSongEditor.getLength() - measuresBack * mSongEditor.getMeasureLength());
    }

    private boolean isPulledOverToLeft() {
        return getPulledToLeftDistance() > 0;
    }

    /**
     * Edge auto-scroll while dragging: a finger in the outer 20% scrolls up to 6 px per frame, in
     * proportion to its depth. Example: width 1000, dragX 100 gives (200 - 100) * 6 / 200 = 3 px.
     * Left scroll is off at zoom 1 when length / 16 is 1, and right scroll runs only while the
     * song end lies past the right edge.
     */
    private void updateScrollFromDrag(int length) {

        if (zoom != 1 || length / GRID_COLUMN_COUNT != 1) {
            if (dragX < viewWidth * 0.2 && dragX > 0) {
                xOffset += (viewWidth * 0.2 - dragX) * 6 / (viewWidth * 0.2);
            }
        }
        if (dragX > viewWidth * 0.8 && viewWidth < scaleScreenX(length)) {
            xOffset -= (dragX - viewWidth * 0.8) * 6 / (viewWidth * 0.2);
        }

        if (zoom != 1) {
            if (dragY < viewHeight * 0.2) {
                yOffset += (viewHeight * 0.2 - dragY) * 6 / (viewHeight * 0.2);
            }
            if (dragY > viewHeight * 0.8) {
                yOffset -= (dragY - viewHeight * 0.8) * 6 / (viewHeight * 0.2);
            }
        }
    }

    /**
     * Examples: a pull of 100 px gives 92, clamped up to 70; 200 px gives 167; 300 px gives 242,
     * clamped down to 200.
     */
    private int getSlingshotTempo(double pullDistance) {
        return (int) Math.max(Math.min(pullDistance * 0.75 + 17, SLINGSHOT_MAX_TEMPO), SLINGSHOT_MIN_TEMPO);
    }

    /**
     * Fling inertia moves the offsets only when no drag, zoom or pan is active. The factor length
     * / (length + 4) decays the velocity every frame, for example 64 / 68 ≈ 0.94, so longer songs
     * coast further.
     */
    private void updateViewPan(SongEditor editor) {
        if (!isDraggingNote && !isZooming && !isPanning) {
            xOffset += xVelocity;
            yOffset += yVelocity;
        }
        float deceleration = getDeceleration(editor.getLength());

        xVelocity *= deceleration;
        yVelocity *= deceleration;

        double pullDistance = getPulledOverToRightDistance();
        // While panning and stopped, the slingshot tempo is armed only when a gesture exists and
        // the pull passes 35 px.
        if (isPanning) {
            if (!mSongEditor.isPlaying()) {
                // pulling right
                if (pullDistance > 35 && mCurrentGestureAction != null) {
                    mSlingshotTempo = getSlingshotTempo(pullDistance);
                } else {
                    mSlingshotTempo = 0;
                }
            }
        } else if (!isZooming) {
            // correct zoom if necessary
            if (zoom < 1) {
                // Zoom below 1 eases halfway back each frame, for example 0.6 to 0.8 to 0.9.
                zoom = (zoom + 1) / 2;
            }
            // Each of these two steps halves the excess over 2.5, so one frame takes 3.3 to 2.9
            // and then 2.7.
            if (zoom > 2.5) {
                zoom = (float) ((zoom + 2.5) / 2);
            }
            if (zoom > 2.5) {
                zoom = (float) ((zoom + 2.5) / 2);
            }
            // correct panning if necessary
            if (pullDistance > 0) { // pulling right
                // Past the start while stopped, an armed slingshot fires and the view snaps with
                // column 0 at the center (xOffset = viewWidth / 2). While playing, xOffset instead
                // eases halfway toward the value that puts column 0 at the left edge.
                xVelocity = 0;
                if (!mSongEditor.isPlaying()) {
                    if (mSlingshotTempo > 0 && mCallback != null) {
                        mCallback.onSlingshot(getSlingshotTempo(pullDistance));
                        mSlingshotTempo = 0;
                    }
                    xOffset = viewWidth / 2;
                } else {
                    xOffset = (float) ((-viewWidth / (zoom * 2.0) + viewWidth * 0.5 + xOffset) / 2);
                }
            }
            // At zoom 1, subtracting the screen x of column measureToAdjust moves that column to
            // the left edge. Example: length 64 with measure 16 while stopped uses column 56,
            // which puts column 64, the song end, at the center.
            if (isPulledOverToLeft()) {
                xVelocity = 0;
                int measureToAdjust = mSongEditor.getLength() - mSongEditor.getMeasureLength();
                if (!mSongEditor.isPlaying() && !isScrollingToLastMeasure) {
                    measureToAdjust += mSongEditor.getMeasureLength() / 2;
                }
                isScrollingToLastMeasure = false;
                xOffset -= scaleScreenX(measureToAdjust);
            }
            // Both vertical checks ease yOffset halfway toward the bound each frame rather than
            // jumping.
            if (scaleScreenY(0) > 0) { // pulling down
                yVelocity = 0;
                yOffset = (float) ((-viewHeight / (zoom * 2.0) + viewHeight / 2.0 + yOffset) / 2);
            }
            if (scaleScreenY(GRID_ROW_COUNT) < viewHeight) { // pulling up
                yVelocity = 0;
                yOffset = (float) (viewHeight / (zoom * 2.0) - viewHeight / 2.0 + yOffset) / 2;
            }
            // handle playback
            if (isTrackingPlayback && mSongEditor.isPlaying()) {
                // Close to the start the view stays at column 0 and tracking restarts from there;
                // otherwise the playing column is held at the center while isActiveTracking allows
                // it.
                int playbackPosition = mSongEditor.getPlaybackPosition();
                if (playbackPosition < mSongEditor.getMeasureLength() / 2 - 1) {
                    xOffset = 0;
                    mTrackingStartPosition = 0;
                    return;
                }
                if (isActiveTracking(playbackPosition)) {
                    xOffset -= (int) (scaleScreenX(playbackPosition) - viewWidth / 2);
                }
            }
        }
    }

    /**
     * Example: tracking start 0, measure 16, length 64 gives active tracking for positions 9
     * through 56, so the first and last half measures scroll normally.
     */
    private boolean isActiveTracking(int position) {
        return position > mTrackingStartPosition + (mSongEditor.getMeasureLength() / 2) &&
                position <= mSongEditor.getLength() - mSongEditor.getMeasureLength() / 2;
    }

    /**
     * Paints in this order: background color, paper, playbar, notes, measure backgrounds, dropping
     * drums, and the gesture overlay. It runs on the render thread with the canvas field locked by
     * run().
     */
    private void drawView(SongEditor editor, IGestureAction currentGestureAction) {

        int length = editor.getLength();
        canvas.drawColor(mBackgroundColor);

        if (viewHeight == -1) {
            // Example: a canvas 850 px high with maxY 16 gives 850 / 17 = 50 with integer
            // division, so viewHeight is 800 and a strip of one row is left below the grid.
            viewHeight = canvas.getHeight() - Math.round(canvas.getHeight() / (editor.getMaxY() + 1));
            viewWidth = canvas.getWidth();
        }

        if (!isAssetsLoaded) {
            return;
        }

        canvas.drawBitmap(getPaperBackground(), null,
                new Rect(0, scaleScreenY(0), viewWidth, scaleScreenY(editor.getMaxY() + 2)), null);

        int columnToTrackPlayback = 0;
        Pair<Integer, Integer> playBar;
        if (editor.isPlaying()) {
            int position = editor.getPlaybackPosition();
            columnToTrackPlayback = position;
            // Away from the first and last 8 columns the tracked playbar stays centered; elsewhere
            // it covers the playing column.
            if (isTrackingPlayback && position >= mTrackingStartPosition + 8 && position < mSongEditor.getLength() - 8) {
                playBar = getCenteredPlaybarBounds();
            } else {
                playBar = Pair.create(scaleScreenX(position), scaleScreenX(position + 1));
            }
        } else {
            // The armed slingshot tempo is drawn as text sized to one and a half rows at the
            // current zoom.
            if (mSlingshotTempo > 0) {
                StringBuffer tempoTextBuffer = new StringBuffer().append(getResources().getString(R.string.editor_slingshot_tempo)).append(": ").append(mSlingshotTempo);
                mTempoTextPaint.setTextSize(viewHeight / GRID_ROW_COUNT * zoom * 1.5f);
                canvas.drawText(tempoTextBuffer.toString(), viewWidth / editor.getMeasureLength(), viewHeight / 2, mTempoTextPaint);
            }
            // When stopped, the playbar is always centered and the centered column's notes are
            // highlighted.
            columnToTrackPlayback = getScreenCenterPosition();
            playBar = getCenteredPlaybarBounds();
        }
        int playbarTopY = scaleScreenY(0);
        int playbarBottomY = scaleScreenY(GRID_ROW_COUNT);
        rect.set(playBar.first, playbarTopY, playBar.second, playbarBottomY);
        mThickPaint.setColor(Color.DKGRAY);
        canvas.drawLine(playBar.first, playbarTopY, playBar.first, playbarBottomY, mThickPaint);
        canvas.drawRect(rect, mPlaybackPositionPaint);

        drawVisibleNotes(editor, columnToTrackPlayback);
        drawMeasures(editor.getMaxY() + 1, editor.getMeasures());

        // Dropping drums are drawn one cell large at their current animated position.
        for (DrumDrop drop : editor.getDroppingDrums()) {
            rect.set(scaleScreenX(drop.getCurrentX()),
                    scaleScreenY(drop.getCurrentY()),
                    scaleScreenX(drop.getCurrentX() + 1),
                    scaleScreenY(drop.getCurrentY() + 1));
            drawNote(rect, new Note(drop.getInstrument()));
        }

        Pair<Note, Position> draggedNoteData = editor.getMovingNote();

        // The same edge scroll formula as updateScrollFromDrag also runs here, so during a drag
        // both the loop and the draw step move the offsets.
        if (isDraggingNote && draggedNoteData != null) {
            if (zoom != 1 || length / GRID_COLUMN_COUNT != 1) {
                if (dragX < viewWidth * 0.2 && dragX > 0) {
                    xOffset += (viewWidth * 0.2 - dragX) * 6 / (viewWidth * 0.2);
                }
            }
            if (dragX > viewWidth * 0.8 && viewWidth < scaleScreenX(editor.getLength())) {
                xOffset -= (dragX - viewWidth * 0.8) * 6 / (viewWidth * 0.2);
            }
            if (zoom != 1) {
                if (dragY < viewHeight * 0.2) {
                    yOffset += (viewHeight * 0.2 - dragY) * 6 / (viewHeight * 0.2);
                }
                if (dragY > viewHeight * 0.8) {
                    yOffset -= (dragY - viewHeight * 0.8) * 6 / (viewHeight * 0.2);
                }
            }
        }


        if (currentGestureAction != null) {
            currentGestureAction.reflect(canvas);
        }
    }

    private Pair<Integer, Integer> getCenteredPlaybarBounds() {
        // Half a column wide on each side of center, scaled by zoom; with width 1280 at zoom 1
        // this is 40 px, so the bar spans 600..680.
        float barWidth = viewWidth / GRID_COLUMN_COUNT / 2;
        float centerX = viewWidth / 2;
        return Pair.create(Math.round(centerX - barWidth * zoom), Math.round(centerX + barWidth * zoom));
    }

    private void drawMeasures(int maxY, List<TemplateDescription> measures) {
        // Measure i covers columns i * maxY to (i + 1) * maxY; measures entirely off screen are
        // skipped before their background bitmap is fetched.
        List<TemplateDescription> drawnTemplates = new ArrayList<TemplateDescription>();
        drawnTemplates.addAll(measures);

        int startX;
        int endX;

        for (int i = 0; i < drawnTemplates.size(); i++) {
            startX = i * maxY;

            if (scaleScreenX(startX) < viewWidth) {
                endX = (i + 1) * maxY;
                if (scaleScreenX(endX) <= 0) {
                    continue;
                }
                rect.set(scaleScreenX(startX), scaleScreenY(0),
                        scaleScreenX(endX), scaleScreenY(maxY + 1));
                Bitmap background = mGraphicsManager.getTemplateBackground(drawnTemplates.get(i), viewWidth, canvas.getHeight());
                canvas.drawBitmap(background, null, rect, null);
            }
        }
    }

    private void drawVisibleNotes(SongEditor editor, int noteToTrackForPlayback) {
        int length = editor.getLength();
        // First visible column, found by inverting the screen transform at x = 0 and clamped to 0;
        // the loop never passes length - 1.
        int leftXVisible = Math.max((int) Math.floor(((0 - viewWidth * 0.5) / (double) zoom + viewWidth * 0.5 - xOffset - xTempOffset)
                / ((double) (viewWidth / (float) GRID_COLUMN_COUNT))), 0);
        for (int x = leftXVisible;
             x <= Math.min((int) Math.floor(((double) viewWidth - (viewWidth * 0.5)) / (double) zoom + viewWidth * 0.5 - xOffset - xTempOffset),
                     length - 1);
             x++) {
            int topYVisible = Math.max((int) Math.floor(((0 - viewHeight * 0.5) / (double) zoom + viewHeight * 0.5 - yOffset - yTempOffset)
                    / ((double) (viewHeight / (float) GRID_ROW_COUNT))), 0);
            for (int y = topYVisible;
                 y <= Math.min((int) Math.floor(((double) viewHeight - (viewHeight * 0.5)) / (double) zoom + viewHeight * 0.5 - yOffset - yTempOffset),
                         GRID_ROW_COUNT - 1);
                 y++) {
                Note note = editor.getNote(x, y);
                if (note != null) {
                    rect.set(Math.max(scaleScreenX(x), scaleScreenX(0)),
                            scaleScreenY(y),
                            Math.min(scaleScreenX(x + note.getDuration()), scaleScreenX(length)),
                            scaleScreenY(y + 1));
                    // A note is highlighted when its span, from x to x + duration - 1, covers the
                    // tracked column.
                    drawNote(rect, note, x + note.getDuration() - 1 >= noteToTrackForPlayback && x <= noteToTrackForPlayback);
                }
                // The loop draws notes only at their start cell, so in the first visible column a
                // note that starts off screen to the left is found through the intersecting lookup
                // and drawn clipped at column 0.
                if (x == Math.max(fromScreenX(0), 0)) {
                    Pair<Note, Position> intersecting = editor.getIntersectingNotePosition(new Position(x, y));

                    if (intersecting != null && editor.getNote(x, y) == null) {
                        note = intersecting.first;
                        int realnoteLeftXvisible = intersecting.second.getX();
                        rect.set(Math.max(scaleScreenX(realnoteLeftXvisible), scaleScreenX(0)),
                                scaleScreenY(y),
                                Math.min(scaleScreenX(realnoteLeftXvisible + note.getDuration()), scaleScreenX(length)),
                                scaleScreenY(y + 1));
                        drawNote(rect, note);
                    }
                }
            }
        }
    }

    /**
     * Draws two short vertical lines from row length to row length + 1 at columns fromX and toX.
     * The graphics manager recolors the shared thick paint per instrument, and the playbar step
     * resets it to dark gray each frame.
     */
    private void drawNoteRulerLines(Canvas canvas, Pair<Note, Position> noteData, int fromX, int toX, int length) {
        float lineStartX = scaleScreenX(fromX);
        float lineStartY = scaleScreenY(length);

        float lineEndX = scaleScreenX(toX);
        float lineEndY = scaleScreenY(length + 1);
        mGraphicsManager.decorateInstrumentPaint(noteData.first.getInstrument(), mThickPaint);
        canvas.drawLine(lineStartX, lineStartY, lineStartX, lineEndY, mThickPaint);
        canvas.drawLine(lineEndX, lineStartY, lineEndX, lineEndY, mThickPaint);
    }

    private Bitmap getPaperBackground() {
        return mGraphicsManager.getCanvasBackground(viewWidth, viewHeight);
    }

    /**
     * Every event with two pointers goes to zooming; the first single-pointer event after that
     * ends zooming and folds in the temporary pan.
     */
    private void handleTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            twoFingerTouch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            return;
        }
        if (isZooming) {
            isZooming = false;
            resetPanning();
        }
        // getAction also carries pointer-index bits for multi-pointer events, so only the plain
        // up, move and down codes reach the handlers.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMoveAccepted) {
                    touchMove(event);
                }
                // falls through; touchDown ignores events while a gesture is active
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                break;
            default:
                break;
        }
    }

    /**
     * Once two fingers have been down, single-finger moves are ignored until touchUp clears
     * isMultiTouch.
     */
    private void touchMove(MotionEvent event) {
        if (isMultiTouch) {
            return;
        }

        // Creates a PanningAction if a move arrives with no action, for example after a zoom
        // cleared it.
        initGestureAction(event);

        if (mCurrentGestureAction != null) {
            isMoveAccepted = false;
            mCurrentGestureAction.touchMove(event);
        }
    }

    /**
     * Ignored while a gesture is active. Otherwise it records the start point and the touched
     * note; with the eraser the note is deleted at once, or else it is previewed and reported.
     */
    private void touchDown(MotionEvent event) {
        if (mCurrentGestureAction != null) {
            return;
        }
        SongEditor editor = getSongEditor();

        touchStartX = event.getX();
        touchStartY = event.getY();

        mTouchedNote = editor.getIntersectingNotePosition(fromScreenLocation(event.getX(), event.getY()));


        if (mTouchedNote != null) {
            if (isErasing()) {
                removeIntersectingNote(mTouchedNote.second);
                mTouchedNote = null;
            } else {
                playNoteIfStopped(mTouchedNote.first, mTouchedNote.second);
                if (mCallback != null) {
                    mCallback.onNoteTouched(mTouchedNote.first, mTouchedNote.second);
                }
            }
        }

        initGestureAction(event);
    }

    /**
     * Lets the active gesture finish, then clears it and the touched note so the next down starts
     * fresh.
     */
    private void touchUp(MotionEvent event) {
        if (isMultiTouch) {
            isMultiTouch = false;
            isZooming = false;
        }
        if (mCurrentGestureAction == null) {
            return;
        }

        mCurrentGestureAction.touchUp(event);
        mCurrentGestureAction = null;
        mTouchedNote = null;
    }

    /**
     * The first two-finger event records the start points and distance; later ones scale zoom by
     * distance over start distance, for example 300 / 200 * 1 = 1.5. The pan follows the midpoint
     * divided by zoom, and any drag is cancelled.
     */
    private void twoFingerTouch(float x1, float y1, float x2, float y2) {

        isMultiTouch = true;

        if (isDraggingNote) {
            getSongEditor().cancelMove();
        }
        isPanning = false;
        resetDrag();

        mCurrentGestureAction = null;
        float pointerX = (x1 + x2) / 2;
        lastX = pointerX;
        float pointerY = (y1 + y2) / 2;
        lastY = pointerY;
        if (isZooming) {
            double dist = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            zoom = (float) (dist / zoomStartDistance) * startZoom;
            xTempOffset = (int) ((pointerX - (zoomStartX1 + zoomStartX2) / 2) / zoom);
            yTempOffset = (int) ((pointerY - (zoomStartY1 + zoomStartY2) / 2) / zoom);
            tempVelocityX += (x1 - lastX) / 5.0f;
            tempVelocityX /= 1.2;
            tempVelocityY += (y1 - lastY) / 5.0f;
            tempVelocityY /= 1.2;
        } else {
            zoomStartX1 = x1;
            zoomStartX2 = x2;
            zoomStartY1 = y1;
            zoomStartY2 = y2;
            tempVelocityX = 0;
            tempVelocityY = 0;
            zoomStartDistance = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            startZoom = zoom;
            isZooming = true;
        }
    }

    /**
     * A touch during playback tracking stops the tracking. If the playing column was being held at
     * the center, taps in this gesture do not place notes.
     */
    private void initGestureAction(MotionEvent event) {
        if (mCurrentGestureAction != null) {
            return;
        }

        PanningAction panningAction = new PanningAction(getSongEditor());
        if (isTrackingPlayback) {
            isTrackingPlayback = false;
            panningAction.setNotePlacingEnabled(!isActiveTracking(getSongEditor().getPlaybackPosition()));
        }
        mCurrentGestureAction = panningAction;
    }

    /**
     * Straight-line distance from the touch start to the event, compared with the 15 dp threshold.
     */
    private boolean isMovementThresholdExceeded(MotionEvent event) {
        return getDistance(touchStartX, event.getX(), touchStartY, event.getY()) > mMovementThreshold;
    }

    private double getDistance(float x1, float x2, float y1, float y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    private void onNoteTouched(Note note, Position position) {
        if (mCallback != null) {
            mCallback.onNoteTouched(note, position);
        }
    }

    /**
     * Grid column to screen pixel, scaled about the view center. With width 1280, no offsets and
     * column 4: zoom 1 gives 320, and zoom 2 gives 640 + (320 - 640) * 2 = 0.
     */
    private int scaleScreenX(float gridX) {
        return (int) ((viewWidth * 0.5 + (scaleX(gridX) + xOffset + xTempOffset) * zoom));
    }

    private int scaleScreenY(float gridY) {
        return (int) ((viewHeight * 0.5 + (scaleY(gridY) + yOffset + yTempOffset) * zoom));
    }

    /**
     * Previews a note only when the player is idle, so edits during playback stay silent.
     */
    private void playNoteIfStopped(Note note, Position position) {
        SongEditor editor = getSongEditor();
        if (!editor.getPlayer().isPlaying()) {
            playNote(editor, note, position);
        }
    }

    /**
     * The measure template is looked up on the calling thread and the sound plays on the executor;
     * drum notes play at row maxY.
     */
    private void playNote(final SongEditor editor, final Note note, final Position position) {
        final TemplateDescription template = editor.getMeasureAt(Math.min(editor.getLength(), position.getX()));
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                editor.getPlayer().playNote(template, position.getX(),
                        note.getInstrument().isDrum() ? editor.getMaxY() : position.getY(),
                        note);
            }
        });
    }

    /**
     * Folds the gesture's temporary pan into the stored offsets and ends panning, which lets
     * inertia resume.
     */
    private void resetPanning() {
        xOffset += xTempOffset;
        xTempOffset = 0;
        yOffset += yTempOffset;
        yTempOffset = 0;
        isPanning = false;
    }

    private Position getDropNotePosition(SongEditor editor, float noteX, float noteEndX, float noteY) {
        return getCheckedDropNotePosition(noteX, noteEndX, noteY, editor.getLength(),
                editor.getMaxY());
    }

    /**
     * Clamps a note's top-left in screen pixels. startXOffset is the note width in columns, so a
     * note overflowing the song end is moved left until its end lines up with column length.
     */
    private Pair<Float, Float> checkBounds(float noteX, float noteEndX, float noteY, int length, int maxYConstraint) {
        int startXOffset = Math.round((noteEndX - noteX) / (viewWidth / GRID_COLUMN_COUNT * zoom));
        if (noteEndX > scaleScreenX(length)) {
            noteX = scaleScreenX(length - startXOffset);
        }
        if (noteX < scaleScreenX(0)) {
            noteX = scaleScreenX(0);
        }

        if (noteY > scaleScreenY(maxYConstraint)) {
            noteY = scaleScreenY(maxYConstraint);
        }
        if (noteY < scaleScreenY(0)) {
            noteY = scaleScreenY(0);
        }
        return Pair.create(noteX, noteY);
    }

    /**
     * Clamps the position first and then snaps it to a grid cell.
     */
    private Position getCheckedDropNotePosition(float noteX, float noteEndX, float noteY, int length, int maxYConstraint) {
        Pair<Float, Float> checked = checkBounds(noteX, noteEndX, noteY, length, maxYConstraint);
        return getDropNotePosition(checked.first, checked.second);
    }

    private Position getDropNotePosition(float noteX, float noteY) {
        // Moves the top-left corner inward by half a column and half a row before flooring, so
        // the cell the note mostly covers is picked.
        noteX += 0.5 * zoom * viewWidth / GRID_COLUMN_COUNT;
        noteY += 0.5 * zoom * viewHeight / GRID_ROW_COUNT;
        return fromScreenLocation(noteX, noteY);
    }

    private boolean isErasing() {
        return ERASER.equals(mCurrentInstrument);
    }

    private void resetDrag() {
        isDraggingNote = false;
    }

    /**
     * The offsets are the distance from the finger to the note's top-left on screen, which
     * DragNoteAction keeps constant during the move.
     */
    private void startDrag(float x, float y) {
        if (isDraggingNote) {
            return;
        }
        getSongEditor().startMove(mTouchedNote.second);

        dragX = x;
        dragY = y;

        isDraggingNote = true;

        dragOffsetX = dragX - (viewWidth / 2 + (scaleX(mTouchedNote.second.getX()) + xOffset + xTempOffset) * zoom);
        dragOffsetY = dragY - (viewHeight / 2 + (scaleY(mTouchedNote.second.getY()) + yOffset) * zoom);
    }

    /**
     * The editor returns an error message instead of dropping the drum; it is shown as a short
     * toast.
     */
    private void dropDrum(Position position, InstrumentDescription instrument) {
        SongEditor editor = getSongEditor();
        String errorMessage = editor.dropDrum(position, instrument);
        if (errorMessage != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The preview sound is queued before the note is stored, and the callback follows the store.
     */
    private Note placeNote(SongEditor editor, Position position, int duration) {
        final Note note = new Note(mCurrentInstrument, duration);
        playNoteIfStopped(note, position);
        editor.setNote(position, note);
        onNoteTouched(note, position);
        return note;
    }

    private void drawNote(Rect rect, Note note) {
        drawNote(rect, note, false);
    }

    private void drawNote(Rect rect, Note note, boolean isHighlighted) {
        drawNote(rect, note, mNotePaint, isHighlighted);
    }

    private void drawNote(Rect rect, Note note, Paint paint, boolean isHighlighted) {
        mGraphicsManager.drawNote(canvas, rect, note, paint, isHighlighted);
    }

    /**
     * A rectangle the size of the dragged note, placed at the snapped cell's top-left.
     */
    private Rect noteGhostFor(Position position, Rect noteRect) {
        int left = scaleScreenX(position.getX());
        int top = scaleScreenY(position.getY());
        return new Rect(left, top, left + noteRect.width(), top + noteRect.height());
    }

    private Position fromScreenLocation(float X, float Y) {
        return new Position(fromScreenX(X), fromScreenY(Y));
    }

    private int fromScreenY(float Y) {
        return (int) Math.floor(((Y - viewHeight * 0.5) / (double) zoom + viewHeight * 0.5 - yOffset - yTempOffset)
                / ((double) (viewHeight / (float) GRID_ROW_COUNT)));
    }

    /**
     * Inverse of scaleScreenX, floored to a column index; with width 1280, zoom 1 and no offsets,
     * X = 330 gives floor(330 / 80) = 4. Values can be negative or past the song end.
     */
    private int fromScreenX(float X) {
        return (int) Math.floor(((X - viewWidth * 0.5) / (double) zoom + viewWidth * 0.5 - xOffset - xTempOffset)
                / ((double) (viewWidth / (float) GRID_COLUMN_COUNT)));
    }

    private float scaleY(float y) {
        return y * (viewHeight / (float) GRID_ROW_COUNT) - 0.5f * viewHeight;
    }

    private float scaleX(float x) {
        return x * (viewWidth / (float) GRID_COLUMN_COUNT) - 0.5f * viewWidth;
    }

    /**
     * Builds a cell path from the event's historical samples, per pointer. The first sample of a
     * pointer adds its cell; each later sample adds the cells interpolated from the previous
     * sample, then its own cell unless that cell was just added.
     */
    private Collection<Position> extractPositionTrace(MotionEvent event) {
        Collection<Position> trace = new ArrayList<Position>();
        SparseArray<List<Pair<ScreenPoint, Position>>> ptrMapping = new SparseArray<List<Pair<ScreenPoint, Position>>>();
        for (int h = 0; h < event.getHistorySize(); h++) {
            for (int ptr = 0; ptr < event.getPointerCount(); ptr++) {
                float x = event.getHistoricalX(ptr, h);
                float y = event.getHistoricalY(ptr, h);

                Position position = fromScreenLocation(x, y);
                ScreenPoint point = new ScreenPoint(x, y);
                List<Pair<ScreenPoint, Position>> history = ptrMapping.get(ptr);
                if (history == null) {
                    history = new ArrayList<Pair<ScreenPoint, Position>>();
                    ptrMapping.append(ptr, history);
                }
                Pair<ScreenPoint, Position> screenPoint = Pair.create(point, position);
                history.add(screenPoint);
                if (history.size() < 2) {
                    trace.add(position);
                } else {
                    Pair<ScreenPoint, Position> lastPoint = history.get(history.size() - 2);
                    Position lastPosition = lastPoint.second;
                    List<Position> interpolated = getInterpolatedPath(lastPoint, screenPoint);
                    if (!interpolated.isEmpty()) {
                        lastPosition = interpolated.get(interpolated.size() - 1);
                        trace.addAll(interpolated);
                    }
                    if (!position.equals(lastPosition)) {
                        trace.add(position);
                    }
                }
            }
        }
        return trace;
    }

    /**
     * Returns the cells between two points, leaving out the start cell, or nothing when the cells
     * are within distance 1. A path within one column steps along y only; any other path steps
     * along x from the left point and takes y by linear interpolation. The step is the pixel span
     * divided by the cell distance, for example 320 px over distance 4 gives 80 px.
     */
    private List<Position> getInterpolatedPath(Pair<ScreenPoint, Position> lastPoint,
                                               Pair<ScreenPoint, Position> currentPoint) {
        List<Position> trace = new ArrayList<Position>();
        Position lastPosition = lastPoint.second;
        Position currentPosition = currentPoint.second;
        double dist = lastPosition.distance(currentPosition);
        if (dist <= 1) {
            return trace;
        }
        boolean isMajorX = lastPosition.getX() == currentPosition.getX();

        float alongMajor;
        float alongMinor;
        double left = isMajorX ? Math.abs(currentPoint.first.second - lastPoint.first.second) : Math.abs(currentPoint.first.first - lastPoint.first.first);
        double step = left / dist;


        alongMajor = Math.min(currentPoint.first.first, lastPoint.first.first);
        alongMinor = Math.min(currentPoint.first.second, lastPoint.first.second);
        float endAlongMajor = Math.max(currentPoint.first.first, lastPoint.first.first);
        float endAlongMinor = Math.max(currentPoint.first.second, lastPoint.first.second);
        while (isMajorX ? alongMinor < endAlongMinor : alongMajor < endAlongMajor) {
            if (isMajorX) { // vertical movement: step along y only
                alongMinor += step;
            } else {
                alongMajor += step;
                alongMinor = interpolate(currentPoint, lastPoint, alongMajor);
            }
            Position position = fromScreenLocation(alongMajor, alongMinor);
            if (!position.equals(lastPosition)) {
                trace.add(position);
            }
            lastPosition = position;
        }
        return trace;
    }

    /**
     * Linear interpolation of y at x along the line through both points' pixel coordinates.
     */
    private float interpolate(Pair<ScreenPoint, Position> point1, Pair<ScreenPoint, Position> point2, float x) {
        return point1.first.second + (point2.first.second - point1.first.second) *
                ((x - point1.first.first) / (point2.first.first - point1.first.first));
    }


    /**
     * Finds the note covering the cell, including one that starts further left, and removes it
     * from its start cell.
     */
    private void removeIntersectingNote(Position position) {
        SongEditor editor = getSongEditor();
        Pair<Note, Position> draggedData = editor.getIntersectingNotePosition(position);
        if (draggedData != null) {
            editor.removeNote(draggedData.second, true);
        }
    }

    /**
     * Examples: length 16 gives 0.8 and length 64 gives about 0.94.
     */
    private float getDeceleration(int length) {
        return length * (1 / (float) (length + 4));
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Sets the instrument used by taps, long presses and drum drops; ERASER switches these to
     * erasing.
     */
    public synchronized void setInstrument(InstrumentDescription instrument) {
        mCurrentInstrument = instrument;
    }

    /**
     * Resets zoom first. If the song end is already on screen, the view jumps so the last measure
     * starts at the left edge. Otherwise it starts a fling whose decaying steps sum to offset:
     * with d = 0.94 and offset 600, velocity -36 travels -36 / 0.06 = -600 px, bringing the song
     * end to the right edge.
     */
    public synchronized void scrollToLastMeasure() {
        resetZoom();
        int length = mSongEditor.getLength();
        int lastSongColumnX = scaleScreenX(length);
        if (lastSongColumnX < viewWidth) {
            int endGap = mSongEditor.getLength() - mSongEditor.getMeasureLength();
            xOffset -= scaleScreenX(endGap);
        } else {
            float fix = scaleScreenX(length - mSongEditor.getMeasureLength() * 2);
            if (fix > 0 && xOffset < fix) {
                xOffset -= fix;
            }
            float offset = lastSongColumnX - viewWidth;
            float deceleration = getDeceleration(length);
            xVelocity = offset * deceleration - offset;
            isScrollingToLastMeasure = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {
            return super.onTouchEvent(event);
        }
        handleTouchEvent(event);
        return true;
    }

    /**
     * Releases the graphics resources and stops the sound executor; views of this instance cannot
     * play or draw notes afterwards.
     */
    public void cleanup() {
        mGraphicsManager.releaseResources();
        mExecutorService.shutdown();
    }

    public SongEditor getSongEditor() {
        return mSongEditor;
    }

    public void setPlaybackEnabled(boolean playbackEnabled) {
        isPlaybackEnabled = playbackEnabled;
    }

    /**
     * Stops any fling and records the first visible column, which isActiveTracking uses as the
     * start of the tracked range.
     */
    public void trackPlayback() {
        isTrackingPlayback = true;
        xVelocity = 0;
        yVelocity = 0;
        mTrackingStartPosition = getFirstVisibleColumn();
    }

    public int getFirstVisibleColumn() {
        return fromScreenX(0);
    }

    public void resetZoom() {
        zoom = 1;
    }

    /**
     * Touch-driven events (note touched, tap or long note created, note dragged) fire during touch
     * handling on the UI thread. onPlayColumn, onScrolledToStart, onSlingshot and
     * onFirstDrawComplete fire from the render thread.
     */
    public interface INoteViewCallback {
        void onNoteTouched(Note note, Position position);

        void onLongNoteCreated(int duration);

        void onTapNoteCreated();

        void onPlayColumn();

        void onSlingshot(int eventTempo);

        void onFirstDrawComplete();

        void onNoteDragged(Note note, Position position);

        void onScrolledToStart();
    }
}
