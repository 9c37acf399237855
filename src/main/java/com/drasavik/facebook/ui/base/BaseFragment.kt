package com.drasavik.facebook.ui.base

import androidx.e.a.d_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseFragment: d_2() {

    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    override fun B() {
        job.cancel()
        super.B()
    }

}
