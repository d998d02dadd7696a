package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * One check as the server lists it: the check and its check-in/check-out rows, newest first.
 */
public class CheckList implements Serializable {

    private static final long serialVersionUID = 1L;

    private Check check;

    /**
     * Null when the server's JSON has no "inouts". There are no setters, so values come only from
     * parsing.
     */
    private List<CheckItem> inouts;

    public Check getCheck() {
        return check;
    }

    public List<CheckItem> getInouts() {
        return inouts;
    }
}
