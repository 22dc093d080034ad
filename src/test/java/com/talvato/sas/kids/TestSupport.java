package com.talvato.sas.kids;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.tutorial.TutorialFactory;
import com.talvato.sas.kids.view.NoteView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared test plumbing: reflection on private state, waiting for background work, and driving the
 * NoteView the way its render thread and a finger would.
 */
public final class TestSupport {

    /** Size given to a NoteView in tests: 16 columns and 16 rows of 100 px each. */
    public static final int VIEW_SIZE = 1600;
    public static final int CELL = VIEW_SIZE / 16;

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new AssertionError("No field " + name + " in " + type);
    }

    /** The Robolectric shadow of the SoundPool inside a SoundPoolManager. */
    public static ShadowSoundPool soundPool(SoundPoolManager manager) {
        return shadowOf((SoundPool) get(manager, "mSoundPool"));
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idleMain();
            SystemClock.sleep(5);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idleMain();
    }

    /** Marks the welcome tutorial as answered, so a new song opens without it. */
    public static void skipTutorials() {
        TutorialFactory.disableBasicTutorial(context());
    }

    public static void setMetronome(boolean enabled) {
        Settings.getEditorPreferences(context()).edit().putBoolean("metronome_enabled", enabled).commit();
    }

    /** Opens the compose screen for a new song of the template, as the template chooser does. */
    public static <A extends ComposingActivity> ActivityController<A> compose(Class<A> type, SongData data) {
        Intent intent = new Intent(context(), type).putExtra(ComposingActivity.DATA_EXTRA, data);
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idleMain();
        return controller;
    }

    public static ActivityController<ComposingActivity> newSong(Template template) {
        return compose(ComposingActivity.class, SongData.defaultFor(template.getDescription()));
    }

    /** Gives the NoteView the size its first frame would set on a device (the host has no surface). */
    public static NoteView sizedNoteView(ComposingActivity activity) {
        NoteView view = (NoteView) activity.findViewById(R.id.note_view);
        set(view, "viewWidth", VIEW_SIZE);
        set(view, "viewHeight", VIEW_SIZE);
        return view;
    }

    public static float centerOf(int cell) {
        return cell * CELL + CELL / 2f;
    }

    public static void touch(NoteView view, int action, long downTime, long eventTime, float x, float y) {
        // The render loop accepts one move per frame; each event here stands for a new frame.
        set(view, "isMoveAccepted", true);
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    public static void tap(NoteView view, int column, int row) {
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, now, now, centerOf(column), centerOf(row));
        touch(view, MotionEvent.ACTION_UP, now, now + 10, centerOf(column), centerOf(row));
    }

    /** Holds the cell long enough to count as a long press, then drags through the given columns of the row. */
    public static void holdAndDrag(NoteView view, int column, int row, float... toX) {
        long down = SystemClock.uptimeMillis();
        float y = centerOf(row);
        touch(view, MotionEvent.ACTION_DOWN, down, down, centerOf(column), y);
        touch(view, MotionEvent.ACTION_MOVE, down, down + 150, centerOf(column), y);
        long t = down + 200;
        float x = centerOf(column);
        for (float next : toX) {
            x = next;
            touch(view, MotionEvent.ACTION_MOVE, down, t, x, y);
            t += 20;
        }
        touch(view, MotionEvent.ACTION_UP, down, t, x, y);
    }

    /** Pauses, stops and destroys the activity so its player and threads are released. */
    public static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
    }
}
