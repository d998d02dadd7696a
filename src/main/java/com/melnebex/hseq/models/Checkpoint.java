package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;
import java.io.Serializable;

/**
 * One row of an IA report, stored with ORMDroid. The answer ("checkpoint") is 0 unanswered, 1 yes,
 * 2 no, 3 n/a, 4 yes/no; cpIndex is the position of the cause in R.array.Cause.
 */
public class Checkpoint extends Entity implements Serializable {

    /**
     * A fixed id so checkpoints passed between activities inside Checkpoints still deserialize
     * after a field change.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    /**
     * Holds the id of the IA report this row belongs to.
     */
    private int ai_id;

    private int sort;

    // editor kind; "header" marks a section title row
    private String kind;

    private String dbId;

    private String title;

    public String tooltip;

    /**
     * 0 means unanswered; isFinished relies on that.
     */
    private int checkpoint;

    private int cpIndex;

    private String desc;

    private String comment;

    private String imagePath;

    public int getId() {
        return id;
    }

    public void setAi_id(int ai_id) {
        this.ai_id = ai_id;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setCheckpoint(int checkpoint) {
        this.checkpoint = checkpoint;
    }

    public int getCpIndex() {
        return cpIndex;
    }

    public void setCpIndex(int cpIndex) {
        this.cpIndex = cpIndex;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Boxed copy of the same value getCheckpointDBValue returns as an int.
     */
    public Integer getCheckpoint() {
        return checkpoint;
    }

    public boolean isHeader() {
        // Case-insensitive, so "Header" also counts. A null kind is not a header.
        return "header".equalsIgnoreCase(kind);
    }

    /** A header needs no answer; any other row is finished once answered. */
    public boolean isFinished() {
        // For example, a header row with answer 0 is finished, while a question row with 0 is not.
        return isHeader() || checkpoint != 0;
    }

    /** The answer as the server stores it: 1 yes, 2 no, 3 n/a, 4 yes/no. */
    public int getCheckpointDBValue() {
        return checkpoint;
    }
}
