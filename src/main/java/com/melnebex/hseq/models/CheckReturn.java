package com.melnebex.hseq.models;

/**
 * The server's answer to a check-in, check-out or delete: the check's id, the row's id and its times.
 */
public class CheckReturn {

    private String id;

    /**
     * postCheck rejects an answer without this id, even when the other fields are present.
     */
    private String inout_id;

    private String check_in;

    private String check_out;

    public String getId() {
        return id;
    }

    public String getInout_id() {
        return inout_id;
    }

    public String getCheck_in() {
        return check_in;
    }

    public String getCheck_out() {
        return check_out;
    }
}
