/*
 * Gson target of the background GET; both fields may be null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class Background(
        var color: String?,
        var background: String?
)
