/*
 * Lazily loads a typeface from the app's assets once and returns that same static instance on
 * every later call. The method is synchronized so that concurrent first calls load it only once.
 */
package com.talvato.sas.kids.util;

import android.content.Context;
import android.graphics.Typeface;

public class UIUtil {
    
    private static Typeface mCustomFont;

    private UIUtil() {}
    
    public static synchronized Typeface getCustomFont(Context ctx) {
        if (mCustomFont == null) {
            mCustomFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/dadha___.ttf");
            
            // A null result falls back to the platform default typeface, so callers always get a
            // usable font.
            if (mCustomFont == null) {
                mCustomFont = Typeface.DEFAULT;
            }
        }
        
        return mCustomFont;
    }
}
