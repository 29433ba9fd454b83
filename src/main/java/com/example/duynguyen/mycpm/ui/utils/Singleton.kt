/*
 * Keeps scan results and a background object in one instance for the whole process, which screens
 * share by reading and writing its mutable fields.
 */
package com.example.duynguyen.mycpm.ui.utils

import com.example.duynguyen.mycpm.ui.retrofit.models.Background
import com.example.duynguyen.mycpm.ui.retrofit.models.ScanDetail

class Singleton private constructor() {
    init {
        println("This ($this) is a singleton")
    }

    var listScan: ArrayList<ScanDetail> = ArrayList()
    var planid_listscan: String = ""
    var scanDetail: ScanDetail? = null
    var background: Background? = null

    private object Holder {
        val INSTANCE = Singleton()
    }

    companion object {
        /**
         * The Holder class creates INSTANCE on first access, so the constructor and its print run
         * once.
         */
        val instance: Singleton by lazy { Holder.INSTANCE }
    }
}
