// Stand-in for the image-loading library behind com.image.loader.ImageLoader (served by no
// registry): with(context).load(resId).into(imageView) sets the drawable resource on the view.
package com.image.loader;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader {

    private int resId;

    private ImageLoader() {
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(int resId) {
        this.resId = resId;
        return this;
    }

    public void into(ImageView view) {
        view.setImageResource(resId);
    }
}
