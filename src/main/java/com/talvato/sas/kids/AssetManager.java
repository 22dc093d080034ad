/*
 * Holds the drawing assets for instruments, notes and backgrounds and answers the IGraphicsManager
 * drawing calls. initAssets builds the seven instrument categories and, as a side effect, fills
 * the lookup maps that getInstrumentGraphics, getInstrumentColor, getCategoryDescriptionFor and
 * getInstrumentParamsFor read, so it must run before those return anything but defaults or null.
 * Decoded bitmaps are cached by resource id in mUsedBitmaps and shared by drawNote and
 * getTemplateBackground until releaseResources recycles them all. Below Honeycomb, template
 * backgrounds switch to a resource named with a "_light" suffix when one exists.
 */
package com.talvato.sas.kids;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentCategory;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.model.InstrumentCategoryDescription;
import com.talvato.sas.kids.model.InstrumentDescriptionParams;
import com.talvato.sas.kids.model.InstrumentMenuItem;
import com.talvato.sas.generic.view.BitmapUtil;
import com.talvato.sas.kids.view.IGraphicsManager;
import com.talvato.sas.kids.view.InstrumentGraphics;
import com.talvato.sas.kids.view.NoteTexture;

import java.util.HashMap;
import java.util.Map;

public class AssetManager implements IGraphicsManager {

	private Context mContext;

	/**
	 * Category descriptions keyed by category name, filled by initInstrumentCategory.
	 */
	private Map<String, InstrumentCategoryDescription> mCategoryDescription;
	/**
	 * Instrument parameters keyed by the instrument's getId() string; a later entry with the same
	 * id replaces the earlier one.
	 */
	private Map<String, InstrumentDescriptionParams> mInstrumentParams;
	/**
	 * Colour resource and note texture per instrument description; instruments missing here fall
	 * back to InstrumentGraphics.DEFAULT.
	 */
	private Map<InstrumentDescription, InstrumentGraphics> mInstrumentGraphics;
	/**
	 * Decoded bitmaps keyed by drawable resource id. A cached bitmap is returned as is, so the
	 * options or size used on its first decode stay in effect for every later request. All entries
	 * are recycled in releaseResources.
	 */
	private SparseArray<Bitmap> mUsedBitmaps;
	/**
	 * Maps a normal background id to its "_light" variant id. 0 is both what SparseIntArray.get
	 * returns for a missing key and what getIdentifier returns when no variant exists.
	 */
	private SparseIntArray mLightBackgroundMapping;

	public AssetManager(Context context) {
		mContext = context;
		mCategoryDescription = new HashMap<String, InstrumentCategoryDescription>();
		mInstrumentParams = new HashMap<String, InstrumentDescriptionParams>();
		mInstrumentGraphics = new HashMap<InstrumentDescription, InstrumentGraphics>();
		mUsedBitmaps = new SparseArray<Bitmap>();
		mLightBackgroundMapping = new SparseIntArray();
	}

	/**
	 * Draws a note as a tinted strip split into duration equal parts: a head texture over the
	 * first half part, one center texture per further part, and a tail over whatever width is
	 * left, so integer rounding lands in the tail. For a 300 px wide note of duration 3, partWidth
	 * is 100, the head covers 0..50, the centers cover 50..150 and 150..250, and the tail covers
	 * 250..300. The SRC_ATOP filter recolours the textures' opaque pixels with the instrument
	 * colour and stays set on the caller's paint afterwards.
	 */
	@Override
	public void drawNote(Canvas canvas, Rect noteBounds, Note note, Paint p, boolean isNoteSelected) {
		InstrumentGraphics gr = getInstrumentGraphics(note.getInstrument());
		int clr = mContext.getResources().getColor(gr.colorId);
		p.setColorFilter(new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP));

		int duration = note.getDuration();
		final int partWidth = noteBounds.width() / duration;
		int center = noteBounds.left + partWidth / 2;
		// These options only matter when a texture is decoded for the first time; later calls get
		// the cached bitmap.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = getBitmap(gr.texture.head, opt);
		Rect destBounds = new Rect(noteBounds.left, noteBounds.top, center, noteBounds.bottom);
		canvas.drawBitmap(bmp, null, destBounds, p);

		for (int i = 1; i < duration; ++i) {
			bmp = getBitmap(gr.texture.center, opt);
			destBounds = new Rect(center, noteBounds.top, center + partWidth, noteBounds.bottom);
			canvas.drawBitmap(bmp, null, destBounds, p);
			center += partWidth;
		}

		bmp = getBitmap(gr.texture.tail, opt);
		destBounds = new Rect(center, noteBounds.top, noteBounds.right, noteBounds.bottom);
		canvas.drawBitmap(bmp, null, destBounds, p);

		// The highlight is drawn with no paint, so it keeps its own colours instead of taking the
		// tint, and it spans the whole note.
		if (isNoteSelected) {
			bmp = getBitmap(R.drawable.note_highlight, null);
			canvas.drawBitmap(bmp, null, noteBounds, null);
		}
	}

	/**
	 * Uses the registered instrument's colour, or the default graphics' colour when initAssets
	 * never registered the instrument.
	 */
	@Override
	public void decorateInstrumentPaint(InstrumentDescription instrument, Paint paint) {
		int color = getInstrumentColor(instrument);
		paint.setColor(color);
	}

	/**
	 * Takes the paper bitmap straight from the resource drawable rather than through mUsedBitmaps,
	 * so releaseResources does not recycle it.
	 */
	@Override
	public Bitmap getCanvasBackground(int width, int height) {
		return ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.element_paper_center)).getBitmap();
	}

	/**
	 * Loads the template's background, downsampled toward width by height and cached under its
	 * final resource id. Below Honeycomb a "_light" variant replaces the normal id when
	 * getLightBackgroundId finds one; a result of 0 keeps the normal id.
	 */
	@Override
	public Bitmap getTemplateBackground(TemplateDescription description, int width, int height) {
		int id = description.getBackgroundId();
		Resources res = mContext.getResources();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			int lightId = getLightBackgroundId(res, id);
			if (lightId != 0) {
				id = lightId;
			}
		}
		return getScaledBitmap(res, id, width, height);
	}

	/**
	 * Builds the seven categories in menu order. Each createInstrumentAssets call registers its
	 * instruments in mInstrumentParams and mInstrumentGraphics, and each initInstrumentCategory
	 * call registers the category, so this call is what makes the lookup methods return data. The
	 * first five categories pass -1 as the alternative drawable; only drums and percussion pass
	 * one. Calling it again re-registers every entry under the same keys, replacing the earlier
	 * ones.
	 */
	public InstrumentCategoryDescription[] initAssets() {
		InstrumentCategoryDescription[] categories = {
			initInstrumentCategory(InstrumentCategory.KEYBOARDS.name, R.drawable.category_keys, -1, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.PIANO, R.drawable.instrument_piano, R.drawable.instrument_piano_alternative, R.color.piano, NoteTexture.B),//piano
				new InstrumentDescriptionParams(Instrument.RHODES, R.drawable.instrument_electric_piano, R.drawable.instrument_electric_piano_alternative, R.color.rhodes, NoteTexture.E),//Rhodes
				new InstrumentDescriptionParams(Instrument.ACCORDION, R.drawable.instrument_accordion, R.drawable.instrument_accordion_alternative, R.color.accordion, NoteTexture.C),//accordion
				new InstrumentDescriptionParams(Instrument.VIBRAPHONE, R.drawable.instrument_vibraphone, R.drawable.instrument_vibraphone_alternative, R.color.vibraphone, NoteTexture.A),//vibraphone
				new InstrumentDescriptionParams(Instrument.XYLOPHONE, R.drawable.instrument_xylophone, R.drawable.instrument_xylophone_alternative, R.color.xylophone, NoteTexture.A),//xylophone
			})),
			initInstrumentCategory(InstrumentCategory.STRINGS.name, R.drawable.category_strings, -1, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.VIOLIN, R.drawable.instrument_violin, R.drawable.instrument_violin_alternative, R.color.violin, NoteTexture.D),//violin
				new InstrumentDescriptionParams(Instrument.VIOLA, R.drawable.instrument_viola, R.drawable.instrument_viola_alternative, R.color.viola, NoteTexture.B),//viola
				new InstrumentDescriptionParams(Instrument.CELLO_PIZZ, R.drawable.instrument_cello, R.drawable.instrument_cello_alternative, R.color.cello_pizz, NoteTexture.C),//cello
				new InstrumentDescriptionParams(Instrument.ACGUITAR, R.drawable.instrument_acoustic_guitar, R.drawable.instrument_acoustic_guitar_alternative, R.color.acguitar, NoteTexture.E),//acoustic Guitar
				new InstrumentDescriptionParams(Instrument.ELECTRIC_GUITAR, R.drawable.instrument_electric_guitar, R.drawable.instrument_electric_guitar_alternative, R.color.electric_guitar, NoteTexture.D),//electric Guitar
				new InstrumentDescriptionParams(Instrument.BASS, R.drawable.instrument_electric_bass, R.drawable.instrument_electric_bass_alternative, R.color.bass, NoteTexture.A),//bass guitar	
			})),
			initInstrumentCategory(InstrumentCategory.WOODWINDS.name, R.drawable.category_woodwind, -1, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.CLARINET, R.drawable.instrument_clarinet, R.drawable.instrument_clarinet_alternative, R.color.clarinet, NoteTexture.B),//clarinet 
				new InstrumentDescriptionParams(Instrument.ALTO_SAX, R.drawable.instrument_altosax, R.drawable.instrument_altosax_alternative, R.color.alto_sax, NoteTexture.E),//alto sax
				new InstrumentDescriptionParams(Instrument.BASSOON, R.drawable.instrument_bassoon, R.drawable.instrument_bassoon_alternative, R.color.bassoon, NoteTexture.A),//bassoon
				new InstrumentDescriptionParams(Instrument.FLUTE, R.drawable.instrument_flute, R.drawable.instrument_flute_alternative, R.color.flute, NoteTexture.C),//flute
			})),
			initInstrumentCategory(InstrumentCategory.BRASS.name, R.drawable.category_brass, -1, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.TRUMPET, R.drawable.instrument_trumpet, R.drawable.instrument_trumpet_alternative, R.color.trumpet, NoteTexture.E),//Trumpet
				new InstrumentDescriptionParams(Instrument.FRENCH_HORN, R.drawable.instrument_french_horn, R.drawable.instrument_french_horn_alternative, R.color.french_horn, NoteTexture.C),//french Horn
				new InstrumentDescriptionParams(Instrument.TROMBONE, R.drawable.instrument_trombone, R.drawable.instrument_trombone_alternative, R.color.trombone, NoteTexture.A),//trombone
				new InstrumentDescriptionParams(Instrument.TUBA, R.drawable.instrument_tuba, R.drawable.instrument_tuba_alternative, R.color.tuba, NoteTexture.A),//tuba
			})),
			initInstrumentCategory(InstrumentCategory.VOICE.name, R.drawable.category_voice, -1, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.VOICE_OO, R.drawable.instrument_voice_oo, R.drawable.instrument_voice_oo_alternative, R.color.voice_oo, NoteTexture.D),//Voice "oo"
				new InstrumentDescriptionParams(Instrument.VOICE_LA, R.drawable.instrument_voice_la, R.drawable.instrument_voice_la_alternative, R.color.voice_la, NoteTexture.E),//Voice "la"
				new InstrumentDescriptionParams(Instrument.VOICE_MM, R.drawable.instrument_voice_mm, R.drawable.instrument_voice_mm_alternative, R.color.voice_mm, NoteTexture.C),//voice "mm"
			})),
			initInstrumentCategory(InstrumentCategory.DRUMS.name, R.drawable.category_drums, R.drawable.category_drums_alternative, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.CRASH_CYMBALL, R.drawable.instrument_crash, R.drawable.instrument_crash_alternative, R.color.crash_cymbal1, NoteTexture.C),//Crash Cymbal 1
				new InstrumentDescriptionParams(Instrument.RIDE_CYMBALL, R.drawable.instrument_ride, R.drawable.instrument_ride_alternative, R.color.ride_cymbal1, NoteTexture.A),//ride Cymbal
				new InstrumentDescriptionParams(Instrument.HI_HAT, R.drawable.instrument_hi_hat, R.drawable.instrument_hi_hat_alternative, R.color.hi_hat1, NoteTexture.E),//hi Hat
				new InstrumentDescriptionParams(Instrument.SNARE_DRUM, R.drawable.instrument_snare_drum, R.drawable.instrument_snare_drum_alternative, R.color.snare_drum1, NoteTexture.B),//snare drum 1
				new InstrumentDescriptionParams(Instrument.SNARE_CLICK, R.drawable.instrument_snare_click, R.drawable.instrument_snare_click_alternative, R.color.snare_drum2, NoteTexture.D),//snare rim click
				new InstrumentDescriptionParams(Instrument.HI_TOM, R.drawable.instrument_hi_tom, R.drawable.instrument_hi_tom_alternative, R.color.hi_tom, NoteTexture.E),//tom 1
				new InstrumentDescriptionParams(Instrument.MID_TOM, R.drawable.instrument_mid_tom, R.drawable.instrument_mid_tom_alternative, R.color.mid_tom, NoteTexture.C),//tom 2
				new InstrumentDescriptionParams(Instrument.LOW_TOM, R.drawable.instrument_low_tom, R.drawable.instrument_low_tom_alternative, R.color.low_tom, NoteTexture.A),//tom3
				new InstrumentDescriptionParams(Instrument.BASS_DRUM, R.drawable.instrument_bass_drum, R.drawable.instrument_bass_drum_alternative, R.color.bass_drum1, NoteTexture.B),//bass drum 1
			})),
			initInstrumentCategory(InstrumentCategory.PERCUSSION.name, R.drawable.category_percussion, R.drawable.category_percussion_alternative, createInstrumentAssets(new InstrumentDescriptionParams[]{
				new InstrumentDescriptionParams(Instrument.TAMBOURINE, R.drawable.instrument_tambourine, R.drawable.instrument_tambourine_alternative, R.color.tambourine, NoteTexture.A),//tambourine
				new InstrumentDescriptionParams(Instrument.HIGH_BONGO, R.drawable.instrument_hi_bongo, R.drawable.instrument_hi_bongo_alternative, R.color.bongo1, NoteTexture.C),//high bongo
				new InstrumentDescriptionParams(Instrument.LOW_BONGO, R.drawable.instrument_low_bongo, R.drawable.instrument_low_bongo_alternative, R.color.bongo2, NoteTexture.E),//low bongo
				new InstrumentDescriptionParams(Instrument.CLAVE, R.drawable.instrument_clave, R.drawable.instrument_clave_alternative, R.color.clave, NoteTexture.B),//claves
				new InstrumentDescriptionParams(Instrument.SHAKER, R.drawable.instrument_shaker, R.drawable.instrument_shaker_alternative, R.color.shaker, NoteTexture.A),//shaker
				new InstrumentDescriptionParams(Instrument.GONG, R.drawable.instrument_gong, R.drawable.instrument_gong_alternative, R.color.gong, NoteTexture.D),//gong
				new InstrumentDescriptionParams(Instrument.RAIN_STICK, R.drawable.instrument_rainstick, R.drawable.instrument_rainstick_alternative, R.color.rain_stick, NoteTexture.C),//rain stick
				new InstrumentDescriptionParams(Instrument.METRONOME, R.drawable.instrument_metronome, R.drawable.instrument_metronome_alternative, R.color.metronome, NoteTexture.E),//metronome
				new InstrumentDescriptionParams(Instrument.COWBELL, R.drawable.instrument_cowbell, R.drawable.instrument_cowbell_alternative, R.color.cowbell, NoteTexture.B),//cowbell
			})),
		};
		return categories;
	}

	/**
	 * An instrument not registered by initAssets, including any instrument before it has run, gets
	 * the default colour and texture.
	 */
	public InstrumentGraphics getInstrumentGraphics(InstrumentDescription instrument) {
		InstrumentGraphics r = mInstrumentGraphics.get(instrument);
		if (r != null) return r;
		return InstrumentGraphics.DEFAULT;
	}

	/**
	 * Resolves the stored colour resource id to a colour value through the context's resources.
	 */
	public int getInstrumentColor(InstrumentDescription instrument) {
		InstrumentGraphics gr = getInstrumentGraphics(instrument);
		return mContext.getResources().getColor(gr.colorId);
	}

	/**
	 * Returns null for a name that initAssets never registered.
	 */
	public InstrumentCategoryDescription getCategoryDescriptionFor(String name) {
		return mCategoryDescription.get(name);
	}

	/**
	 * Returns null for an id that initAssets never registered.
	 */
	public InstrumentDescriptionParams getInstrumentParamsFor(String name) {
		return mInstrumentParams.get(name);
	}

	/**
	 * Recycles every cached bitmap and empties the cache, so bitmaps handed out earlier, such as
	 * note textures and template backgrounds, must not be drawn after this. The next request for
	 * an id decodes it afresh.
	 */
	@Override
	public void releaseResources() {
		for(int i = 0; i < mUsedBitmaps.size(); ++i) {
			Bitmap bmp = mUsedBitmaps.valueAt(i);
			if (bmp != null) bmp.recycle();
		}
		mUsedBitmaps.clear();
	}

	/**
	 * Wraps the items in an anonymous InstrumentCategoryDescription whose getCategoryInstruments
	 * returns the same array it was given, then registers it by name; a second category with the
	 * same name replaces the first in the map.
	 */
	private InstrumentCategoryDescription initInstrumentCategory(String name, int logoId, int alternativeId, final InstrumentMenuItem[] items) {
		InstrumentCategoryDescription c = new InstrumentCategoryDescription(name, logoId, alternativeId) {
			@Override
			public InstrumentMenuItem[] getCategoryInstruments() {
				return items;
			}
		};
		mCategoryDescription.put(name, c);
		return c;
	}

	/**
	 * Turns each parameter set into a menu item in the same order. It registers the params by
	 * instrument id, and the colour and texture under the description object that
	 * getInstrumentGraphics later looks up.
	 */
	private InstrumentMenuItem[] createInstrumentAssets(InstrumentDescriptionParams[] params) {
		InstrumentMenuItem[] menuItems = new InstrumentMenuItem[params.length];
		for (int i = 0; i < params.length; ++i) {
			InstrumentDescriptionParams p = params[i];
			mInstrumentParams.put(p.instrument.getId(), p);
			mInstrumentGraphics.put(p.instrument, new InstrumentGraphics(p.colorId, p.texture));

			menuItems[i] = new InstrumentMenuItem(p.instrument, p.drawableId);
		}
		return menuItems;
	}

	/**
	 * Returns the cached bitmap when the id was decoded before, whatever its size, so the first
	 * requested size wins. Otherwise it reads the image's dimensions, lets BitmapUtil pick a
	 * sample size for the requested width and height, and decodes through getBitmap.
	 */
	private Bitmap getScaledBitmap(Resources res, int id, int requiredWidth, int requiredHeight) {
		Bitmap r = mUsedBitmaps.get(id);
		if (r != null) return r;

		BitmapFactory.Options opt = BitmapUtil.getBitmapDescription(res, id);
		opt.inSampleSize = BitmapUtil.calculateInSampleSize(opt, requiredWidth, requiredHeight);
		// While inJustDecodeBounds is set, BitmapFactory only reports sizes and returns null;
		// clearing it makes the decode produce pixels.
		opt.inJustDecodeBounds = false;
		return getBitmap(id, opt);
	}

	/**
	 * Decodes the resource on a cache miss and stores the result under its id. A null result is
	 * stored too, but the null check treats it as a miss, so that id is decoded again on the next
	 * call.
	 */
	private Bitmap getBitmap(int id, BitmapFactory.Options opt) {
		Bitmap r = mUsedBitmaps.get(id);
		if (r != null) return r;

		r = BitmapFactory.decodeResource(mContext.getResources(), id, opt);
		mUsedBitmaps.put(id, r);
		return r;
	}

	/**
	 * Looks up the drawable whose name is this background's full resource name plus "_light". A
	 * found id is cached, but because 0 means both "not cached" and "no variant", a missing
	 * variant is looked up again on every call. If the normal id has no name, getResourceName
	 * throws NotFoundException and the method returns 0.
	 */
	private int getLightBackgroundId(Resources res, int normalBackgroundId) {
		int lightId = mLightBackgroundMapping.get(normalBackgroundId);
		if (lightId != 0) {
			return lightId;
		}
		try {
			String normalName = res.getResourceName(normalBackgroundId);
			String lightName = normalName + "_light";
			lightId = res.getIdentifier(lightName, "drawable", mContext.getPackageName());
			mLightBackgroundMapping.put(normalBackgroundId, lightId);
			return lightId;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
