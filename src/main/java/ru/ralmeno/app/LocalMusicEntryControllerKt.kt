/*
 * Gives MainActivity extension shortcuts that pass the activity itself to
 * LocalMusicEntryController, compiled into a Java class named LocalMusicEntryControllerKt.
 */
@file:JvmName("LocalMusicEntryControllerKt")

package ru.ralmeno.app

import android.net.Uri

fun MainActivity.openLocalMusicEntrySafe() = LocalMusicEntryController.open(this)

fun MainActivity.handleLocalMusicFolderResultSafe(uri: Uri) = LocalMusicEntryController.handleFolderResult(this, uri)
