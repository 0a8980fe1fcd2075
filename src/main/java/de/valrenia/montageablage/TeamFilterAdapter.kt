/*
 * Feeds team filter options into a spinner, labelling both the selected view and every dropdown
 * entry with the option's label.
 */
package de.valrenia.montageablage

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Both getView and getDropDownView inflate simple_spinner_dropdown_item and overwrite
 * ArrayAdapter's toString text with label. The TextView cast relies on that layout's root being a
 * TextView, and a missing item yields a null label.
 */
class TeamFilterAdapter(activity: MainActivity, list: List<MainActivity.ApptFilterOption>) : ArrayAdapter<MainActivity.ApptFilterOption>(activity, android.R.layout.simple_spinner_dropdown_item, list) { override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { val view = super.getView(position, convertView, parent) as TextView; val item = this.getItem(position); view.text = item?.label; return view } override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View { val view = super.getDropDownView(position, convertView, parent) as TextView; val item = this.getItem(position); view.text = item?.label; return view } }
