package com.valmerix.ops.core.network

import com.valmerix.ops.core.config.Env
import com.valmerix.ops.core.storage.TokenStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The HTTP stack of the office server calls. */
object HttpClient {

    /** Server payloads carry more keys than the DTOs declare. */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Sends the stored session token as a Bearer authorization on every call. */
    fun okHttp(tokens: TokenStore): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokens.read()
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build(),
                )
            }
            .build()

    /** Retrofit on [Env.apiBaseUrl], writing and reading JSON with [json]. */
    fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(Env.apiBaseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
}
