/*
 * Serializable container for one checklist: an id, a list of labels, an ordered list of
 * IACheckpoint entries, and a revision date and version number. Every member is a plain reference
 * set through its setter, and nothing here validates or copies it.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IAEditor implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;

	private ArrayList<HSEQLabel> labels;
	
	private ArrayList<IACheckpoint> checkpoints;


	/**
	 * Both the revision date and the version number are plain strings; no date or number parsing
	 * is done.
	 */
	private String revision_date;


	private String version_number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<HSEQLabel> labels) {
		this.labels = labels;
	}

	public ArrayList<IACheckpoint> getCheckpoints() {
		return checkpoints;
	}

	public void setCheckpoints(ArrayList<IACheckpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}

	public String getRevision_date() {
		return revision_date;
	}

	public void setRevision_date(String revision_date) {
		this.revision_date = revision_date;
	}

	public String getVersion_number() {
		return version_number;
	}

	public void setVersion_number(String version_number) {
		this.version_number = version_number;
	}


}
