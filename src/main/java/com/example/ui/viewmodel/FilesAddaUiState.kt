package com.example.ui.viewmodel

import android.net.Uri
import com.example.data.model.VideoResult

data class FilesAddaUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val infoMessage: String? = null,
    val selectedVideo: VideoResult? = null,
    val currentPlayingVideo: VideoResult? = null,
    val activePlayingCleanId: String? = null,
    val activeTabIndex: Int = 0,
    val historyFilter: String = "all",
    val lastCheckedClipboard: String? = null,
    val isDarkMode: Boolean? = null,
    val isAppLocked: Boolean = false,
    val appPin: String = "",
    val isBiometricEnabled: Boolean = false,
    val isPinRequired: Boolean = false,
    val selectedFileUri: Uri? = null,
    val selectedFileName: String? = null,
    val selectedFileSizeMb: Double? = null,
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val uploadSuccessLink: VideoResult? = null,
    val isUpdateAvailable: Boolean = false,
    val updateVersion: String = "",
    val updateDownloadUrl: String = "",
    val isDownloading: Boolean = false,
    val updateProgress: Float = 0f,
    val updateDownloadedBytes: Long = 0L,
    val updateTotalBytes: Long = 0L,
    val updateError: String? = null,
    val downloadedApkPath: String? = null
)
