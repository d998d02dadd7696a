package com.melnebex.hseq.models;

import com.activeandroid.Model;

/**
 * An event of the chosen country, kept on the device. Settings deletes them all when the country changes.
 */
public class Event extends Model {
    /**
     * Plain public fields. The date is kept as a string and not parsed here.
     */
    public String title;
    public String date;
}
