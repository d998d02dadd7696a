/*
 * A saved report whose fields are read through getters only. It extends ORMDroid's Entity, which
 * stores it, and is Serializable so it can be written to an object stream, for example as an
 * Intent extra.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;
import java.io.Serializable;

/**
 * A safe job analysis (or QRA) report, stored with ORMDroid. Its risks point to it by sja_id.
 */
public class SJA extends Entity implements Serializable {

    /**
     * A fixed serial version keeps serialized copies readable as long as the fields change only in
     * compatible ways.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String projectName;

    private String mainTask;

    private boolean QRA;

    private String site;

    private String building;

    private String location;

    private String name;

    private String parti;

    private String conclusion;

    /**
     * Stored as an int, unlike the boolean QRA, and handed back as that raw number by getIsTotal.
     */
    private int isTotal;

    /**
     * Kept as text, so the date's format and how dates sort are left to the code that sets and
     * reads it.
     */
    private String date;

    public int getId() {
        return id;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getMainTask() {
        return mainTask;
    }

    public boolean isQRA() {
        return QRA;
    }

    public String getSite() {
        return site;
    }

    public String getBuilding() {
        return building;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getParti() {
        return parti;
    }

    public String getConclusion() {
        return conclusion;
    }

    public int getIsTotal() {
        return isTotal;
    }

    public String getDate() {
        return date;
    }
}
