/*
 * Converts a queued outgoing media record to and from JSON with short keys. On decoding, it
 * rejects any record that fails the structural checks. decode reads presentation only from version
 * 2 records and width/height only from version 3 records, and fills in defaults otherwise. It then
 * builds the object and runs isStructurallyValid on it. encode always writes every key at whatever
 * version the object carries. toUploadSource hands the file fields to the uploader together with
 * the owner id.
 */
package ru.ralmeno.app

import java.util.Locale
import org.json.JSONObject

data class ChatOutgoingMediaPayload(
    val version: Int = CURRENT_VERSION,
    val filePath: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val clientMessageId: String,
    val payloadFingerprint: String,
    val presentation: String = "image",
    val width: Int = 0,
    val height: Int = 0
) {
    fun encode(): String =
        JSONObject()
            .put("v", version)
            .put("path", filePath)
            .put("name", displayName)
            .put("mime", mimeType)
            .put("size", sizeBytes)
            .put("sha256", sha256)
            .put("client_message_id", clientMessageId)
            .put("fingerprint", payloadFingerprint)
            .put("presentation", ChatMediaPresentationPolicy.normalize(presentation))
            .put("width", width)
            .put("height", height)
            .toString()

    internal fun toUploadSource(ownerAppUserId: Long): ChatMediaUploadSource =
        ChatMediaUploadSource(
            ownerAppUserId,
            filePath,
            displayName,
            mimeType,
            sizeBytes,
            sha256
        )

    /**
     * Returns false at the first check that fails. The hash and the fingerprint are lowercased
     * before matching, so uppercase hex passes, but clientMessageId is matched case-sensitively.
     */
    fun isStructurallyValid(): Boolean {
        if (version !in SUPPORTED_VERSIONS) return false
        if (filePath.isBlank() || filePath.length > MAX_PATH_LENGTH) return false
        if (displayName.isBlank() || displayName.length > MAX_DISPLAY_NAME_LENGTH) return false
        val normalizedMime = mimeType.lowercase(Locale.US)
        val normalizedPresentation = ChatMediaPresentationPolicy.normalize(presentation)
        if (!ChatMediaPresentationPolicy.isValidForMime(normalizedPresentation, normalizedMime, sizeBytes)) return false
        if (!sha256.lowercase(Locale.US).matches(SHA256_REGEX)) return false
        if (!clientMessageId.matches(CLIENT_ID_REGEX)) return false
        if (!payloadFingerprint.lowercase(Locale.US).matches(SHA256_REGEX)) return false
        // The geometry hint is enforced only from version 3, so version 1 and 2 records with 0x0
        // still pass.
        if (version >= GEOMETRY_VERSION && !ChatStableMediaGeometryPolicy.isUsableHint(width, height)) return false
        return true
    }

    companion object {
        const val LEGACY_VERSION = 1
        const val PRESENTATION_VERSION = 2
        const val GEOMETRY_VERSION = 3
        const val CURRENT_VERSION = GEOMETRY_VERSION

        private const val MAX_PATH_LENGTH = 1_024
        private const val MAX_DISPLAY_NAME_LENGTH = 180
        private val SUPPORTED_VERSIONS = setOf(LEGACY_VERSION, PRESENTATION_VERSION, GEOMETRY_VERSION)
        private val SHA256_REGEX = Regex("^[a-f0-9]{64}$")
        /**
         * The whole id is 16 to 64 characters: one leading alphanumeric followed by 15 to 63 more
         * from the wider set.
         */
        private val CLIENT_ID_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{15,63}$")

        /**
         * runCatching turns malformed JSON, or any exception thrown during construction, into
         * null, just as a failed validity check does.
         */
        fun decode(raw: String): ChatOutgoingMediaPayload? =
            runCatching {
                val json = JSONObject(raw)
                // A missing "v" yields 0, which is not a supported version, so such input decodes
                // to null.
                val version = json.optInt("v", 0)
                ChatOutgoingMediaPayload(
                    version = version,
                    filePath = json.optString("path", "").trim(),
                    displayName = json.optString("name", "").trim(),
                    mimeType = json.optString("mime", "").trim().lowercase(Locale.US),
                    sizeBytes = json.optLong("size", 0L),
                    sha256 = json.optString("sha256", "").trim().lowercase(Locale.US),
                    clientMessageId = json.optString("client_message_id", "").trim(),
                    payloadFingerprint = json.optString("fingerprint", "").trim().lowercase(Locale.US),
                    presentation = if (version >= PRESENTATION_VERSION) {
                        // Version 1 records always become "image", whatever presentation key they
                        // contain.
                        ChatMediaPresentationPolicy.normalize(json.optString("presentation", "image"))
                    } else {
                        "image"
                    },
                    width = if (version >= GEOMETRY_VERSION) json.optInt("width", 0) else 0,
                    height = if (version >= GEOMETRY_VERSION) json.optInt("height", 0) else 0
                ).takeIf { it.isStructurallyValid() }
            }.getOrNull()
    }
}
