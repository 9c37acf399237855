/*
 * Formats byte counts and second counts as short display strings.
 */
package com.drasavik.facebook.c

fun formatFileSize(size: Long): String {
    if (size < 1024)
        return "$size B"
    // exp is the power of 1024 below the size: 1536 gives exp 1, so 1.5 is printed with "K" from
    // index exp-1, giving "1.5 KB".
    val exp = (Math.log(size.toDouble()) / Math.log(1024.0)).toInt()
    return String.format("%.1f %sB", size / Math.pow(1024.0, exp.toDouble()), "KMGTPE"[exp - 1])
}

fun formatDuration(duration: Long): String {
    val second = duration % 60
    val minute = duration / 60 % 60
    val hour = duration / (60 * 60) % 24

    return when {
        hour > 0 -> String.format("%02d:%02d:%02d", hour, minute, second)
        else -> String.format("%02d:%02d", minute, second)
    }
}
