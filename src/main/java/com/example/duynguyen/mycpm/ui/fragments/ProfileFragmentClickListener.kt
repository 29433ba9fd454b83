/*
 * Routes taps on the profile form's fields to one of three behaviours, chosen by the tapped view's
 * id. List fields tag the field in chooseSelectUser, fill the fragment's shared listselectUserArr
 * from the matching selectUser list and show the fragment's reusable dialog. Date fields hand
 * their TextView to DateUtils.setTVDate. Address fields set a chooseProvince, chooseDistrict or
 * chooseWard tag and call the fragment's filter methods. District and ward taps check a parent id
 * held by the fragment, so a block's province comes before its districts and a district before its
 * wards; gender opens its own item dialog.
 */
package com.example.duynguyen.mycpm.ui.fragments

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView

import com.cpmvietnam.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.DateUtils

/**
 * Holds the fragment as a public property so GenderItemClickListener can reach the same fragment
 * state; the listener keeps no state of its own.
 */
class ProfileFragmentClickListener(
    val fragment: ProfileFragment
) :
    View.OnClickListener {
    /**
     * view!! throws if onClick is called with null; an id that matches no branch does nothing.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id._profile_marital_status -> {
                // Each picker branch uses the name of the selectUser list it shows as its
                // chooseSelectUser tag. The tag is set and the list cleared before the null
                // checks, so a tap with no data still changes the tag and empties the list.
                fragment.chooseSelectUser = "marital_status"
                // listselectUserArr is one list shared by every picker, so the previous field's
                // options are removed before this field's are added.
                fragment.listselectUserArr.clear()
                // If selectUser has not been loaded, its marital_status is null or fragment.dialog
                // is null, the click returns and no dialog appears.
                fragment.listselectUserArr.addAll(fragment.selectUser?.marital_status ?: return)
                // Every picker reuses fragment.dialog and listSelectUserAdapter; only the title
                // string differs from field to field.
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.marital_status),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            // Date fields pass their own TextView, looked up again by id, and the fragment's
            // context, which may be null, to DateUtils.setTVDate; nothing is stored on the
            // fragment here.
            R.id._profile_passport_date -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id._profile_passport_date),
                    fragment.context
                )
            }

            R.id._profile_date_into -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id._profile_date_into),
                    fragment.context
                )
            }

            // ngay_cap and ngay_tn follow the same date pattern as the two branches above.
            R.id.ngay_cap -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id.ngay_cap),
                    fragment.context
                )
            }

            R.id.ngay_tn -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id.ngay_tn),
                    fragment.context
                )
            }

            // ton_giao uses the religion title string; its tag and list otherwise follow the
            // marital_status branch.
            R.id.ton_giao -> {
                fragment.chooseSelectUser = "ton_giao"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.ton_giao ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.religion),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id.departmentTV -> {
                fragment.chooseSelectUser = "department"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.department ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.department),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id.job_title -> {
                fragment.chooseSelectUser = "job_title"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.job_title ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.job_title),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            // bang_cap and p_degree further down are separate lists with separate tags, titled by
            // the degress and degree_type strings.
            R.id.bang_cap -> {
                fragment.chooseSelectUser = "bang_cap"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.bang_cap ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.degress),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id._profile_specialized -> {
                fragment.chooseSelectUser = "specialized"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.specialized ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.specialized),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id._profile_foreign_language -> {
                fragment.chooseSelectUser = "foreign_language"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.foreign_language ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.foreign_language),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            // The direct_manager options come from selectUser like any other picker, not from a
            // separate lookup.
            R.id.direct_manager -> {
                fragment.chooseSelectUser = "direct_manager"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.direct_manager ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.direct_manager),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id.management_level -> {
                fragment.chooseSelectUser = "management_level"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(fragment.selectUser?.management_level ?: return)
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.management_level),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )

            }

            // Gender does not use the shared dialog or list: a new AlertDialog is built on each
            // tap from fragment.NAMES, and GenderItemClickListener receives this listener to write
            // the result back to the fragment.
            R.id.gender -> {
                val builder =
                    AlertDialog.Builder(fragment.activity)
// Set the dialog title
                builder.setTitle(fragment.getString(com.example.duynguyen.mycpm.R.string.gender))
                    .setItems(
                        fragment.NAMES,
                        GenderItemClickListener(this)
                    )

// Create the AlertDialog
                builder.create()
                    .show()
            }

            // Birthday and both identity issue dates use the same DateUtils.setTVDate call as the
            // other date fields.
            R.id.p_birthday -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id.p_birthday),
                    fragment.context
                )
            }

            R.id.p_identity_issue_date -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id.p_identity_issue_date),
                    fragment.context
                )
            }

            R.id.p_identity_issue_date_hh -> {
                DateUtils.setTVDate(
                    fragment.requireView().findViewById<TextView>(com.example.duynguyen.mycpm.R.id.p_identity_issue_date_hh),
                    fragment.context
                )
            }

            // Nationality, ethnic group and degree type are picker fields too, tagged
            // p_nationality, p_nation and p_degree.
            R.id.p_nationality -> {
                fragment.chooseSelectUser = "p_nationality"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(
                    fragment.selectUser?.p_nationality ?: return
                )
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.nationality),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id.p_nation -> {
                fragment.chooseSelectUser = "p_nation"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(
                    fragment.selectUser?.p_nation ?: return
                )
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.ethnic),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            R.id.p_degree -> {
                fragment.chooseSelectUser = "p_degree"
                fragment.listselectUserArr.clear()
                fragment.listselectUserArr.addAll(
                    fragment.selectUser?.p_degree ?: return
                )
                AppDialog.showSelectUserDialog(
                    fragment.dialog ?: return,
                    fragment.getString(com.example.duynguyen.mycpm.R.string.degree_type),
                    fragment.requireContext(),
                    fragment.listSelectUserAdapter
                )
            }

            // Province is the top of each address chain, so it needs no parent id. chooseProvince
            // records which block the province list is for, one of "bi", "re", "re2" or "so", and
            // filterPro then runs for that block.
            R.id.p_bi_province -> {
                    fragment.chooseProvince = "bi"
                    fragment.filterPro()
            }

            // A district tap is ignored while the block's province id is empty. Only the empty
            // string is caught: a null id passes the check and reaches filterDis as "", e.g.
            // p_bi_province_id = null gives filterDis("").
            R.id.p_bi_district -> {
                if(fragment.p_bi_province_id == ""){
                    return
                }
                else {
                    fragment.chooseDistrict = "bi"
                    fragment.filterDis(fragment.p_bi_province_id ?: "")
                }
            }

            // Wards need the district id in the same way; an empty p_bi_district_id returns here,
            // a null one becomes filterWard("").
            R.id.p_bi_ward -> {
                if(fragment.p_bi_district_id == ""){
                    return
                }
                else {
                    fragment.chooseWard = "bi"
                    fragment.filterWard(fragment.p_bi_district_id ?: "")
                }
            }

            // The "re" block repeats the bi chain with its own province, district and ward ids.
            R.id.p_re_province -> {
                fragment.chooseProvince = "re"
                fragment.filterPro()

            }

            // The identity issue place reuses the province list under tag "re2"; this listener has
            // no district or ward step for it.
            R.id.p_identity_issue_place -> {
                fragment.chooseProvince = "re2"
                fragment.filterPro()

            }

            // Guarded by p_re_province_id, so choosing a re district needs a re province first,
            // independent of the bi block.
            R.id.p_re_district -> {
                if(fragment.p_re_province_id == ""){
                    return
                }
                else {
                    fragment.chooseDistrict = "re"
                    fragment.filterDis(fragment.p_re_province_id ?: "")
                }
            }

            // Guarded by p_re_district_id in the same way.
            R.id.p_re_ward -> {
                if(fragment.p_re_district_id == ""){
                    return
                }
                else {
                    fragment.chooseWard = "re"
                    fragment.filterWard(fragment.p_re_district_id ?: "")
                }
            }

            // The "so" block is the third address chain, with the same province, district and ward
            // order.
            R.id.p_so_province -> {
                fragment.chooseProvince = "so"
                fragment.filterPro()

            }

            // Checks p_so_province_id; an empty id leaves the tap with no effect.
            R.id.p_so_district -> {
                if(fragment.p_so_province_id == ""){
                    return
                }
                else {
                    fragment.chooseDistrict = "so"
                    fragment.filterDis(fragment.p_so_province_id ?: "")
                }
            }

            // Checks p_so_district_id before filtering wards for the so block.
            R.id.p_so_ward -> {
                if(fragment.p_so_district_id == ""){
                    return
                }
                else {
                    fragment.chooseWard = "so"
                    fragment.filterWard(fragment.p_so_district_id ?: "")
                }
            }
        }


    }
}
