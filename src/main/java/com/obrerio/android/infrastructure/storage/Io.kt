package com.obrerio.android.infrastructure.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程执行文件系统/阻塞调用，调用方仍可在主线程 await。 */
internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
