/*
 * Holds five nullable, mutable image-related strings, with data-class equality, copy and toString
 * generated over all five.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

data class UserImg(var image : String?,
                   var front_identity_card : String?,
                   var back_identity_card : String?,
                   var portrait : String?,
                   var signature : String?)
