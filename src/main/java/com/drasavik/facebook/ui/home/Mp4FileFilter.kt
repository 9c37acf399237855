/*
 * Accepts only names ending in lowercase ".mp4"; ignores the directory.
 */
package com.drasavik.facebook.ui.home

import java.io.File
import java.io.FilenameFilter

internal object Mp4FileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
        return name.endsWith(".mp4")
    }
}
