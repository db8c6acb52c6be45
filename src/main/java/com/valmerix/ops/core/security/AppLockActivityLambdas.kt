package com.valmerix.ops.core.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AppLockActivityLambdas {
    val passwordLabel: @Composable () -> Unit = { Text("Mật khẩu") }
    val anotherAccountButtonText: @Composable RowScope.() -> Unit = {
        Text("Đăng nhập tài khoản khác", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("Đăng xuất", color = Color(0xFFD93A3F))
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Hủy") }
    val logoutTitle: @Composable () -> Unit = { Text("Đăng xuất?") }
    val reloginDescription: @Composable () -> Unit = { Text("Bạn sẽ đăng nhập lại bằng số điện thoại và mật khẩu.") }
}
