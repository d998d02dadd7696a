/*
 * Serializable description of one form field: its kind, text input type, database key, mandatory
 * flag, current value and up to three selection indexes for nested choices. Every constructor
 * chains to the five-argument one, which sets the starting index through getDefaultIndex.
 * getSecondValue and getThirdValue turn the stored value plus the 1-based second and third indexes
 * into localized labels, by walking an HSEQField's option tree.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;

import java.io.Serializable;

public class ReportItem implements Serializable {

	/**
	 * Serialized instances are checked against this fixed id; incompatible field changes with the
	 * same id make older serialized items fail or lose data when read back.
	 */
	private static final long serialVersionUID = 1L;

	public enum SpinnerTypeEnum {
		normal, receiver
	}

	public enum TextFieldTypeEnum {
		date, datetime, number, normal, phone
	}

	public enum FieldTypeEnum {
		textfield, largetext, spinner, connected_spinner, radiobutton, label, radiobutton_largetext, checkbox, gps, sign;

		/**
		 * Matches the exact, case-sensitive constant name. Unknown text or null gives textfield,
		 * so "Spinner" maps to textfield while "spinner" maps to spinner.
		 */
		public static FieldTypeEnum getFieldType(String type) {
			if (FieldTypeEnum.textfield.toString().equals(type)) {
				return FieldTypeEnum.textfield;
			} else if (FieldTypeEnum.largetext.toString().equals(type)) {
				return FieldTypeEnum.largetext;
			} else if (FieldTypeEnum.spinner.toString().equals(type)) {
				return FieldTypeEnum.spinner;
			} else if (FieldTypeEnum.radiobutton.toString().equals(type)) {
				return FieldTypeEnum.radiobutton;
			} else if (FieldTypeEnum.checkbox.toString().equals(type)) {
				return FieldTypeEnum.checkbox;
			} else if (FieldTypeEnum.label.toString().equals(type)) {
				return FieldTypeEnum.label;
			} else if (FieldTypeEnum.radiobutton_largetext.toString().equals(type)) {
				return FieldTypeEnum.radiobutton_largetext;
			} else if (FieldTypeEnum.gps.toString().equals(type)) {
				return FieldTypeEnum.gps;
			} else if (FieldTypeEnum.connected_spinner.toString().equals(type)) {
				return FieldTypeEnum.connected_spinner;
			} else if (FieldTypeEnum.sign.toString().equals(type)) {
				return FieldTypeEnum.sign;
			}

			return FieldTypeEnum.textfield;
		}
	}

	private String xmlTitle;
	private String checkboxStrings;
	private String title;
	private boolean mandatory;
	private String value;
	private String dbId;
	/**
	 * Set at construction to 1 for radiobutton fields and 0 for all others.
	 */
	private int index;
	/**
	 * index_second and index_third are 1-based positions among child options, since the value
	 * lookups subtract 1.
	 */
	private int index_second;
	private int index_third;
	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType;
	private int spinnerArrayId;
	private int largeEditFieldId;
	private ReportItem radiobutton_largetext;
	/**
	 * spinnerType stays normal unless set explicitly; showInForm changes only through the
	 * showInForm constructor or its setter.
	 */
	private SpinnerTypeEnum spinnerType = SpinnerTypeEnum.normal;
	private boolean showInForm = true;
	private String hint;

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public FieldTypeEnum getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldTypeEnum fieldType) {
		this.fieldType = fieldType;
	}

	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}

	public void setTextfieldType(TextFieldTypeEnum textfieldType) {
		this.textfieldType = textfieldType;
	}

	public int getSpinnerArrayId() {
		return spinnerArrayId;
	}

	public void setSpinnerArrayId(int spinnerArrayId) {
		this.spinnerArrayId = spinnerArrayId;
	}

	public int getLargeEditFieldId() {
		return this.largeEditFieldId;
	}

	public void setLargeEditFieldId(int largeEditFieldId) {
		this.largeEditFieldId = largeEditFieldId;
	}

	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}

	public void setRadiobutton_largetext(ReportItem radiobutton_largetext) {
		this.radiobutton_largetext = radiobutton_largetext;
	}

	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}

	public void setSpinnerType(SpinnerTypeEnum spinnerType) {
		this.spinnerType = spinnerType;
	}

	public boolean isShowInForm() {
		return showInForm;
	}

	public void setShowInForm(boolean showInForm) {
		this.showInForm = showInForm;
	}

	public String getXmlTitle() {
		return xmlTitle;
	}

	public void setXmlTitle(String xmlTitle) {
		this.xmlTitle = xmlTitle;
	}

	public String getCheckboxStrings() {
		return checkboxStrings;
	}

	public void setCheckboxStrings(String checkboxStrings) {
		this.checkboxStrings = checkboxStrings;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * All construction paths end here, so every new item starts with the index chosen by
	 * getDefaultIndex.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory) {
		this.title = title;
		this.fieldType = fieldType;
		this.textfieldType = textfieldType;
		this.dbId = dbId;
		this.mandatory = mandatory;

		getDefaultIndex();
	}

	public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory, boolean showInForm) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
		this.showInForm = showInForm;
	}

	public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
	}

	/**
	 * The textfieldType argument is not used: new ReportItem(t, spinner, datetime, id, true, arr)
	 * stores normal.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory, int spinnerArrayId) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
		this.spinnerArrayId = spinnerArrayId;
	}

	/**
	 * Besides returning the default, this overwrites index, so calling it later discards any
	 * stored selection.
	 */
	public int getDefaultIndex() {
		if (fieldType == FieldTypeEnum.radiobutton) {
			index = 1;
		} else
			index = 0;
		return index;
	}

	public int getIndex_second() {
		return index_second;
	}

	public void setIndex_second(int index_second) {
		this.index_second = index_second;
	}

	public int getIndex_third() {
		return index_third;
	}

	public void setIndex_third(int index_third) {
		this.index_third = index_third;
	}

	/**
	 * Finds the top-level option whose id equals value, then returns the localized label of its
	 * child at index_second - 1; for example, index_second 2 gives the second child. If no option
	 * matches, it returns "". When one matches, index_second must be at least 1, because 0 asks
	 * List.get for -1, which throws IndexOutOfBoundsException.
	 */
	public String getSecondValue(HSEQField field, Context context)
	{
		for (int i=0; i<field.getOptions().size(); i++)
		{
			HSEQOption option = field.getOptions().get(i);
			if (option.getId().equals(this.value))
			{
				return HSEQEditorUtils.getLanguageLabelByLabels(context,
						option.getChildren().get(getIndex_second()-1).getLabels()).getValue();
			}
		}
		return "";
	}

	/**
	 * Uses the same walk as getSecondValue, then goes one level deeper to the grandchild at
	 * index_third - 1. Both second and third indexes must therefore be at least 1 when value
	 * matches an option.
	 */
	public String getThirdValue(HSEQField field, Context context) {
		for (int i = 0; i < field.getOptions().size(); i++) {
			HSEQOption firstObj = field.getOptions().get(i);
			if (firstObj.getId().equals(this.value)) {
				HSEQOption secondObj = firstObj.getChildren().get(getIndex_second() - 1);
				return HSEQEditorUtils.getLanguageLabelByLabels(context,
						secondObj.getChildren().get(this.getIndex_third() - 1).getLabels()).getValue();
			}
		}
		return "";
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
