/*
 * Serializable holder for one form field: string id, column, type, mandatory flag, format and
 * comment, a list of options, and four separate label lists (labels, label2s, label3s,
 * labelHelps). The column2 and column3 slots hold further HSEQField objects, so one field can
 * carry up to two nested fields, and each of those can nest again. Every accessor only stores or
 * returns the reference it is given, with no copying or checks. A list fetched through a getter is
 * therefore the live list inside the field, and any member may be null until it is set.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQField implements Serializable {
	private static final long serialVersionUID = 1L;	
	private String id;
	private String column;
	private String type;
	/**
	 * Kept as a String rather than a boolean; nothing here parses or checks the value.
	 */
	private String is_mandatory;
	private String format;
	private String comment;	
	private ArrayList<HSEQOption> options;
	private ArrayList<HSEQLabel> labels;
	private ArrayList<HSEQLabel> label2s;
	private ArrayList<HSEQLabel> label3s;
	private ArrayList<HSEQLabel> labelHelps;
	/**
	 * Same type as the enclosing class, so serializing a field also serializes any nested column2
	 * and column3 chains.
	 */
	private HSEQField column2;
	private HSEQField column3;
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getColumn() {
		return column;
	}
	public void setColumn(String column) {
		this.column = column;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIs_mandatory() {
		return is_mandatory;
	}
	public void setIs_mandatory(String is_mandatory) {
		this.is_mandatory = is_mandatory;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}
	public void setLabels(ArrayList<HSEQLabel> labels) {
		this.labels = labels;
	}
	public ArrayList<HSEQOption> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<HSEQOption> options) {
		this.options = options;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public HSEQField getColumn2() {
		return column2;
	}
	public void setColumn2(HSEQField column2) {
		this.column2 = column2;
	}
	public HSEQField getColumn3() {
		return column3;
	}
	public void setColumn3(HSEQField column3) {
		this.column3 = column3;
	}
	/**
	 * @return the label2s
	 */
	public ArrayList<HSEQLabel> getLabel2s() {
		return label2s;
	}
	/**
	 * @param label2s the label2s to set
	 */
	public void setLabel2s(ArrayList<HSEQLabel> label2s) {
		this.label2s = label2s;
	}
	/**
	 * @return the label3s
	 */
	public ArrayList<HSEQLabel> getLabel3s() {
		return label3s;
	}
	/**
	 * @param label3s the label3s to set
	 */
	public void setLabel3s(ArrayList<HSEQLabel> label3s) {
		this.label3s = label3s;
	}
	public ArrayList<HSEQLabel> getLabelHelps() {
		return labelHelps;
	}
	public void setLabelHelps(ArrayList<HSEQLabel> labelHelps) {
		this.labelHelps = labelHelps;
	}
	
	
}
