package com.example.data.api

import com.example.data.model.FilesAddaResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface FilesAddaApiService {
    @GET("api/resolve")
    suspend fun resolveVideoUrl(@Query("url") url: String): FilesAddaResponse

    companion object {
        /** The resolve API's address; the system property "filesadda.api.url" points it elsewhere. */
        fun create(): FilesAddaApiService = Retrofit.Builder()
            .baseUrl(System.getProperty("filesadda.api.url", "https://filesadda.site/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FilesAddaApiService::class.java)
    }
}
