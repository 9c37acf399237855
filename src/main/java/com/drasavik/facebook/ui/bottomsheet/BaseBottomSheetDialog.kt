/*
 * Subclasses share one dialog theme: getTheme returns the sheet style, and onCreateDialog builds
 * the material BottomSheetDialog with that same theme.
 */
package com.drasavik.facebook.ui.bottomsheet

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import fb.videodownloader.downloadvideos.facebook.R

open class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }
}
