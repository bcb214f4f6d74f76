package com.talrerio.rsvp.framewrok.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Decodes a picture through the ImageLoader set up in TalreRioApplication, scaled down to the
 * loader's configured maximum size.
 */
public class ImageLoaderUtils {

    /**
     * Loads the picture at uri (for example "file:///sdcard/Pictures/a.png") and hands the decoded
     * bitmap to onLoaded. onFailure runs when the picture cannot be read or decoded. Called on the
     * main thread, both callbacks also run there.
     */
    public void loadPicture(String uri, TAction<Bitmap> onLoaded, Action onFailure) {
        ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    onLoaded.execute(loadedImage);
                } else {
                    onFailure.execute();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onFailure.execute();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                onFailure.execute();
            }
        });
    }
}
