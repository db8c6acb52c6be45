package com.obrerio.android.infrastructure.api

import java.net.URLEncoder

/** URL-encode an appId (UTF-8 form encoding) for use in a request path. */
internal fun encodedAppId(appId: String): String =
    URLEncoder.encode(appId, "UTF-8")
