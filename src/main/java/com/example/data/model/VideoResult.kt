package com.example.data.model

data class VideoResult(
    val cleanId: String,
    val inputUrl: String,
    val videoUrl: String,
    val fileName: String,
    val sourceType: String,
    val shareUrl: String,
    val isUploaded: Boolean = false,
    val timestamp: Long
)
