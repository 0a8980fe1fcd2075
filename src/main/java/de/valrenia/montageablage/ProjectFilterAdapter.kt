/*
 * Adapts project filter options for a spinner, showing each option's label both in the closed
 * spinner and in the dropdown list.
 */
package de.valrenia.montageablage

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Each override lets ArrayAdapter inflate or reuse the row, then replaces the toString text it set
 * with item.label. The TextView cast holds because simple_spinner_dropdown_item is a single
 * TextView, and a null item leaves the text null.
 */
class ProjectFilterAdapter(activity: MainActivity, list: List<MainActivity.ApptFilterOption>) : ArrayAdapter<MainActivity.ApptFilterOption>(activity, android.R.layout.simple_spinner_dropdown_item, list) { override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { val view = super.getView(position, convertView, parent) as TextView; val item = this.getItem(position); view.text = item?.label; return view } override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View { val view = super.getDropDownView(position, convertView, parent) as TextView; val item = this.getItem(position); view.text = item?.label; return view } }
