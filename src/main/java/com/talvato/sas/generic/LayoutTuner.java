/*
 * Rescales views and image resources from a design laid out for a basic width to the real screen,
 * using the ratio of the screen's smaller side to that width. Image sizes come from a bitmap
 * description of each resource; they are multiplied by the ratio and written into the view's
 * layout params. Decoded bitmaps are cached by resource id until releaseResources recycles them.
 * When the smaller side equals the basic width exactly, layout params are left alone and image
 * views get the resource drawable unscaled.
 */
package com.talvato.sas.generic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.talvato.sas.generic.view.BitmapUtil;

public class LayoutTuner {

	/**
	 * Smaller screen side divided by the basic width: for a 480x800 screen and width 320 this is
	 * 480 / 320 = 1.5.
	 */
	private double mRatio;
	
	private ViewGroup mContainer;
	
	public static final int DEFAULT_BASIC_WIDTH = 320;
	
	/**
	 * True only on an exact match, such as a 320x480 screen with width 320, where the ratio is
	 * 1.0.
	 */
	private boolean isDefaultAspectRatio;
	
	/**
	 * Scaled bitmaps keyed by drawable resource id. releaseResources sets this to null, and after
	 * that getScaledBitmap and cacheBitmap fail.
	 */
	private SparseArray<ScaledBitmap> mBitmaps;
	
	public LayoutTuner(ViewGroup container, DisplayMetrics metrics) {
		this(container, metrics, DEFAULT_BASIC_WIDTH);
	}
	
	public LayoutTuner(ViewGroup container, DisplayMetrics metrics, int basicWidth) {
		mContainer = container;
		mBitmaps = new SparseArray<LayoutTuner.ScaledBitmap>();
		
        int smallerDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        isDefaultAspectRatio = smallerDimension == basicWidth;
        
        mRatio = Math.min(metrics.widthPixels, metrics.heightPixels) / (double)basicWidth;
	}

	public boolean isDefaultAspectRatio() {
		return isDefaultAspectRatio;
	}
	
	public void releaseResources() {
		// A second call finds the map null and returns at once.
		if (mBitmaps == null) {
			return;
		}
		for (int i=0;i<mBitmaps.size(); i++) {
			Bitmap bmp = mBitmaps.valueAt(i).bitmap;
			if (bmp != null) {
				bmp.recycle();
			}
		}
		mBitmaps.clear();
		mBitmaps = null;
	}
	
	public int adjustImageView(int viewId, int imageId) {
		ImageView imgView = (ImageView)mContainer.findViewById(viewId);
		return adjustImageView(imgView, imageId);
	}
	
	public int adjustImageView(ImageView imgView, int imageId) {

		if (isDefaultAspectRatio) {
			// No scaling needed, use the resource as it is and return its width
			Drawable drawable = mContainer.getContext().getResources().getDrawable(imageId);
			imgView.setImageDrawable(drawable);
			return imgView.getDrawable().getBounds().width();
		} else {
			
			ScaledBitmap scaledBitmap = getScaledBitmap(imageId);
		
			Pair<Integer, Integer> size = scaledBitmap.size;
			// Adjust the component sizes
			setViewSize(imgView, size);
			
			imgView.setImageBitmap(scaledBitmap.bitmap);
			imgView.requestLayout();	
			// Returns the scaled width, so a 200-pixel-wide image at ratio 1.5 reports 300.
			return size.first;
		}
	}
	public Bitmap cacheBitmap(int imageId) {
		return getScaledBitmap(imageId).bitmap;
	}
	public ScaledBitmap getScaledBitmap(int imageId) {
		Resources res = mContainer.getContext().getResources();
		
		// Check if it's already cached
		ScaledBitmap scaledBitmap = mBitmaps.get(imageId);
		// Repeat calls for the same id return the same ScaledBitmap, so its bitmap is shared by
		// every view that shows it.
		if (scaledBitmap != null) {
			return scaledBitmap;
		} 

		BitmapFactory.Options options = BitmapUtil.getBitmapDescription(res, imageId);
	    Pair<Integer, Integer> size = getViewSize(options);
	    
		Bitmap bmp = BitmapUtil.decodeSampledBitmapFromResource(res, imageId, size.first, size.second, options);
		
		scaledBitmap = new ScaledBitmap(bmp, size);
		mBitmaps.put(imageId, scaledBitmap);
		
		return scaledBitmap;
	}
	
	public void adjustView(int viewId, int imageId) {
		View view = mContainer.findViewById(viewId);
		adjustView(view, imageId);
	}
	
	public void adjustView(View view, int imageId) {
		Resources res = mContainer.getContext().getResources();
		
		BitmapFactory.Options options = BitmapUtil.getBitmapDescription(res, imageId);
	    
	    Pair<Integer, Integer> size = getViewSize(options);
		
		// Adjust the component sizes
		setViewSize(view, size);
		
		view.requestLayout();
	}
	
	public void adjustView(int viewId) {
		View view = mContainer.findViewById(viewId);
		
		// Adjust the component sizes
		setViewSize(view, getViewSize(view));
		
		view.requestLayout();
	}

	
	private Pair<Integer, Integer> getViewSize(BitmapFactory.Options options) {
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		
		 // Scale the image sizes by the screen ratio
		int width = adjustSize(imageWidth);
		int height = adjustSize(imageHeight);
		return Pair.create(width, height);
	}
	
	private Pair<Integer, Integer> getViewSize(View view) {
		int viewWidth = view.getLayoutParams().width;
		// Non-positive sizes such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass through unscaled.
		// Unlike setViewSize, this requires the view to already have layout params.
		int width = viewWidth > 0 ? adjustSize(viewWidth) : viewWidth;
	
		int viewHeight = view.getLayoutParams().height;
		int height = viewHeight > 0 ? adjustSize(viewHeight) : viewHeight;
		return Pair.create(width, height);
	}
	
	private int adjustSize(double size) {
		// Rounds to the nearest pixel: 101 at ratio 1.5 gives 151.5, which becomes 152.
		return (int)Math.round(size * mRatio);
	}
	
	private void setViewSize(View view, Pair<Integer, Integer> size) {
		// Don't bother if the screen already matches the basic width
		if (isDefaultAspectRatio) {
			return;
		}
		
		LayoutParams params = view.getLayoutParams();
		// A view with no params gets new plain ViewGroup.LayoutParams of the scaled size.
		if (params == null) {
			view.setLayoutParams(new LayoutParams(size.first, size.second));
		} else {
			params.width = size.first;
			params.height = size.second;
		}
	}
	
	/**
	 * Non-static inner class, so each instance keeps a reference to its LayoutTuner. size holds
	 * the scaled width and height used to decode the bitmap.
	 */
	public class ScaledBitmap {
		public final Bitmap bitmap;
		public final Pair<Integer, Integer> size;
		
		public ScaledBitmap(Bitmap bitmap, Pair<Integer, Integer> size) {
			this.bitmap = bitmap;
			this.size = size;
		}
	}
}
