package com.valmerix.ops.features.office.data

/**
 * Phản hồi tầng Office. [body] là nội dung đã mở mã hoá, hoặc chuỗi thô khi mở không được.
 */
data class OfficeResponse(val status: Int, val body: Any?)
