/*
 * Creates a possibly null preview bitmap through the activity's static media visual cache.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

internal fun GrindChatShellActivity.createStaticMediaPreview(source: Bitmap): Bitmap? {
    return staticMediaRecyclerVisualCache.createPreview(source)
}
