package com.melnebex.hseq.models;

import com.activeandroid.Model;

/**
 * A photo gallery of the chosen country, kept on the device. Settings deletes them all when the country changes.
 */
public class Photogallery extends Model {
    /**
     * Its photos point to it through Photo.galleryId.
     */
    public String title;
}
