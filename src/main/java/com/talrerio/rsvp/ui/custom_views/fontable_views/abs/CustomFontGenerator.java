/*
 * Maps small integer indices to typefaces loaded from the app's assets and applies them to any
 * TextView subclass. The XML path reads the customFont index from the view's attributes and
 * forwards it to the index path. The index path resolves the face through getFont and sets it on
 * the view. getFont keeps each loaded face in a static cache shared by all callers, so each asset
 * is decoded at most once per process unless loads race. setDefaultFont loads the regular face
 * directly.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views.abs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.talrerio.rsvp.R;

import java.util.Hashtable;

public class CustomFontGenerator {

    /**
     * Shared by every view in the process and never cleared. It is keyed by font index, so index 2
     * is decoded once, and every later request returns that same Typeface object.
     */
    private static Hashtable<Integer, Typeface> fontCache = new Hashtable<>();

    public static void setCustomFont(Context ctx, AttributeSet attrs, TextView tv) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs,R.styleable.FontableView);
        // font index attribute, defaults to the regular font
        Integer customFont = ta.getInteger(R.styleable.FontableView_customFont, 0);
        setCustomFont(ctx, customFont, tv);
        // The TypedArray must be recycled after use. The index has already been read into a local
        // by this point, so recycling after the call is safe.
        ta.recycle();
    }

    /**
     * Returns false only when getFont throws, for example a null index failing to unbox in the
     * switch, or a missing asset. In that case the view keeps its old typeface.
     */
    public static boolean setCustomFont(Context ctx, Integer customFontIndex, TextView tv) {
        Typeface tf;
        try {
            tf = getFont(customFontIndex,ctx);
        } catch (Exception e) {
            // The error is logged but not rethrown, so view construction continues with the
            // platform font.
            Log.e("fontChange", "Could not get typeface: "+e.getMessage());
            return false;
        }

        // An index outside 0 to 4 reaches here as a null typeface and the method still returns
        // true.
        tv.setTypeface(tf);
        return true;
    }

    public static Typeface getFont(Integer customFontIndex, Context context){
        Typeface tf = null;
        // Each of indices 0 through 4 names one asset file. Every case first checks the cache and
        // loads and stores the face only on a miss. For example, the first request for 1 creates
        // the light face and puts it under key 1.
        switch (customFontIndex) {
            case 0:
                if(fontCache.containsKey(customFontIndex)) {
                    tf = fontCache.get(customFontIndex);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansHebrew-Regular.ttf");
                    fontCache.put(customFontIndex, tf);
                }
                break;
            case 1:
                if(fontCache.containsKey(customFontIndex)) {
                    tf = fontCache.get(customFontIndex);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansHebrew-Light.ttf");
                    fontCache.put(customFontIndex, tf);
                }
                break;
            case 2:
                if(fontCache.containsKey(customFontIndex)) {
                    tf = fontCache.get(customFontIndex);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansHebrew-Bold.ttf");
                    fontCache.put(customFontIndex, tf);
                }
                break;
            case 3:
                if(fontCache.containsKey(customFontIndex)) {
                    tf = fontCache.get(customFontIndex);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansHebrew-Italic.ttf");
                    fontCache.put(customFontIndex, tf);
                }
                break;
            case 4:
                if(fontCache.containsKey(customFontIndex)) {
                    tf = fontCache.get(customFontIndex);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadHebrew-Regular.otf");
                    fontCache.put(customFontIndex, tf);
                }
                break;
        }
        // Any other index skips every case and returns null without touching the cache.
        return tf;
    }

    public static void setDefaultFont(TextView tv) {
        // Bypasses fontCache, so every code-built view decodes the regular asset again. Any load
        // error propagates to the caller instead of being logged.
        Typeface tf = Typeface.createFromAsset(tv.getContext().getAssets(),
                "fonts/OpenSansHebrew-Regular.ttf");
        tv.setTypeface(tf);
    }
}
