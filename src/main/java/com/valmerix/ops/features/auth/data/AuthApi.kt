package com.valmerix.ops.features.auth.data

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit surface for the `account` endpoints.
 *
 * Requests carry an [EncryptedBody]; every response is returned as a raw [ResponseBody]
 * for the caller to unwrap. Only [me] sends no body.
 */
interface AuthApi {

    /**
     * Paths have no leading slash, so Retrofit resolves them beneath the base URL's path rather
     * than the host root.
     */
    @POST("account/ForgotPassword")
    suspend fun forgotPassword(@Body body: EncryptedBody): ResponseBody

    @POST("account/verification")
    suspend fun verify(@Body body: EncryptedBody): ResponseBody

    @POST("account/signin")
    suspend fun signIn(@Body body: EncryptedBody): ResponseBody

    @POST("account/signout")
    suspend fun signOut(@Body body: EncryptedBody): ResponseBody

    /** Resolves the current session's identity; a GET without a body. */
    @GET("account/info_Wtoken")
    suspend fun me(): ResponseBody

}
