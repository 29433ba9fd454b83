/*
 * Holds twelve lists of ItemSelectUser options, one per user profile field such as department,
 * job_title or foreign_language. Every list is a mutable var, and nothing here fills or checks
 * them.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.util.ArrayList

/**
 * As a data class, equals, hashCode and copy cover all twelve lists, and copy shares the same
 * ArrayList instances.
 */
data class SelectUser(
    var department: ArrayList<ItemSelectUser>,
    var p_nationality: ArrayList<ItemSelectUser>,
    var p_nation: ArrayList<ItemSelectUser>,
    var ton_giao: ArrayList<ItemSelectUser>,
    var marital_status: ArrayList<ItemSelectUser>,
    var job_title: ArrayList<ItemSelectUser>,
    var management_level: ArrayList<ItemSelectUser>,
    var direct_manager: ArrayList<ItemSelectUser>,
    var p_degree: ArrayList<ItemSelectUser>,
    var specialized: ArrayList<ItemSelectUser>,
    var bang_cap: ArrayList<ItemSelectUser>,
    var foreign_language: ArrayList<ItemSelectUser>
)
