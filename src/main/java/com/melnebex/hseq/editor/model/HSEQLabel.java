/*
 * Holds one localized text of the editor JSON, together with its optional comment, what_new and
 * tooltip texts, which are in the same language. Serializable, so it can be passed along inside
 * its IACategory.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * One localized text of the HSEQ editor JSON, e.g. {"language":"en","value":"..."}.
 */
public class HSEQLabel implements Serializable {

    /**
     * Fixed at 1, so serialized objects still read back as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String language;

    private String value;

    private String comment;

    /**
     * Named with an underscore so the field name matches the JSON key.
     */
    private String what_new;

    private String tooltip;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWhat_new() {
        return what_new;
    }

    public void setWhat_new(String what_new) {
        this.what_new = what_new;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
