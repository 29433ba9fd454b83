/*
 * Shows an editable list of Absent records in a RecyclerView, one row per record with from-date,
 * to-date and session buttons and a remove icon. Tapping a date button hands it to DateUtils, and
 * tapping the session button opens a three-choice dialog; each edit first lands in the button
 * text. Text watchers on the three buttons copy that text back into the row's Absent object and
 * report it, with its position, through OnViewSelectedListener. The date callbacks keep the range
 * ordered by copying one date over the other when CompareDate returns false. Removal edits the
 * items list passed in by the caller.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.Absent
import com.example.duynguyen.mycpm.ui.utils.DateUtils

/**
 * The adapter holds the caller's list itself, so removing a row also changes the list the caller
 * sees.
 */
class ListAbsentAdapter(var items: ArrayList<Absent>, val context: Context, val listener: OnViewSelectedListener) : RecyclerView.Adapter<ListAbsentAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.list_absent_child, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        // The array order sets the dialog indexes: index 0 is "Morning" (session "1"), 1 is
        // "Afternoon" ("2") and 2 is "All day" ("3").
        val SEASONS = arrayOf("Morning", "Afternoon", "All day")
        holder?.fromdateTv?.text = item.date_from
        holder?.todateTv?.text = item.date_to
        // Only the codes "1", "2" and "3" set a label. Any other session leaves timeTv showing
        // whatever text it already had.
        when (item.session) {
            "1" -> {
                holder?.timeTv?.text = "Morning"
            }
            "2" -> {
                holder?.timeTv?.text = "Afternoon"
            }
            "3" -> {
                holder?.timeTv?.text = "All day"
            }
        }
        // This keeps the holder out of the recycle pool, so the listeners and watchers added
        // below, which capture this item and position, are not handed to a different row through
        // recycling.
        holder?.setIsRecyclable(false)
        holder?.remove?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The row's Absent is removed by equality, and the whole list is redrawn instead
                // of one removed position.
                items.remove(item)
                notifyDataSetChanged()
            }

        })
        holder?.fromdateTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The listener registered next runs when DateUtils reports a chosen date. By then
                // the button already shows the new text.
                DateUtils.setTVDate(holder.fromdateTv, context)
                DateUtils.setListener(object : DateUtils.DateUtilsListener {
                    override fun dateSelected(s: String) {
                        val fromDate = holder.fromdateTv.text.toString()
                        val toDate = holder.todateTv.text.toString()
                        val isCompare = DateUtils.CompareDate(fromDate, toDate)
                        // If CompareDate returns false, the to-date is overwritten with the
                        // from-date, so both buttons show the same date. That write also fires the
                        // to-date watcher, so the listener hears about both fields.
                        if (!isCompare) holder.todateTv.text = holder.fromdateTv.text
                    }

                })
            }

        })
        holder?.todateTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                DateUtils.setTVDate(holder.todateTv, context)
                DateUtils.setListener(object : DateUtils.DateUtilsListener {
                    override fun dateSelected(s: String) {
                        val fromDate = holder.fromdateTv.text.toString()
                        val toDate = holder.todateTv.text.toString()
                        val isCompare = DateUtils.CompareDate(fromDate, toDate)
                        // This mirrors the from-date case: a to-date that fails the comparison
                        // pulls the from-date down to match it.
                        if (!isCompare) holder.fromdateTv.text = holder.todateTv.text
                    }
                })
            }
        })
        holder?.timeTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Select")
                        .setItems(SEASONS, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                // which is the tapped index into SEASONS; for example, which = 1
                                // gives "Afternoon", which stores session "2".
                                val select = SEASONS[which]
                                // an unknown selection keeps the current session
                                var session = item.session
                                when (select) {
                                    "Morning" -> {
                                        dialogInterface!!.dismiss()
                                        holder.timeTv.text = "Morning"
                                        session = "1"
                                    }
                                    "Afternoon" -> {
                                        dialogInterface!!.dismiss()
                                        holder.timeTv.text = "Afternoon"
                                        session = "2"
                                    }
                                    "All day" -> {
                                        dialogInterface!!.dismiss()
                                        holder.timeTv.text = "All day"
                                        session = "3"
                                    }
                                    else -> {
                                        Log.e("not found", "osdifosdiof")
                                    }
                                }
                                // Setting timeTv above also fires its watcher, which writes the
                                // same code and calls the listener. This line then stores the code
                                // directly.
                                item.session = session
                            }

                        })
                builder.create().show()
            }

        })
        holder?.fromdateTv?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Empty text is ignored, so clearing a button leaves the stored date unchanged and
                // the listener is not called.
                if (charSequence.isNotEmpty()) {
                    item.date_from = holder.fromdateTv.text.toString()
                    // position is the index captured when the row was bound, not the row's current
                    // adapter position.
                    listener.onSelected(item,position)
                }
            }
        })
        holder?.todateTv?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isNotEmpty()) {
                    item.date_to = holder.todateTv.text.toString()
                    listener.onSelected(item,position)
                }
            }
        })
        holder?.timeTv?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if(charSequence.isNotEmpty()){
                    // This maps the label back to its session code. An unknown label keeps the old
                    // session, but the listener is still called.
                    when(holder.timeTv.text.toString()){
                        "Morning" -> {
                            item.session = "1"
                        }
                        "Afternoon" -> {
                            item.session = "2"
                        }
                        "All day" -> {
                            item.session = "3"
                        }
                    }
                    listener.onSelected(item,position)
                }
            }
        })
    }

    /**
     * Each view is looked up once, when the holder is created, and then reused for every bind of
     * that holder.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fromdateTv = v.findViewById<Button>(R.id.absent_fromdate)
        val todateTv = v.findViewById<Button>(R.id.absent_todate)
        val timeTv = v.findViewById<Button>(R.id.absent_time)
        val remove = v.findViewById<ImageView>(R.id.absent_remove)
    }
    /**
     * Receives the edited Absent and its bind-time position after every non-empty change to a
     * row's dates or session.
     */
    interface OnViewSelectedListener{
        fun onSelected(itemSelected:Absent,position:Int)
    }
}
