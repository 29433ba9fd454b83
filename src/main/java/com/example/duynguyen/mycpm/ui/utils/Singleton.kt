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

    @JvmName("getBackgroundValue") fun getBackground() = background
    @JvmName("setBackgroundValue") fun setBackground(value: Background?) { background = value }
    @JvmName("setScanDetailValue") fun setScanDetail(value: ScanDetail?) { scanDetail = value }
    @JvmName("setListScanValue") fun setListScan(value: ArrayList<ScanDetail>) { listScan = value }

    private object Holder {
        val INSTANCE = Singleton()
    }

    companion object {
        val instance: Singleton by lazy { Holder.INSTANCE }

        @JvmName("getInstanceValue") fun getInstance() = instance
    }
}
