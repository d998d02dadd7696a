/*
 * Serializable option node with an id and its labels; the children list holds options of the same
 * type, so options can form a tree of any depth, and the accessors store and return the lists as
 * given.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQOption  implements Serializable{
	private static final long serialVersionUID = 1L;	
	private String id;
	private ArrayList<HSEQOption> children;
	private ArrayList<HSEQLabel> labels;
	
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
	public ArrayList<HSEQOption> getChildren() {
		return children;
	}
	public void setChildren(ArrayList<HSEQOption> children) {
		this.children = children;
	}
	
	
	
}
