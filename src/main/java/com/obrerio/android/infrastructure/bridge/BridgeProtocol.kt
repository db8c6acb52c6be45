package com.obrerio.android.infrastructure.bridge

/** JS Bridge 协议版本号。 */
const val DWS_PROTOCOL_VERSION = 1

/** 注入桥的全局标识名。 */
const val DWS_CHANNEL_NAME = "DwsBridge"

/** host→端 回注函数名。 */
const val DWS_RECV_HOOK = "__dwsBridgeRecv"

/** 大二进制回传分块阈值（512KB）。 */
const val DWS_CHUNK_THRESHOLD = 512 * 1024
