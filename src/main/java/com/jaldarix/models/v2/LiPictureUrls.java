package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * LinkedIn pictureUrls: the picture URLs, the original first.
 */
public class LiPictureUrls {
    @Expose
    private List<String> values = new ArrayList<String>();

    public List<String> getValues() {
        return values;
    }
}
