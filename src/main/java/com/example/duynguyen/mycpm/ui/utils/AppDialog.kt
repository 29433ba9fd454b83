/*
 * Builds and shows the app's modal dialogs from layout resources: list pickers that host a
 * caller-supplied RecyclerView adapter, notification and confirm prompts, an overtime check-out
 * form, and overtime detail and approval views. Each method inflates a layout into a Dialog, looks
 * up views by id, fills them from arguments or a model, wires click handlers and then calls
 * show(). Results leave only through the nested listener interfaces, and each handler dismisses
 * its dialog before or after calling back. The two approval dialogs chain into a private send-mail
 * dialog and hand their SendMailListener along, so the typed note reaches the caller. No state is
 * kept between calls, and the list pickers reuse the Dialog the caller passes in.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.adapters.ListDistrictAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListProvinceAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListSalaryMonthAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListSalaryProjectAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListSelectUserAdapter
import com.example.duynguyen.mycpm.ui.adapters.ListWardAdapter
import com.example.duynguyen.mycpm.ui.adapters.Task.GroupListAdapter
import com.example.duynguyen.mycpm.ui.adapters.Task.WeekListAdapter
import com.example.duynguyen.mycpm.ui.retrofit.models.Approval
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTime

/**
 * Holds no instance state; every entry point sits in the companion object, so callers use
 * AppDialog.showX(...) without creating an instance.
 */
class AppDialog {

    companion object {

        /**
         * Turns the caller's Dialog into a titled list picker. The list_prodictwar_dialog layout
         * replaces any earlier content, a vertical LinearLayoutManager is attached, and the
         * caller's adapter supplies the rows. No row click or dismiss handling is set here, so
         * whatever a tap does belongs to the adapter and caller. The same body is repeated for the
         * province, district, ward, salary month, salary project, week and group lists, which
         * differ only in adapter type.
         */
        fun showSelectUserDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListSelectUserAdapter){
            // setContentView must come before the findViewById calls, because the RecyclerView and
            // the title view exist only once this layout is inflated into the dialog.
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            // A fresh layout manager is needed on each call because the layout, and with it the
            // RecyclerView, has just been inflated again.
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a ListProvinceAdapter.
         */
        fun showProvinceDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListProvinceAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a ListDistrictAdapter.
         */
        fun showDistrictDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListDistrictAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a ListWardAdapter.
         */
        fun showWardDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListWardAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a ListSalaryMonthAdapter.
         */
        fun showSalaryMonthDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListSalaryMonthAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a ListSalaryProjectAdapter.
         */
        fun showSalaryProjectDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: ListSalaryProjectAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Shows a one-button notice in a new Dialog. The button calls onConfirm when a listener
         * was given and then dismisses. content is nullable here, unlike in showConfrimDialog.
         */
        fun showNotificationDialog(title : String, content : String?, context : Context, listener: ConfirmListener?) {
            val dialog = Dialog(context)
            // The title has to be hidden before setContentView, because Android rejects
            // requestWindowFeature once content has been added to the window.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.notification_dialog)
            val titleView                   = dialog.findViewById<TextView>(R.id.title)
            val contentView                 = dialog.findViewById<TextView>(R.id.content)
            val button                      = dialog.findViewById<Button>(R.id.confirm)
            // titleView!! throws NullPointerException if the notification_dialog layout has no
            // view with the id title.
            titleView!!.text = title
            contentView.text = content
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // The listener runs before dismiss, so onConfirm executes while the dialog is
                    // still showing. With a null listener the button only dismisses.
                    listener?.onConfirm()
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        /**
         * Two-button prompt. confirmButton calls onConfirm and then dismisses. cancelButton only
         * dismisses, with no callback, so the caller is not told about a cancel.
         */
        fun showConfrimDialog(title : String, content : String, context : Context, listener: ConfirmListener?) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.confirm_dialog)
            val titleView                   = dialog.findViewById<TextView>(R.id.titleConfirmDialog)
            val contentView                 = dialog.findViewById<TextView>(R.id.contentConfirm)
            val button                      = dialog.findViewById<Button>(R.id.confirmButton)
            val button1                     = dialog.findViewById<Button>(R.id.cancelButton)
            titleView!!.text = title
            contentView.text = content
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onConfirm()
                    dialog.dismiss()
                }
            })
            button1.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        /**
         * Shows the touch-ID layout with one btn_cancel view. Tapping it calls onConfirm and
         * dismisses, so in this dialog onConfirm reports that the cancel view was tapped. No other
         * callback is wired here.
         */
        fun showTouchIDDialog(context : Context, listener: ConfirmListener?) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.touchid_dialog)
            val cancelBtn      = dialog.findViewById<TextView>(R.id.btn_cancel)
            cancelBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onConfirm()
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        /**
         * Collects project, note and e-mail for an overtime check-out. title sets the heading and
         * btn sets the label of the checkout view. Touches outside the dialog are ignored.
         * Checkout reads the three fields and passes them to DataListener.dataCheckOut, then
         * dismisses. Cancel dismisses without a callback.
         */
        fun showCheckOutOTDialog(context: Context, title: String?, btn: String?, adapterEmail: ArrayAdapter<String>? = null, listener: DataListener?) {
            val dialog = Dialog(context, R.style.Theme_Dialog)
            dialog.setCanceledOnTouchOutside(false)
            // Called before setContentView for the same reason as in showNotificationDialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.checkout_ot_dialog)
            val layout = dialog.findViewById<LinearLayout>(R.id.profile_view)
            val email = dialog.findViewById<AutoCompleteTextView>(R.id.checkout_email)
            val cancel = dialog.findViewById<TextView>(R.id.checkout_cancel)
            val checkout = dialog.findViewById<TextView>(R.id.checkout_checkout)
            val _title = dialog.findViewById<TextView>(R.id.titleOT)
            _title.text = title
            checkout.text = btn

            email.setAdapter(adapterEmail)
            // With threshold 1, suggestions from adapterEmail appear once a single character has
            // been typed.
            email.threshold = 1

            email.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> // item click
                parent.getItemAtPosition(position).toString()
            }

            email.setOnDismissListener {
            }

            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    email.text
                }
            })

            email.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // Opening the drop-down when the field gains focus shows the suggestion list
                    // before any typing, on top of the threshold behaviour.
                    if (hasFocus) {
                        email.showDropDown()
                    }
                }
            })

            cancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })

            checkout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Fields are read at click time, so the callback gets whatever the user typed
                    // last. The inner email shadows the outer AutoCompleteTextView and holds only
                    // its text.
                    val project = dialog.findViewById<EditText>(R.id.checkout_project).text.toString()
                    val note = dialog.findViewById<EditText>(R.id.checkout_note).text.toString()
                    val email = dialog.findViewById<AutoCompleteTextView>(R.id.checkout_email).text.toString()
                    // The arguments go in the order note, project, email, matching the
                    // DataListener signature and not the order in which they are read above.
                    listener?.dataCheckOut(note, project, email)
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        /**
         * Read-only view of one OverTime record. project, tien, phep, user_approve_fullname and
         * note are copied straight into text views, and the status code is mapped to a label. The
         * only action is _otdetail_cancel, which dismisses.
         */
        fun showOTDetail(context: Context, data: OverTime) {
            val dialog = Dialog(context, R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_otdetail)
            val project = dialog.findViewById<TextView>(R.id._project)
            val money = dialog.findViewById<TextView>(R.id._money)
            val absent = dialog.findViewById<TextView>(R.id._absent)
            val approve = dialog.findViewById<TextView>(R.id._approve)
            val status = dialog.findViewById<TextView>(R.id._status)
            val note = dialog.findViewById<TextView>(R.id._note)
            val cancel = dialog.findViewById<TextView>(R.id._otdetail_cancel)

            project.text = data.project;
            money.text = data.tien;
            absent.text = data.phep;
            approve.text = data.user_approve_fullname;
            note.setText(data.note);

            // Status arrives as a string code: "0" gives Waiting, "1" Approved and "2" Rejected.
            // For example, status "2" shows Rejected. Any other value leaves the label empty.
            if (data.status == "0") {
                status.text = "Waiting";
            } else if (data.status == "1") {
                status.text = "Approved";
            } else if (data.status == "2") {
                status.text = "Rejected";
            } else {
                status.text = "";
            }

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        /**
         * Approval view for one overtime request. Accept and reject dismiss first and then call
         * ConfirmOTListener.onConfirm with true or false, so the caller acts after the dialog is
         * gone. The send-mail link closes this dialog and opens showSendMailDialog for the same
         * record.
         */
        fun showApproveOT(context: Context, data: Approval, listener: ConfirmOTListener?, sendMailListener: SendMailListener?) {
            val dialog = Dialog(context, R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_approve_ot)
            val project = dialog.findViewById<TextView>(R.id._approvedialog_project)
            val user = dialog.findViewById<TextView>(R.id._approvedialog_user)
            val status = dialog.findViewById<TextView>(R.id._approvedialog_status)
            val note = dialog.findViewById<TextView>(R.id._approvedialog_note)
            val start = dialog.findViewById<TextView>(R.id._approvedialog_start)
            val end = dialog.findViewById<TextView>(R.id._approvedialog_end)
            val time = dialog.findViewById<TextView>(R.id._approvedialog_time)
            val sendmail = dialog.findViewById<TextView>(R.id._approvedialog_sendmail)
            val actionView = dialog.findViewById<LinearLayout>(R.id._approvedialog_actionview)
            val cancel = dialog.findViewById<TextView>(R.id._approvedialog_cancel)
            val reject = dialog.findViewById<TextView>(R.id._approvedialog_reject)
            val accept = dialog.findViewById<TextView>(R.id._approvedialog_accept)

            // An UnderlineSpan from 0 to content.length underlines the whole label, so it looks
            // like a link. For "Send mail" that range is 0 to 9.
            var content = SpannableString("Send mail")
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            sendmail.text = content

            project.text = data.project;
            user.text = data.user_fullname;
            note.text = data.note;
            // Each of start and end shows the time followed by the date in parentheses. For
            // example, checkout_time 18:00 with date d gives "18:00 (d)".
            start.text = data.checkin_time + " (" + data.checkin_date + ")"
            end.text = data.checkout_time + " (" + data.checkout_date + ")"
            time.text = data.thoigian;

            // Only a waiting request ("0") shows the accept/reject action row and hides cancel.
            // Every other code, unknown ones included, hides the actions and shows cancel, so a
            // request that has been decided offers no accept or reject here.
            when (data.status) {
                "0" -> {
                    status.text = "Waiting"
                    actionView.visibility = View.VISIBLE
                    cancel.visibility = View.GONE
                }
                "1" -> {
                    status.text = "Approved"
                    actionView.visibility = View.GONE
                    cancel.visibility = View.VISIBLE
                }
                "2" -> {
                    status.text = "Rejected"
                    actionView.visibility = View.GONE
                    cancel.visibility = View.VISIBLE
                }
                else -> {
                    status.text = ""
                    actionView.visibility = View.GONE
                    cancel.visibility = View.VISIBLE
                }
            }

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            reject.setOnClickListener {
                dialog.dismiss()
                listener?.onConfirm(false)
            }

            accept.setOnClickListener {
                dialog.dismiss()
                listener?.onConfirm(true)
            }

            sendmail.setOnClickListener {
                dialog.dismiss()
                showSendMailDialog(context, data, sendMailListener)
            }

            dialog.show()
        }

        /**
         * Approval view for a chain with four status codes. Unlike showApproveOT, it never changes
         * the visibility of reject and approve, so they stay as the layout defines them for every
         * status. A touch outside closes it, and it requests no window feature before
         * setContentView. Reject and approve still dismiss and then report false or true.
         */
        fun showOTApprovalInfo(context: Context, data: Approval, listener: ConfirmOTListener?, sendMailListener: SendMailListener?) {
            val dialog = Dialog(context, R.style.Theme_Dialog)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setContentView(R.layout.dialog_show_ot_approval_info)
            val user = dialog.findViewById<TextView>(R.id._ot_user)
            val project = dialog.findViewById<TextView>(R.id._ot_project)
            val note = dialog.findViewById<TextView>(R.id._ot_note)
            val start = dialog.findViewById<TextView>(R.id._ot_start)
            val end = dialog.findViewById<TextView>(R.id._ot_end)
            val time = dialog.findViewById<TextView>(R.id._ot_time)
            val status = dialog.findViewById<TextView>(R.id._ot_status)
            val sendMail = dialog.findViewById<TextView>(R.id._ot_sendmail)
                val reject = dialog.findViewById<TextView>(R.id._ot_reject)
                val approve = dialog.findViewById<TextView>(R.id._ot_approve)

            var content = SpannableString("Send mail")
            content.setSpan(UnderlineSpan(), 0, content.length, 0);
            sendMail.text = content;


            user.text = data.user_fullname;
            project.text = data.project;
            note.text = data.note;
            start.text = data.checkin_time + " (" + data.checkin_date + ")"
            end.text = data.checkout_time + " (" + data.checkout_date + ")"
            time.text = data.thoigian;
            // "1" means the project leader confirmed and "3" that the line manager approved. For
            // example, status "3" shows Line manager approved, and any code outside 0 to 3 shows
            // an empty label.
            when (data.status) {
                "0" -> status.text = "Waiting"
                "1" -> status.text = "Project leader confirmed"
                "2" -> status.text = "Rejected"
                "3" -> status.text = "Line manager approved"
                else -> status.text = ""
            }

            // Dismisses this dialog before opening the send-mail dialog, so both are not left open
            // together. The same Approval and SendMailListener are passed on.
            sendMail.setOnClickListener {
                dialog.dismiss()
                showSendMailDialog(context, data, sendMailListener)
            }

            reject.setOnClickListener {
                dialog.dismiss()
                listener?.onConfirm(false)
            }

            approve.setOnClickListener {
                dialog.dismiss()
                listener?.onConfirm(true)
            }

            dialog.show()
        }

        /**
         * Private follow-up reached only from the two approval dialogs. The close image dismisses
         * without a callback. Send reports the note only when it contains a non-whitespace
         * character.
         */
        private fun showSendMailDialog(context: Context, data: Approval, listener: SendMailListener?) {
            val dialog = Dialog(context, R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_send_mail)
            val close = dialog.findViewById<ImageView>(R.id.mImageViewClose)
            val note = dialog.findViewById<EditText>(R.id.mEditTextNote)
            val send = dialog.findViewById<Button>(R.id.mButtonSend)

            close.setOnClickListener {
                dialog.dismiss()
            }

            send.setOnClickListener {
                val _note = note.text.toString()
                // A note of spaces only, such as "   ", is blank, so the dialog stays open and
                // nothing is sent until the user types text or closes it.
                if (_note.isNotEmpty() && !_note.isBlank()) {
                    // The dialog is dismissed before onSendMail is called, so the listener runs
                    // after the dismiss request.
                    dialog.dismiss()
                    listener?.onSendMail(_note)
                }
            }

            dialog.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a WeekListAdapter.
         */
        fun showWeekListDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: WeekListAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Same flow as showSelectUserDialog, here with a GroupListAdapter.
         */
        fun showGroupListDialog(confirmDialogLayout: Dialog, title:String, context: Context, adapter: GroupListAdapter){
            confirmDialogLayout.setContentView(R.layout.list_prodictwar_dialog)
            val recyclerView = confirmDialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val titleView = confirmDialogLayout.findViewById<TextView>(R.id.titleStorage)
            titleView.text = title
            confirmDialogLayout.show()
        }

        /**
         * Single-action callback used by the notification, confirm and touch-ID dialogs. Each of
         * them calls it at most once per click, just before dismissing.
         */
        interface ConfirmListener {
            fun onConfirm()
        }

        /**
         * status is true for accept or approve and false for reject. The approval dialogs call it
         * only after dismissing themselves.
         */
        interface ConfirmOTListener {
            fun onConfirm(status: Boolean)
        }

        /**
         * message is the note typed into the send-mail dialog, and the dialog only calls this with
         * non-blank text.
         */
        interface SendMailListener {
            fun onSendMail(message: String)
        }

        /**
         * Receives the check-out form fields. The parameter order is note, project, email, so
         * implementers must match the fields by position.
         */
        interface DataListener {
            fun dataCheckOut(note:String, project:String, email:String)
        }
    }

}
