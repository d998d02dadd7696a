/*
 * Holds a person's check card at a construction site; NetworkService sends these fields as the
 * form body of each check-in, check-out or delete. Serializable, so it can be passed between
 * screens.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A check-in card of a person at a construction site.
 */
public class Check implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent as check_id; it stays empty until the server creates the check on its first check-in.
     */
    private String id;

    /**
     * The snake_case names match the form field names and the JSON keys.
     */
    private String project_reference;

    private String construction_site;

    private String builder;

    private String name;

    /**
     * Kept as text exactly as entered or received; nothing here checks a date format.
     */
    private String birthdate;

    /**
     * Sent as the cardnumber form field.
     */
    private String cardnumber;

    private String employer;

    private String organization_number;

    // "in", "out" or "out_auto"
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProject_reference() {
        return project_reference;
    }

    public void setProject_reference(String project_reference) {
        this.project_reference = project_reference;
    }

    public String getConstruction_site() {
        return construction_site;
    }

    public void setConstruction_site(String construction_site) {
        this.construction_site = construction_site;
    }

    public String getBuilder() {
        return builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getOrganization_number() {
        return organization_number;
    }

    public void setOrganization_number(String organization_number) {
        this.organization_number = organization_number;
    }

    public String getStatus() {
        return status;
    }
}
