package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * One check-in/check-out row of a check. Times are epoch milliseconds as strings, null until set.
 */
public class CheckItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent as inout_id. It comes from the server's answer.
     */
    private String id;

    private String check_in;

    private String check_out;

    // "in", "out" or "out_auto"
    private String inout_status;

    // screen state: edit mode shows the delete button; index is the row's place in the list
    private boolean edit;

    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Empty or null here makes uploadCheck send a check-in instead of a check-out.
     */
    public String getCheck_in() {
        return check_in;
    }

    public void setCheck_in(String check_in) {
        this.check_in = check_in;
    }

    public String getCheck_out() {
        return check_out;
    }

    public void setCheck_out(String check_out) {
        this.check_out = check_out;
    }

    /**
     * Read-only here; it is filled only by parsing.
     */
    public String getInout_status() {
        return inout_status;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
