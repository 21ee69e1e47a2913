/*
 * Turns pasted links or ids into playable video results and records each success in a local
 * history table. resolveVideo first classifies the input with detectSourceType, then reduces it to
 * a bare id with extractCleanId. For "ca" input it builds a Catbox direct URL locally; for
 * anything else it asks the API service to resolve a FilesAdda URL. uploadVideoToCatbox hands the
 * file to CatboxUploader. Every successful path deletes history rows matching the id or URL before
 * inserting a fresh row, so history does not gain a second entry for the same video.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.api.FilesAddaApiService
import com.example.data.db.HistoryDao
import com.example.data.model.FilesAddaResponse
import com.example.data.model.HistoryEntity
import com.example.data.model.VideoResult
import kotlinx.coroutines.flow.Flow

/**
 * The context is used only to build the CatboxUploader below.
 */
class FilesAddaRepository(
    private val apiService: FilesAddaApiService,
    private val historyDao: HistoryDao,
    private val context: Context
) {
    /**
     * Read once when the repository is built, so every reader shares the same Flow from the DAO.
     */
    val historyFlow: Flow<List<HistoryEntity>> = historyDao.getAllHistory()

    private val catboxUploader = CatboxUploader(context)

    /**
     * Detects the source platform type based on input URL parameters.
     */
    fun detectSourceType(input: String): String {
        val trimmed = input.trim()
        return when {
            trimmed.contains("ca=", ignoreCase = true) || trimmed.contains("catbox.moe", ignoreCase = true) -> "ca"
            else -> "vx"
        }
    }

    /**
     * Extracts the raw Catbox file ID or FilesAdda URL key safely from various copied formats.
     */
    fun extractCleanId(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ""

        // Extract after ca=
        if (trimmed.contains("ca=", ignoreCase = true)) {
            // With limit 2, everything after the first "ca=" is kept as one tail, including any
            // later "ca=".
            val parts = trimmed.split("ca=", ignoreCase = true, limit = 2)
            if (parts.size > 1) {
                // Clean params just in case
                val caId = parts[1].takeWhile { it != '&' && it != '#' && !it.isWhitespace() }
                // An empty value such as "?ca=&vx=xyz" falls through to the vx= check, which
                // returns "xyz".
                if (caId.isNotEmpty()) {
                    return caId.removeSuffix(".mp4")
                }
            }
        }

        // Extract after vx=
        if (trimmed.contains("vx=", ignoreCase = true)) {
            val parts = trimmed.split("vx=", ignoreCase = true, limit = 2)
            if (parts.size > 1) {
                val vxId = parts[1].takeWhile { it != '&' && it != '#' && !it.isWhitespace() }
                if (vxId.isNotEmpty()) {
                    // Unlike ca values, vx and id values keep any ".mp4" suffix.
                    return vxId
                }
            }
        }

        // Extract after id=
        if (trimmed.contains("id=", ignoreCase = true)) {
            val parts = trimmed.split("id=", ignoreCase = true, limit = 2)
            if (parts.size > 1) {
                val idParam = parts[1].takeWhile { it != '&' && it != '#' && !it.isWhitespace() }
                if (idParam.isNotEmpty()) {
                    return idParam
                }
            }
        }

        // Clean up URL slashes
        val baseCleaned = trimmed
            .removePrefix("vxplay://")
            .removePrefix("filesadda://")
            .removePrefix("catbox://")

        // Trimming slashes means "abc/" becomes "abc", and a trailing slash cannot leave an empty
        // last segment.
        val genericCleaned = baseCleaned.trim('/')

        // Check if it is a slash-separated paths (ends with ID)
        if (genericCleaned.contains("/")) {
            val segments = genericCleaned.split("/").filter { it.isNotBlank() }
            if (segments.isNotEmpty()) {
                val last = segments.last()
                val lastClean = last.takeWhile { it != '?' && it != '#' }
                if (lastClean.isNotBlank()) {
                    return lastClean.removeSuffix(".mp4")
                }
            }
        }

        // Handles input with no slash: "abc123.mp4?t=1" gives "abc123". Input such as "?q" gives
        // "", and resolveVideo then falls back to the raw text.
        return genericCleaned
            .takeWhile { it != '?' && it != '#' }
            .removeSuffix(".mp4")
    }

    /**
     * Builds the shareable link for a clean ID and source type.
     */
    fun getShareUrl(cleanId: String, sourceType: String): String {
        // Any sourceType other than "ca" produces a vx link.
        return if (sourceType == "ca") {
            "https://share-player.example/?ca=$cleanId"
        } else {
            "https://share-player.example/?vx=$cleanId"
        }
    }

    suspend fun resolveVideo(inputUrl: String): Result<VideoResult> {
        val trimmedUrl = inputUrl.trim()
        if (trimmedUrl.isEmpty()) {
            return Result.failure(IllegalArgumentException("Please provide a valid video link."))
        }

        val sourceType = detectSourceType(trimmedUrl)
        // If extraction yields an empty string, the whole trimmed input is used as the id.
        val cleanId = extractCleanId(trimmedUrl).takeIf { it.isNotEmpty() } ?: trimmedUrl

        // If Catbox ID (ca), we don't call backend API. We simply resolve local URL directly from Catbox format.
        if (sourceType == "ca") {
            // Catbox file ID structure
            val directUrl = if (cleanId.endsWith(".mp4", ignoreCase = true)) {
                "https://files.catbox.moe/$cleanId"
            } else {
                "https://files.catbox.moe/$cleanId.mp4"
            }

            // The ".mp4" check above ignores case, but extractCleanId strips only lowercase
            // ".mp4". So "ABC.MP4" keeps its suffix and gets no second one, while "abc" becomes
            // "abc.mp4".
            val shareUrl = getShareUrl(cleanId, "ca")
            val fileName = "Video ($cleanId)"

            // inputUrl is the built direct URL rather than the user's text, so the delete below
            // matches on that URL.
            val result = VideoResult(
                cleanId = cleanId,
                inputUrl = directUrl,
                videoUrl = directUrl,
                fileName = fileName,
                sourceType = "ca",
                shareUrl = shareUrl,
                timestamp = System.currentTimeMillis()
            )

            // Store in database history
            historyDao.deleteByCleanIdOrUrl(cleanId, directUrl)
            // The row copies the result's timestamp so the returned value and the stored row
            // agree; isUploaded is false because nothing was uploaded.
            historyDao.insertHistory(
                HistoryEntity(
                    cleanId = cleanId,
                    inputUrl = directUrl,
                    videoUrl = directUrl,
                    fileName = fileName,
                    sourceType = "ca",
                    shareUrl = shareUrl,
                    isUploaded = false,
                    timestamp = result.timestamp
                )
            )

            return Result.success(result)
        }

        // FilesAdda VX token flow
        val inputUrlForApi = "https://filesadda.site/$cleanId"

        // Exceptions from the API call or from the history writes inside this block are turned
        // into a failed Result instead of being thrown.
        return try {
            val response = apiService.resolveVideoUrl(inputUrlForApi)
            // Both checks must pass: ok must be exactly true, so null counts as a failure, and
            // videoUrl must be present and not blank.
            if (response.ok == true && !response.videoUrl.isNullOrBlank()) {
                val result = VideoResult(
                    cleanId = cleanId,
                    inputUrl = inputUrlForApi,
                    videoUrl = response.videoUrl,
                    fileName = "Video ($cleanId)",
                    sourceType = "vx",
                    shareUrl = getShareUrl(cleanId, "vx"),
                    timestamp = System.currentTimeMillis()
                )

                // Store in database history
                historyDao.deleteByCleanIdOrUrl(cleanId, inputUrlForApi)
                historyDao.insertHistory(
                    HistoryEntity(
                        cleanId = cleanId,
                        inputUrl = inputUrlForApi,
                        videoUrl = response.videoUrl,
                        fileName = result.fileName,
                        sourceType = "vx",
                        shareUrl = result.shareUrl,
                        isUploaded = false,
                        timestamp = result.timestamp
                    )
                )

                Result.success(result)
            } else {
                // The server's message is preferred, then its error text, then a fixed fallback.
                Result.failure(Exception(response.message ?: response.error ?: "Failed to resolve video. Please try again."))
            }
        } catch (e: Exception) {
            Result.failure(Exception(e.localizedMessage ?: "Network error connecting to video engine."))
        }
    }

    /**
     * Progress updates go straight to the uploader. History is written only after a successful
     * upload, and DAO exceptions here are not caught, so they reach the caller.
     */
    suspend fun uploadVideoToCatbox(fileUri: Uri, onProgress: (Float) -> Unit): Result<VideoResult> {
        val uploadRes = catboxUploader.uploadVideo(fileUri, onProgress)
        if (uploadRes.isFailure) {
            // The non-null assertion holds because exceptionOrNull is non-null whenever isFailure
            // is true.
            return Result.failure(uploadRes.exceptionOrNull()!!)
        }

        val uploadData = uploadRes.getOrThrow()

        // isUploaded is true here, which separates uploaded rows from Catbox links that were only
        // resolved.
        val result = VideoResult(
            cleanId = uploadData.cleanId,
            inputUrl = uploadData.directUrl,
            videoUrl = uploadData.directUrl,
            fileName = uploadData.fileName,
            sourceType = "ca",
            shareUrl = uploadData.shareUrl,
            isUploaded = true,
            timestamp = System.currentTimeMillis()
        )

        // Store in local database
        historyDao.deleteByCleanIdOrUrl(uploadData.cleanId, uploadData.directUrl)
        historyDao.insertHistory(
            HistoryEntity(
                cleanId = uploadData.cleanId,
                inputUrl = uploadData.directUrl,
                videoUrl = uploadData.directUrl,
                fileName = uploadData.fileName,
                sourceType = "ca",
                shareUrl = uploadData.shareUrl,
                isUploaded = true,
                timestamp = result.timestamp
            )
        )

        return Result.success(result)
    }

    suspend fun deleteHistory(id: Long) {
        // Removes one row by its database id. Observers of historyFlow see the change only through
        // the DAO's stream.
        historyDao.deleteHistoryById(id)
    }

    suspend fun clearAllHistory() {
        historyDao.clearAllHistory()
    }
}
