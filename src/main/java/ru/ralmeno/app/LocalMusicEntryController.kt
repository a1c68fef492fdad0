/*
 * Routes entry to the local music screen. If a folder is already saved, it shows the screen;
 * otherwise it opens the system folder picker. handleFolderResult takes the tree URI that the
 * picker returns for PICK_FOLDER_REQUEST, persists access to it, saves the folder, and shows the
 * screen with a forced rescan.
 */
package ru.ralmeno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object LocalMusicEntryController {
    const val PICK_FOLDER_REQUEST = 6411

    fun open(activity: Activity) {
        val saved = LocalTracksRepository.selectedFolderUri(activity)
        if (saved != null) {
            LocalMusicScreenController.show(activity)
        } else {
            pickFolder(activity)
        }
    }

    fun pickFolder(activity: Activity) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Persistable and prefix grants let access to the chosen tree and the documents under
            // it outlast a restart once takePersistableUriPermission succeeds.
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, PICK_FOLDER_REQUEST)
    }

    fun handleFolderResult(activity: Activity, uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Fall back to read-only access when read/write cannot be persisted
        runCatching {
            activity.contentResolver.takePersistableUriPermission(uri, flags)
        }.recoverCatching {
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        LocalTracksRepository.saveFolderUri(activity, uri)
        Toast.makeText(activity, "Папка подключена", Toast.LENGTH_SHORT).show()
        LocalMusicScreenController.show(activity, forceRescan = true)
    }
}
