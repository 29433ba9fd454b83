/*
 * Pairs an id with a name, and both may be null.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class ItemSelectUser(
        var id:String?,
        var name:String?
)
