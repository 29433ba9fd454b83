/*
 * Builds a user profile from one JSON object by reading each property with getString in
 * declaration order. The constructor either fills all 66 String properties or throws JSONException
 * at the first absent key. Nothing is parsed or checked: dates, ids and codes are kept exactly as
 * the strings returned.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

import org.json.JSONObject

/**
 * The JSONObject is a plain constructor parameter, not a property, so it is not kept after
 * construction. Java serialization of a User therefore covers only the String properties. A caller
 * must supply an object holding every key read below.
 */
class User(objects: JSONObject) : Serializable {
    /**
     * user_id, username, usercode and p_re_province are var and can be reassigned after
     * construction. Every other property is val and fixed to the value read here.
     */
    var user_id : String = objects.getString("user_id")
    var username : String = objects.getString("username")
    var usercode : String = objects.getString("usercode")
    val email : String = objects.getString("email")
    val workplace : String = objects.getString("workplace")
    val fullname : String = objects.getString("fullname")
    val telephone : String = objects.getString("telephone")
    /**
     * Date-like values such as this one, date_into and passport_date stay unparsed strings, so
     * their format is whatever the JSON supplies.
     */
    val p_birthday : String = objects.getString("p_birthday")
    val p_place_of_birth : String = objects.getString("p_place_of_birth")
    val gender : String = objects.getString("gender")
    val p_nationality : String = objects.getString("p_nationality")
    val p_nation : String = objects.getString("p_nation")
    val university : String = objects.getString("university")
    val specialized : String = objects.getString("specialized")
    val foreign_language : String = objects.getString("foreign_language")
    val marital_status : String = objects.getString("marital_status")
    val date_into : String = objects.getString("date_into")
    val passport_number : String = objects.getString("passport_number")
    val passport_date : String = objects.getString("passport_date")
    val passport_place : String = objects.getString("passport_place")
    val p_identity_number : String = objects.getString("p_identity_number")
    val p_identity_issue_date : String = objects.getString("p_identity_issue_date")
    val p_identity_issue_place : String = objects.getString("p_identity_issue_place")
    val p_identity_issue_place_name : String = objects.getString("p_identity_issue_place_name")
    val p_re_address : String = objects.getString("p_re_address")
    var p_re_province : String = objects.getString("p_re_province")
    val p_re_district : String = objects.getString("p_re_district")
    val p_re_ward : String = objects.getString("p_re_ward")
    /**
     * Province, district and ward each appear both as a name and as an _id value, kept side by
     * side as strings with no check that they agree.
     */
    val p_re_province_id : String = objects.getString("p_re_province_id")
    val p_re_district_id : String = objects.getString("p_re_district_id")
    val p_re_ward_id : String = objects.getString("p_re_ward_id")
    val p_so_address : String = objects.getString("p_so_address")
    val p_so_province : String = objects.getString("p_so_province")
    val p_so_district : String = objects.getString("p_so_district")
    val p_so_ward : String = objects.getString("p_so_ward")
    val p_so_province_id : String = objects.getString("p_so_province_id")
    val p_so_district_id : String = objects.getString("p_so_district_id")
    val p_so_ward_id : String = objects.getString("p_so_ward_id")
    val p_bank_holder : String = objects.getString("p_bank_holder")
    val p_bank_number : String = objects.getString("p_bank_number")
    val p_bank_name : String = objects.getString("p_bank_name")
    val p_bi_province : String = objects.getString("p_bi_province")
    val p_bi_district : String = objects.getString("p_bi_district")
    val p_bi_ward : String = objects.getString("p_bi_ward")
    val p_bi_province_id : String = objects.getString("p_bi_province_id")
    val p_bi_district_id : String = objects.getString("p_bi_district_id")
    val p_bi_ward_id : String = objects.getString("p_bi_ward_id")
    val p_protector : String = objects.getString("p_protector")
    /**
     * These five image-related values share their names with the nullable properties of UserImg.
     * Here each is non-null, since getString either returns a string or throws.
     */
    val image : String = objects.getString("image")
    val front_identity_card : String = objects.getString("front_identity_card")
    val back_identity_card : String = objects.getString("back_identity_card")
    val portrait : String = objects.getString("portrait")
    val signature : String = objects.getString("signature")
    val user_group_id : String = objects.getString("user_group_id")
    val department : String = objects.getString("department")
    val ton_giao : String = objects.getString("ton_giao")
    val p_degree : String = objects.getString("p_degree")
    val ngay_tn : String = objects.getString("ngay_tn")
    val loai_tn : String = objects.getString("loai_tn")
    val bang_cap : String = objects.getString("bang_cap")
    val ngay_cap : String = objects.getString("ngay_cap")
    val job_title : String = objects.getString("job_title")
    val management_level : String = objects.getString("management_level")
    val direct_manager : String = objects.getString("direct_manager")
    val p_identity_issue_date_hh : String = objects.getString("p_identity_issue_date_hh")
    val email2 : String = objects.getString("email2")
}
