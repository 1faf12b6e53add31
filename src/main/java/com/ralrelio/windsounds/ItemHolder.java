/*
 * Holds one gallery entry as public mutable fields: image resource, index when added, scaled size
 * in pixels, text, and the sound position it opens.
 */
package com.ralrelio.windsounds;

public class ItemHolder {

    public int itemResId;
    public int itemPosition;
    public int imgSizeWidth;
    public int imgSizeHeight;
    public int sndPosition;
    public String itemText;

    ItemHolder(int itemResId, int itemPosition, String itemText, int imgSizeWidth, int imgSizeHeight, int sndPosition){
        this.itemResId = itemResId;
        this.itemPosition = itemPosition;
        this.imgSizeWidth = imgSizeWidth;
        this.imgSizeHeight = imgSizeHeight;
        this.itemText = itemText;
        this.sndPosition = sndPosition;
    }
}
