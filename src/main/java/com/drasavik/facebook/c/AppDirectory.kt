/*
 * Supplies the app's download folder at the external storage root, creating it on first use.
 */
package com.drasavik.facebook.c

import android.os.Environment
import java.io.File

class AppDirectory {

    companion object Folder {

        fun getAppFolder(): File {
            val folder = File(Environment.getExternalStorageDirectory(), "/FacebookDownloader")
            if (!folder.exists()) folder.mkdir()

            return folder
        }
    }

}
