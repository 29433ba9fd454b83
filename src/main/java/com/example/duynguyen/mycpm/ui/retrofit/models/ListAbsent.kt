package com.example.duynguyen.mycpm.ui.retrofit.models

//model cho listuserNghi
data class ListAbsent(
        var contentHide: Boolean = false,

        var token : String?,
        var type : String?,
        var user: String?,
        var absent_id: String?,
        var fullname: String?,
        var date_added: String?,
        var status : String?,
        var note : String?,
        var user_approved: String?,

        var data : ArrayList<ListAbsentDetail>

)
