/*
 * Shows a list of ListAbsent records as rows inflated from listapprove_child. onCreateViewHolder
 * inflates a row and looks up its views once in ViewHolder. onBindViewHolder fills those views
 * from items[position] each time a row is shown or recycled, so every view it touches has to be
 * set on every path. Row taps and approve/reject presses go to the OnViewSelectedListener given to
 * the constructor, along with the item and either its position or a boolean choice.
 */
package com.example.duynguyen.mycpm.ui.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.retrofit.models.ListAbsent
import com.squareup.picasso.Picasso

class ListStatusAbsentAdapter : RecyclerView.Adapter<ListStatusAbsentAdapter.ViewHolder> {
    /**
     * The constructor keeps the caller's list by reference, not a copy. getItemCount and
     * onBindViewHolder read its current contents, so the caller must notify the adapter after
     * changing it.
     */
    var items: ArrayList<ListAbsent> = ArrayList()
    val context: Context
    /**
     * Receives every click handler set up in onBindViewHolder.
     */
    val listener : OnViewSelectedListener

    constructor(items: ArrayList<ListAbsent>, context: Context, listener: OnViewSelectedListener) {
        this.items = items
        this.context = context
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to parent itself. Passing parent
        // still lets the row take its layout params from it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listapprove_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * holder is nullable here, so each view is reached with ?. and a null holder or view just
     * skips that step. The !! on cell_content_view throws instead.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = items[position]
        // For example, absent_id 12 and fullname X give the label "[12] X".
        holder?.fullname?.setText("["+item.absent_id+"] "+item.fullname)
        holder?.listapprove_note?.setText(item.note)
        holder?.date?.setText(item.date_added)
        // Type codes are compared as strings. Codes 1 and 2 give the same label, and any code
        // other than 0 to 7 falls through to the generic label.
        if(item.type.equals("0")){
            holder?.type?.setText("Default leave")
        }
        else if(item.type.equals("1")){
            holder?.type?.setText("Marriage, Funeral leave")
        }
        else if(item.type.equals("2")){
            holder?.type?.setText("Marriage, Funeral leave")
        }
        else if(item.type.equals("4")){
            holder?.type?.setText("Children's sick")
        }
        else if(item.type.equals("5")){
            holder?.type?.setText("Sick leave")
        }
        else if(item.type.equals("6")){
            holder?.type?.setText("Unpaid leave")
        }
        else if(item.type.equals("7")){
            holder?.type?.setText("Business leave")
        }
        else if(item.type.equals("3")){
            holder?.type?.setText("Maternity leave")
        }
        else{
            holder?.type?.setText("--- leave")
        }
        // Builds two matching columns with one line per data entry. For example, entries (d1, s1)
        // and (d2, s2) give dates "d1", newline, "d2" and sessions "s1", newline, "s2".
        if(item.data.size != 0){
            var date:String = ""
            var time:String = ""
            for(data in item.data){
                // An empty date string means no entry has been added yet, so the first line gets
                // no leading newline.
                if(date.equals("")){
                    date += data.date
                    time+= data.session
                }
                else{
                    date += "\n"+data.date
                    time += "\n"+data.session
                }
            }
            holder?.listapprove_time?.setText(time)
            holder?.listapprove_date?.setText(date)
        }
        else{
            // Cleared on purpose so a recycled row does not keep the dates of the item it showed
            // before.
            holder?.listapprove_time?.setText("")
            holder?.listapprove_date?.setText("")
        }
        // contentHide collapses the detail block. The status branch below can override this.
        if(item.contentHide){
            holder?.cell_content_view!!.setVisibility(View.GONE)
        }
        else{
            holder?.cell_content_view!!.setVisibility(View.VISIBLE)
        }

        // Status "1" picks the approved icon, "2" the rejected icon, and anything else the waiting
        // icon, each fitted into 100 by 75 with centerInside. The action row is hidden for every
        // status.
        if(item.status.equals("1")){
            Picasso.with(context).load(R.drawable.approvedicon).resize(100,75).centerInside().into(holder?.imgstatus)
            holder?.listapprove_action?.setVisibility(View.GONE)
        }
        else if(item.status.equals("2")){
            Picasso.with(context).load(R.drawable.rejecticon).resize(100,75).centerInside().into(holder?.imgstatus)
            holder?.listapprove_action?.setVisibility(View.GONE)
        }
        else{
            Picasso.with(context).load(R.drawable.waitingicon).resize(100,75).centerInside().into(holder?.imgstatus)
            holder?.listapprove_action?.setVisibility(View.GONE)
            // A waiting item always shows its detail block, even when contentHide set it to GONE
            // above.
            holder?.cell_content_view!!.setVisibility(View.VISIBLE)

        }

        // Listeners are replaced on every bind, so a recycled row reports the item it is showing
        // now. position is the value captured when this bind ran.
        holder?.listapprove_view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onSelectedAction(item, position)
            }

        })
        // true means approve; the reject button below passes false.
        holder?.listapprove_approve?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                listener.onSelectedButton(item, true)
            }

        })
        holder?.listapprove_reject?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                listener.onSelectedButton(item, false)
            }

        })

    }



    /**
     * Looks up the row's views once per holder so binding does not repeat findViewById. Any id
     * missing from the inflated layout leaves its field null.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * view and listapprove_view are found by the same id, so both refer to the same layout.
         */
        val view:ConstraintLayout?
        val fullname : TextView?
        val listapprove_note : TextView?
        val date : TextView?
        val type: TextView?
        val listapprove_time : TextView?
        val listapprove_date: TextView?
        val imgstatus:ImageView?
        val listapprove_view: ConstraintLayout?
        val cell_content_view : LinearLayout?
        val listapprove_approve : Button?
        val listapprove_reject : Button?
        val listapprove_action: LinearLayout?

        init {
            view = v.findViewById(R.id.listapprove_view)
            fullname = v.findViewById(R.id.fullname)
            listapprove_note = v.findViewById(R.id.listapprove_note)
            date = v.findViewById(R.id.date)
            type = v.findViewById(R.id.type)
            listapprove_time = v.findViewById(R.id.listapprove_time)
            listapprove_date = v.findViewById(R.id.listapprove_date)
            imgstatus = v.findViewById(R.id.imgstatus)
            listapprove_view = v.findViewById(R.id.listapprove_view)
            cell_content_view = v.findViewById(R.id.cell_content_view)
            listapprove_approve = v.findViewById(R.id.listapprove_approve)
            listapprove_reject = v.findViewById(R.id.listapprove_reject)
            listapprove_action = v.findViewById(R.id.listapprove_action)
        }
    }

    /**
     * onSelectedAction gets a row tap with the bound position. onSelectedButton gets true for
     * approve and false for reject.
     */
    public interface  OnViewSelectedListener{
        fun onSelectedAction(itemSelected: ListAbsent, position: Int)
        fun onSelectedButton(itemSelected: ListAbsent, action: Boolean)
    }
}
