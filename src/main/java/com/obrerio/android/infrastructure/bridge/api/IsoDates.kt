package com.obrerio.android.infrastructure.bridge.api

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime

/** Parse "2026-07-12T10:30" / "2026-07-12" (as midnight) / with offset → LocalDateTime, or null. */
fun parseIsoDateTime(s: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(s) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toLocalDateTime() }.getOrNull()
