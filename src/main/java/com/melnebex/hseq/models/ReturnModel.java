/*
 * Read-only holder for the server's reply. Every field is private and has only a getter, so values
 * are set by whatever builds the object from the reply, never through this class. Member groups
 * the values of a nested object.
 */
package com.melnebex.hseq.models;

/**
 * The server's JSON answer to login and upload requests.
 */
public class ReturnModel {

    private String id;

    private String ret;

    private String code;

    private String uid;

    private String subuid;

    private String full_name;

    private Member member;

    public String getId() {
        return id;
    }

    public String getRet() {
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getSubuid() {
        return subuid;
    }

    public String getFull_name() {
        return full_name;
    }

    public Member getMember() {
        return member;
    }

    /**
     * Values nested inside the reply, reached through getMember, and read-only like the outer
     * class. All four are strings, so any flags among them stay text for callers to compare.
     */
    public static class Member {

        private String ui_logo;

        private String check_construction_site;

        private String controlled_documents;

        private String controlled_documents2;

        public String getUi_logo() {
            return ui_logo;
        }

        public String getCheck_construction_site() {
            return check_construction_site;
        }

        public String getControlled_documents() {
            return controlled_documents;
        }

        public String getControlled_documents2() {
            return controlled_documents2;
        }
    }
}
