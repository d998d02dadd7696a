package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * The checkpoint list of a report and the position being shown, passed between activities.
 */
public class Checkpoints implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list is passed by reference. index is the row being shown and is not checked against the
     * list size here.
     */
    private List<Checkpoint> checkpoints;

    private int index;

    public Checkpoints(List<Checkpoint> checkpoints, int index) {
        this.checkpoints = checkpoints;
        this.index = index;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    public int getIndex() {
        return index;
    }
}
