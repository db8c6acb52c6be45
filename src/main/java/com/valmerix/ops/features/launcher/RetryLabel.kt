package com.valmerix.ops.features.launcher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Nội dung nút "Thử lại" trên màn launcher. */
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Thử lại")
}
