/*
 * Holds one mail receiver parsed from the settings JSON: address, setting id, display name, and
 * the modules and report types it applies to. The field names match the JSON keys.
 */
package com.melnebex.hseq.models;

/**
 * A mail receiver from the settings JSON; modules and report_type are comma-wrapped lists, e.g. ",ia,quick,".
 */
public class Mails {

    private String email;

    private String setting_id;

    private String full_name;

    /**
     * The wrapping commas let a test for ",quick," match whole entries only. There is no setter;
     * the value comes from parsing.
     */
    private String modules;

    private String report_type;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSetting_id() {
        return setting_id;
    }

    public void setSetting_id(String setting_id) {
        this.setting_id = setting_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getModules() {
        return modules;
    }

    public String getReport_type() {
        return report_type;
    }
}
