package com.jaldarix.models.v2;

/**
 * Size in px of a sphere cover in the lists (see Helper.getCalculatedCoverSizes).
 */
public class CoverSize {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
