/*
 * Names the two sources an entry can load from.
 */
package com.obrerio.android.domain.spec

enum class EntryMode {
    LOCAL,
    REMOTE;

    companion object {
        /**
         * Only exact lowercase "remote" gives REMOTE; null or anything else gives LOCAL.
         */
        fun parse(s: String?): EntryMode = if (s == "remote") REMOTE else LOCAL
    }
}
