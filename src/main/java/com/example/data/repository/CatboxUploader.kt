package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Uploads a video to Catbox's upload API; the system property "catbox.upload.url" points it elsewhere.
 */
class CatboxUploader(private val context: Context) {

    data class UploadResult(
        val cleanId: String,
        val directUrl: String,
        val fileName: String,
        val shareUrl: String
    )

    private val client = OkHttpClient()

    suspend fun uploadVideo(uri: Uri, onProgress: (Float) -> Unit): Result<UploadResult> = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "video.mp4"
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(Exception("Cannot read the selected file"))

            val fileBody = object : RequestBody() {
                override fun contentType(): MediaType = "video/mp4".toMediaType()
                override fun contentLength(): Long = bytes.size.toLong()
                override fun writeTo(sink: BufferedSink) {
                    var sent = 0
                    onProgress(0f)
                    while (sent < bytes.size) {
                        val count = minOf(64 * 1024, bytes.size - sent)
                        sink.write(bytes, sent, count)
                        sent += count
                        onProgress(sent.toFloat() / bytes.size)
                    }
                }
            }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("reqtype", "fileupload")
                .addFormDataPart("fileToUpload", fileName, fileBody)
                .build()
            val request = Request.Builder()
                .url(System.getProperty("catbox.upload.url", "https://catbox.moe/user/api.php"))
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string()?.trim().orEmpty()
                if (!response.isSuccessful || !text.startsWith("http")) {
                    return@withContext Result.failure(Exception("Upload failed: ${text.ifEmpty { "HTTP ${response.code}" }}"))
                }
                val cleanId = text.substringAfterLast('/').removeSuffix(".mp4")
                onProgress(1f)
                Result.success(UploadResult(cleanId, text, fileName, "https://share-player.example/?ca=$cleanId"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
