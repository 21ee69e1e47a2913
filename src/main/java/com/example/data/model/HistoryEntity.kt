package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cleanId: String,
    val inputUrl: String,
    val videoUrl: String,
    val fileName: String,
    val sourceType: String,
    val shareUrl: String,
    val isUploaded: Boolean,
    val timestamp: Long
)
