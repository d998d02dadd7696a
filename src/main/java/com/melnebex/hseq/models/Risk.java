package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Entity;
import java.io.Serializable;

/**
 * One subtask of an SJA, stored with ORMDroid; sja_id links it to its SJA, sort orders it.
 */
public class Risk extends Entity implements Serializable {

    /**
     * Kept at 1 so that serialized objects still read after compatible class changes. Change it
     * only when old streams must be refused.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    /**
     * Holds the id of the owning SJA. A risk whose sja_id matches no SJA is not reached through
     * any report.
     */
    private int sja_id;

    /**
     * Gives the order of the subtasks within one SJA.
     */
    private int sort;

    private String subtask;

    private String desc;

    private String whichActions;

    private String attr1;

    // 0 unanswered, 1 yes, else no
    private int actionPerformed;

    // 1 green, 2 yellow, 3 red
    private int riskValue;

    private int newRiskValue;

    public String getSubtask() {
        return subtask;
    }

    public String getDesc() {
        return desc;
    }

    public String getWhichActions() {
        return whichActions;
    }

    public String getAttr1() {
        return attr1;
    }

    public int getActionPerformed() {
        return actionPerformed;
    }

    public int getRiskValue() {
        return riskValue;
    }

    public int getNewRiskValue() {
        return newRiskValue;
    }
}
