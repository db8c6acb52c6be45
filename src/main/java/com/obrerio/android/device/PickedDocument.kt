package com.obrerio.android.device

import java.io.File

/** A picked document: the local file and its name. */
data class PickedDocument(val file: File, val name: String)
