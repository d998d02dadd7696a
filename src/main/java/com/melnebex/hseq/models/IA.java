/*
 * Holds an inspection/audit report: its header fields, the chosen receiver, two signatures and its
 * send state, stored as an ORMDroid entity. upload tracks where the report stands in sending,
 * complete records whether the report and its checkpoints are filled in, and isCompleted() checks
 * only the report's own date and name. Serializable, so a report can be passed between activities.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;
import java.io.Serializable;

/**
 * An inspection/audit (IA) report, stored with ORMDroid. Its checkpoints point to it by ai_id.
 */
public class IA extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Local row id; checkpoints refer to it through ai_id.
     */
    private int id;

    /**
     * Public like tooltip in Checkpoint, so it can be set directly besides setTitle.
     */
    public String title;

    /**
     * Kept as a string, apart from the local int id.
     */
    private String dbId;

    private String comment;

    // editor kind of the report: "type_1" (IAMainFragment) or "type_2" (IAMain2Fragment)
    private String attr1;

    /**
     * Stored as text; isCompleted only checks that it isn't blank, never its format.
     */
    private String date;

    private String name;

    private String parti;

    private String company;

    private String department;

    private String location;

    private String site;

    private String building;

    private String variousInformation;

    private String conclusion;

    /**
     * Kept as strings; nothing in this class tells what they contain.
     */
    private String signature1;

    private String signature2;

    /**
     * Three fields for the chosen receiver: its position in the receiver list, its setting id and
     * its email address.
     */
    private int indexOfReceiver;

    private String settingIdReceiver;

    private String emailAddressReceiver;

    // -1 draft, 0 finished offline (waiting for sync), 1 sent
    private int upload = -1;

    // 1 when the report and all its checkpoints are filled in, else 0
    private int complete;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSite() {
        return site;
    }

    public String getBuilding() {
        return building;
    }

    public String getVariousInformation() {
        return variousInformation;
    }

    public void setVariousInformation(String variousInformation) {
        this.variousInformation = variousInformation;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getSignature1() {
        return signature1;
    }

    public void setSignature1(String signature1) {
        this.signature1 = signature1;
    }

    public String getSignature2() {
        return signature2;
    }

    public void setSignature2(String signature2) {
        this.signature2 = signature2;
    }

    public void setIndexOfReceiver(int indexOfReceiver) {
        this.indexOfReceiver = indexOfReceiver;
    }

    public String getSettingIdReceiver() {
        return settingIdReceiver;
    }

    public void setSettingIdReceiver(String settingIdReceiver) {
        this.settingIdReceiver = settingIdReceiver;
    }

    public String getEmailAddressReceiver() {
        return emailAddressReceiver;
    }

    public void setEmailAddressReceiver(String emailAddressReceiver) {
        this.emailAddressReceiver = emailAddressReceiver;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    /** The report's own fields are filled in: date and name, as the send buttons require. */
    public boolean isCompleted() {
        // trim() makes blank text count as empty: date "  " with name "x" gives false, and date
        // "12.05" with name "x" gives true. Checkpoints play no part here.
        return date != null && date.trim().length() > 0 && name != null && name.trim().length() > 0;
    }
}
