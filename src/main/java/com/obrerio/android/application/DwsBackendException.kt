package com.obrerio.android.application

import com.obrerio.android.domain.shared.DomainException

/**
 * DWS Backend 呼叫失敗（application 層）。
 *  - code   ：DWS 業務碼 或 "NETWORK"(連不上)/"HTTP_*"(網關錯誤)
 *  - status ：HTTP status（網關錯誤用以判斷 5xx）
 */
class DwsBackendException(
    code: String,
    message: String,
    val status: Int? = null,
) : DomainException(code, message) {
    /** 連不上 DWS（網路層失敗） */
    val isNetwork: Boolean get() = code == "NETWORK"

    /** DWS 暫時不可用（連不上 / 5xx / 網關錯誤）；其餘為業務失敗，非可用性 */
    val isUnavailable: Boolean
        get() = isNetwork || (status ?: 0) >= 500 || code.startsWith("HTTP_")
}
