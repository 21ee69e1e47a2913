package com.example.data.model

data class FilesAddaResponse(
    val ok: Boolean?,
    val videoUrl: String?,
    val message: String?,
    val error: String?
)
