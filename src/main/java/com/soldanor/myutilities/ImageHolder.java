package com.soldanor.myutilities;

import android.view.View;

/**
 * Tag of a gallery image view: the row it shows and the progress view hidden once its bitmap loads.
 */
public class ImageHolder {
    public int position;
    public View progress;

    /**
     * progress is stored as given, with no null check.
     */
    public ImageHolder(int position, View progress) {
        this.position = position;
        this.progress = progress;
    }
}
