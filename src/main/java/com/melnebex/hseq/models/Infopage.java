package com.melnebex.hseq.models;

import com.activeandroid.Model;

/**
 * An info page of the chosen country, kept on the device. Settings deletes them all when the country changes.
 */
public class Infopage extends Model {
    /**
     * Stored as given; nothing here checks or formats the content.
     */
    public String title;
    public String content;
}
