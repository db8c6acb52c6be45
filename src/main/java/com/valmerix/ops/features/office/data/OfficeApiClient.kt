package com.valmerix.ops.features.office.data

import com.valmerix.ops.core.config.Env
import com.valmerix.ops.core.security.PayloadCipher
import com.obrerio.android.infrastructure.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Kênh gọi máy chủ văn phòng.
 *
 * Khi `sealed`, thân yêu cầu được mã hoá bằng PayloadCipher trước khi gửi.
 * Phản hồi được mở qua [open] và trả về kèm mã trạng thái HTTP.
 */
class OfficeApiClient(private val http: OkHttpClient) {

    suspend fun call(
        method: String,
        path: String,
        payload: Any?,
        sealed: Boolean = true,
    ): OfficeResponse = withContext(Dispatchers.IO) {
        if (Env.demo) error("Chế độ demo không có máy chủ Velmora.")
        val url = Env.apiBaseUrl.trimEnd('/') + "/" + path
        val req = when (method) {
            "GET" -> Request.Builder().url(url).get().build()
            "POST" -> {
                val raw = Json.stringify(payload ?: emptyMap<String, Any?>())
                val body = if (sealed) Json.stringify(mapOf("data" to PayloadCipher.encrypt(raw))) else raw
                Request.Builder().url(url).post(body.toRequestBody(JSON)).build()
            }
            else -> throw IllegalArgumentException("Phương thức không hỗ trợ: $method")
        }
        http.newCall(req).execute().use { res -> OfficeResponse(res.code, open(res.body?.string().orEmpty())) }
    }

    suspend fun upload(
        path: String,
        payload: Any?,
        sealed: Boolean,
        dataField: String,
    ): OfficeResponse = withContext(Dispatchers.IO) {
        if (Env.demo) error("Chế độ demo không có máy chủ Velmora.")
        val raw = Json.stringify(payload ?: emptyMap<String, Any?>())
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(dataField, if (sealed) PayloadCipher.encrypt(raw) else raw)
            .build()
        val req = Request.Builder().url(Env.apiBaseUrl.trimEnd('/') + "/" + path).post(body).build()
        http.newCall(req).execute().use { res -> OfficeResponse(res.code, open(res.body?.string().orEmpty())) }
    }

    /**
     * Mở phản hồi: JSON thô được parse trực tiếp; ngược lại bỏ ngoặc kép, giải mã,
     * rồi parse kết quả nếu được. Thất bại ở bước nào thì trả về chuỗi của bước trước.
     */
    private fun open(text: String): Any? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (t.startsWith("{") || t.startsWith("[")) return runCatching { Json.parse(t) }.getOrDefault(t)
        val unquoted = t.removeSurrounding("\"")
        val plain = runCatching { PayloadCipher.decrypt(unquoted) }.getOrNull() ?: return unquoted
        return runCatching { Json.parse(plain) }.getOrDefault(plain)
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
