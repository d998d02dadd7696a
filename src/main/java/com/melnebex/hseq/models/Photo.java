package com.melnebex.hseq.models;

import com.activeandroid.Model;

/**
 * A photo of a gallery of the chosen country, kept on the device. Settings deletes them all when the country changes.
 */
public class Photo extends Model {
    /**
     * galleryId links the photo to its Photogallery.
     */
    public String url;
    public long galleryId;
}
