/*
 * Serializable checkpoint made of an id, a kind string and a list of label texts; the accessors
 * only store and return these values, with no checks or copies.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IACheckpoint implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;

	private ArrayList<HSEQLabel> texts; 
	
	private String kind;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<HSEQLabel> getTexts() {
		return texts;
	}

	public void setTexts(ArrayList<HSEQLabel> texts) {
		this.texts = texts;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

}
