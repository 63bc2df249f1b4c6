/*
 * Shows each title as an expandable group whose children are the strings that rows maps it to, in
 * the order of titles. Every group and child lookup goes title first, then into rows, so every
 * title must be a key of rows. A title without a key makes counting or drawing throw. The color of
 * a group's text is worked out again on each draw by scanning that group's rows.
 */
package com.jalnodor.megapos.comercios.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Report list: one group per title with its rows as children. A group's title is drawn in
 * okColor when one of its rows shows completedStatus, and in errorColor when none does.
 */
public class SalesExpandableListAdapter extends BaseExpandableListAdapter
{
	private final Context context;
	/**
	 * Sets the order of the groups; each entry is also the key of its rows.
	 */
	private final List<String> titles;
	private final LinkedHashMap<String, ArrayList<String>> rows;
	private final int okColor;
	private final int errorColor;
	private final String completedStatus;

	public SalesExpandableListAdapter(Context context, List<String> titles,
			LinkedHashMap<String, ArrayList<String>> rows, int okColor, int errorColor, String completedStatus)
	{
		this.context = context;
		this.titles = titles;
		this.rows = rows;
		this.okColor = okColor;
		this.errorColor = errorColor;
		this.completedStatus = completedStatus;
	}

	@Override
	public int getGroupCount()
	{
		return titles.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Throws NullPointerException when the title has no entry in rows.
		return rows.get(titles.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return titles.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return rows.get(titles.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are positions and change with the data, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// A recycled view is reused as it is. The cast holds because both platform layouts used
		// here have a TextView as their root.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		view.setText(titles.get(groupPosition));
		view.setTextColor(isCompleted(groupPosition) ? okColor : errorColor);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent)
	{
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		view.setText((String) getChild(groupPosition, childPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	private boolean isCompleted(int groupPosition)
	{
		// This is a substring test: with completedStatus "Completado", a row "Estado : Completado"
		// counts. A group with no rows falls through to errorColor.
		for (String row : rows.get(titles.get(groupPosition)))
			if (row.contains(completedStatus))
				return true;
		return false;
	}
}
