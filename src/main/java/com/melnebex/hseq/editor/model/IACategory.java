/*
 * Groups IA editors (iaTypes) under shared localized labels; both lists are null until set.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of IA editors with its own labels.
 */
public class IACategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<HSEQLabel> labels;

    /**
     * The editors of this category, in the order they are given.
     */
    private ArrayList<IAEditor> iaTypes;

    public ArrayList<HSEQLabel> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<HSEQLabel> labels) {
        this.labels = labels;
    }

    public ArrayList<IAEditor> getIaTypes() {
        return iaTypes;
    }

    public void setIaTypes(ArrayList<IAEditor> iaTypes) {
        this.iaTypes = iaTypes;
    }
}
