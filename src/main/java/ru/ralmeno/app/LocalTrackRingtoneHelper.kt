/*
 * Sets a local track as the device's default ringtone. setAsRingtone first requires permission to
 * write system settings, and sends the user to the system settings screen if it is missing.
 * Otherwise it asks resolveRingtoneUri for a MediaStore copy of the track in the ringtones folder
 * and sets that copy. If no copy is available or setting it throws, it retries with the track's
 * own uri and reports success or failure in a toast.
 */
package ru.ralmeno.app

import android.app.Activity
import android.content.ContentValues
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings

object LocalTrackRingtoneHelper {

    fun setAsRingtone(activity: Activity, track: LocalTrack) {
        // Nothing is shown or started for an activity that is going away.
        if (activity.isFinishing || activity.isDestroyed) return

        if (!Settings.System.canWrite(activity)) {
            android.widget.Toast.makeText(
                activity,
                "Предоставьте разрешение на изменение системных настроек для установки рингтона",
                android.widget.Toast.LENGTH_LONG,
            ).show()
            // A failure to open the settings screen is ignored, and the toast above still tells
            // the user what is needed.
            runCatching {
                val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                    data = android.net.Uri.parse("package:${activity.packageName}")
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(intent)
            }
            return
        }

        // Null here means the copy step was skipped or failed, so control falls through to the
        // fallback below.
        val ringtoneUri = resolveRingtoneUri(activity, track)
        if (ringtoneUri != null) {
            runCatching {
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity,
                    RingtoneManager.TYPE_RINGTONE,
                    ringtoneUri,
                )
                android.widget.Toast.makeText(
                    activity,
                    "«${track.title}» установлен как рингтон 🔔",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
                // runCatching is inline, so this returns from setAsRingtone and skips the
                // fallback. If the call above throws, the fallback runs instead.
                return
            }
        }

        // Fall back to the track's own uri when no copy could be made or used
        runCatching {
            RingtoneManager.setActualDefaultRingtoneUri(
                activity,
                RingtoneManager.TYPE_RINGTONE,
                track.uri,
            )
            android.widget.Toast.makeText(
                activity,
                "«${track.title}» установлен как рингтон 🔔",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        }.onFailure { throwable ->
            android.widget.Toast.makeText(
                activity,
                "Не удалось установить рингтон: ${throwable.localizedMessage ?: "ошибка доступа"}",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun resolveRingtoneUri(activity: Activity, track: LocalTrack): Uri? {
        return runCatching {
            // RELATIVE_PATH needs API 29, so older devices always take the fallback with the
            // original uri.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return null
            val values = ContentValues().apply {
                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    "ringtone_${System.currentTimeMillis()}.${track.fileExtension.ifBlank { "mp3" }}",
                )
                put(MediaStore.MediaColumns.TITLE, track.title)
                put(MediaStore.MediaColumns.MIME_TYPE, track.mimeType.ifBlank { "audio/mpeg" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
                put(MediaStore.Audio.Media.IS_RINGTONE, 1)
                put(MediaStore.Audio.Media.IS_MUSIC, 0)
            }
            val outputUri = activity.contentResolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: return null
            val copied = runCatching {
                activity.contentResolver.openOutputStream(outputUri)?.use { output ->
                    activity.contentResolver.openInputStream(track.uri)?.use { input ->
                        input.copyTo(output)
                    }
                }
            }.getOrNull()
            // Null means a stream failed to open or the copy threw. The inserted row is then
            // deleted so no empty ringtone entry remains.
            if (copied == null) {
                activity.contentResolver.delete(outputUri, null, null)
                return null
            }
            outputUri
        }.getOrNull()
    }
}
