/*
 * Declares the Koin graph: one shared DownloadStatusListener built from the injected Context, and
 * a HomeViewModel per view-model scope that gets the Application and that same listener.
 */
package com.drasavik.facebook.a

import com.drasavik.facebook.ui.home.DownloadStatusListener
import com.drasavik.facebook.ui.home.HomeViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val module: Module = module {
    viewModel {
        val downloadStatusListener: DownloadStatusListener = get()
        HomeViewModel(androidApplication(), downloadStatusListener)
    }
    single {
        val context: android.content.Context = get()
        DownloadStatusListener(context)
    }
}
