/*
 * A date paired with its session; either may be null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class ListAbsentDetail(
        var date: String?,
        var session: String?
)
