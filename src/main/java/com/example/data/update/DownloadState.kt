package com.example.data.update

sealed class DownloadState {
    data class Downloading(val progress: Float, val downloadedBytes: Long, val totalBytes: Long) : DownloadState()
    data class Downloaded(val apkPath: String) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
