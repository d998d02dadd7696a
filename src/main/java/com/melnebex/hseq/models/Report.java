/*
 * Holds a quick report: its type, date, place, the form answers as JSON, the chosen receiver, up
 * to three image paths and its send state, stored as an ORMDroid entity. upload and sent are
 * separate flags: upload keeps the sync state, while setInProgress() and setSent() only flip sent.
 * Serializable, so a report can be passed between activities.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;
import java.io.Serializable;

/**
 * A quick report, stored with ORMDroid. json holds the form's ReportItem list.
 */
public class Report extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    /**
     * The type's id, kept apart from its display name in type.
     */
    private String type_id;

    private String type;

    /**
     * The report type's position, kept as an int index.
     */
    private int indexOfReport;

    private String date;

    private String locationStr;

    /**
     * Stored as a single string; it has to be parsed before its items can be read.
     */
    private String json;

    // status sent to the server ("Open"/"Closed")
    private String attr2;

    /**
     * The chosen receiver is kept four ways: its display text, its list position, its setting id
     * and its address.
     */
    private String receiverMail;

    private int receiverMailIndex;

    private String receiverMailSettingId;

    private String receiverMailAddress;

    /**
     * Up to three image paths, public as well as behind getters; setImagePath1 is the only setter
     * here.
     */
    public String imagePath1;

    public String imagePath2;

    public String imagePath3;

    // 0 not sent, 2 finished offline (waiting for sync), 1 sent
    private int upload;

    /**
     * False by default, so every report counts as in progress until setSent().
     */
    private boolean sent;

    public int getId() {
        return id;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndexOfReport() {
        return indexOfReport;
    }

    public void setIndexOfReport(int indexOfReport) {
        this.indexOfReport = indexOfReport;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public String getReceiverMail() {
        return receiverMail;
    }

    public void setReceiverMail(String receiverMail) {
        this.receiverMail = receiverMail;
    }

    public void setReceiverMailIndex(int receiverMailIndex) {
        this.receiverMailIndex = receiverMailIndex;
    }

    public String getReceiverMailSettingId() {
        return receiverMailSettingId;
    }

    public void setReceiverMailSettingId(String receiverMailSettingId) {
        this.receiverMailSettingId = receiverMailSettingId;
    }

    public String getReceiverMailAddress() {
        return receiverMailAddress;
    }

    public void setReceiverMailAddress(String receiverMailAddress) {
        this.receiverMailAddress = receiverMailAddress;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getImagePath2() {
        return imagePath2;
    }

    public String getImagePath3() {
        return imagePath3;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public boolean isSent() {
        return sent;
    }

    public void setInProgress() {
        sent = false;
    }

    public void setSent() {
        sent = true;
    }
}
