/*
 * Builds the ordered field list for a quick-report form chosen by its number. Every form starts
 * with the date/time field t1 and the mandatory spinner t2. Number 1 adds 17 more fields (t3 to
 * t32), number 3 adds six (t36 to t41), and any other number gets only the two shared fields. When
 * AUTOMAIL_ENABLED is set, a receiver spinner is added last, so form 1 has 20 items and form 3 has
 * 9. Each call returns a new list.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;

import java.util.ArrayList;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicReport {
	public static ArrayList<ReportItem> getReportItemListByIndex(Context context, int index) {
		ArrayList<ReportItem> itemList = new ArrayList<ReportItem>();
		
		itemList.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t1", true));
		// The six-argument constructor always stores the text type as normal, so the text type
		// passed here makes no difference; the spinner choices come from R.array.Empty.
		itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t2", true, R.array.Empty));

		if (index == 1) {
			// Spinners t3 to t5 are mandatory; the plain text fields after them are optional.
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t3", true, R.array.Empty));
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t4", true, R.array.Empty));
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t5", true, R.array.Empty));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t6", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t7", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t9", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t12", false));
			
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t23", true, R.array.Empty));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t24", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t25", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t26", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t27", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t28", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t29", false));
			// The four-argument constructor leaves spinnerArrayId at 0, so t30 has no array id,
			// unlike the mandatory spinners that name R.array.Empty.
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, "t30", false));
			itemList.add(new ReportItem("", FieldTypeEnum.largetext, "t31", false));
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t32", true, R.array.Empty));
		} else if (index == 3) {
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t36", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t37", false));
			itemList.add(new ReportItem("", FieldTypeEnum.spinner, "t38", false));
			itemList.add(new ReportItem("", FieldTypeEnum.largetext, "t39", false));
			itemList.add(new ReportItem("", FieldTypeEnum.textfield, "t40", false));
			itemList.add(new ReportItem("", FieldTypeEnum.largetext, "t41", false));
		}

		if (AppConfiguration.AUTOMAIL_ENABLED) {
			// The only item whose spinner type is receiver; it is titled from a string resource
			// and is mandatory.
			ReportItem item = new ReportItem(context.getString(R.string.receiver_of_email), FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "receiver", true, R.array.Empty);
			item.setSpinnerType(SpinnerTypeEnum.receiver);
			itemList.add(item);
		}

		return itemList;
	}
}
