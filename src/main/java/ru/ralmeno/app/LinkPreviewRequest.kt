/*
 * Private suspend helper that delegates link preview fetching for a URL to ChatNativeApiClient.
 */
package ru.ralmeno.app

private suspend fun linkPreviewRequest(url: String) = ChatNativeApiClient.linkPreview(url)
