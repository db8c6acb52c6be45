package com.valmerix.ops.core.security

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.valmerix.ops.App
import com.valmerix.ops.R
import com.valmerix.ops.core.ui.AppTheme
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Cổng khoá toàn app. Không có nút "đóng" — nhấn lùi chỉ thu app xuống nền cho tới khi
 * xác minh thành công. Tự bật prompt sinh trắc mỗi khi hiện lại (trừ khi user đã chuyển
 * sang mật khẩu); user có thể bấm "Dùng mật khẩu" để nhập mật khẩu, hoặc đăng xuất.
 */
class AppLockActivity : FragmentActivity() {
    private val lock: AppLock by inject()

    private var showPassword by mutableStateOf(false)
    private var message by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    /** Chặn prompt trùng nhau khi prompt trước chưa có kết quả */
    private var prompting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate. safeDrawingPadding and imePadding below
        // keep content clear of system bars and the keyboard.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Publish this screen to AppLock through a WeakReference, so AppLock can reach it without
        // keeping a finished activity alive.
        lock.lockScreen = WeakReference(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Không cho lùi qua cổng khoá — thu app xuống nền thay vì finish().
                moveTaskToBack(true)
            }
        })
        // Only the first component of lock.user() is used, as the name shown under the title.
        val (user) = lock.user()
        // Falls back to "vân tay" when status has no String "label". The value fills the biometric
        // button text.
        val label = (lock.status()["label"] as? String) ?: "vân tay"
        setContent {
            AppTheme((application as App).designTokens) {
                LockScreen(user, label)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tự prompt sinh trắc mỗi khi quay lại foreground. Nếu user đã chuyển sang
        // màn mật khẩu thì ở lại đó, không bật prompt lần nữa.
        if (!showPassword) promptBiometrics()
    }

    override fun onDestroy() {
        // Chỉ gỡ tham chiếu nếu nó vẫn trỏ tới màn này.
        if (lock.lockScreen?.get() === this) lock.lockScreen = null
        super.onDestroy()
    }

    /** Bật prompt sinh trắc. Thành công (lỗi == null) → mở khoá; huỷ/lỗi → chuyển sang mật khẩu, hiện lỗi nếu có. */
    private fun promptBiometrics() {
        // onResume and the biometric button both call this. The flag stops a second prompt from
        // starting while the first has no result yet.
        if (prompting) return
        prompting = true
        lifecycleScope.launch {
            val err = lock.unlockWithBiometrics(this@AppLockActivity)
            // Reset the flag before acting on the result, so a later resume or button press can
            // prompt again, even if this one failed.
            prompting = false
            when {
                err == null -> unlocked()
                else -> {
                    // Any non-null result counts as failure. An empty string switches to password
                    // without a text, and any earlier message stays.
                    showPassword = true // sinh trắc không qua được, hiện mật khẩu để vào
                    if (err.isNotEmpty()) message = err
                }
            }
        }
    }

    private fun sendPassword(password: String) {
        // The keyboard's Go action stays live while a check runs: one check at a time.
        if (busy) return
        // An empty password is rejected here and never sent to lock.
        if (password.isEmpty()) {
            message = "Vui lòng nhập mật khẩu."
            return
        }
        // busy disables the unlock button and shows a spinner. Clearing message hides the previous
        // error while the check runs.
        busy = true
        message = null
        lifecycleScope.launch {
            val err = lock.unlockWithPassword(password)
            // Reset busy before checking the result, so the button is usable again after a wrong
            // password.
            busy = false
            if (err == null) unlocked() else message = err
        }
    }

    private fun unlocked() {
        // overridePendingTransition must come after finish() to apply to this close. Enter
        // animation 0 means none, and the gate only fades out.
        finish()
        // Cổng khoá mờ dần khi đóng.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    @Composable
    private fun LockScreen(user: String, sensorLabel: String) {
        // The typed password lives only in this composition and is not saved across activity
        // recreation. showPassword and message are plain activity fields and reset then too.
        var password by remember { mutableStateOf("") }
        var showDialog by remember { mutableStateOf(false) }
        val pwFocus = remember { FocusRequester() }
        val accent = Color(0xFF2563EB)

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.brand_logo),
                        contentDescription = null,
                        modifier = Modifier.size(84.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("DowaOffice đang khoá", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // An empty user shows a generic prompt instead of a name.
                    Text(user.ifEmpty { "Xác minh để tiếp tục" }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                    Spacer(Modifier.height(20.dp))
                    // The error text sits above both the password form and the biometric button,
                    // so it shows in either mode.
                    message?.let {
                        Text(it, color = Color(0xFFD93A3F), fontSize = 14.sp, textAlign = TextAlign.Center)
                    }
                    if (showPassword) {
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth().focusRequester(pwFocus),
                            label = { Text("Mật khẩu") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { sendPassword(password) }),
                            shape = RoundedCornerShape(12.dp),
                        )
                        Button(
                            onClick = { sendPassword(password) },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) {
                            if (busy) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("Mở khoá", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // The key Unit makes this run once each time the password form enters
                        // composition, focusing the field.
                        LaunchedEffect(Unit) {
                            // requestFocus có thể ném khi node chưa gắn — bỏ qua an toàn.
                            runCatching { pwFocus.requestFocus() }
                        }
                    }
                    // Nút chính có màu đặc; khi nút Mở khoá bằng mật khẩu đã là nút chính
                    // thì nút sinh trắc đổi sang kiểu viền để chỉ còn một nút tô màu.
                    val biometricColors = if (showPassword) {
                        ButtonDefaults.outlinedButtonColors(contentColor = accent)
                    } else {
                        ButtonDefaults.buttonColors(containerColor = accent)
                    }
                    Button(
                        onClick = { promptBiometrics() },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = biometricColors,
                    ) {
                        Text("Mở khoá bằng $sensorLabel", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (!showPassword) {
                        // Only switches the view. Any prompt already running keeps going, and its
                        // result still applies.
                        TextButton(onClick = { showPassword = true }) {
                            Text("Dùng mật khẩu", color = accent, fontSize = 16.sp)
                        }
                    }
                }
                // Chỉ còn đăng xuất — không có cửa "đóng".
                TextButton(
                    onClick = { showDialog = true },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                ) { Text("Đăng xuất", color = Color(0xFFFF6B6B), fontSize = 16.sp) }
            }
        }

        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                title = { Text("Đăng xuất?") },
                text = { Text("Bạn sẽ cần đăng nhập lại để vào DowaOffice.") },
                confirmButton = {
                    TextButton(onClick = {
                        showDialog = false
                        lifecycleScope.launch { lock.signOut() }
                    }) { Text("Đăng xuất") }
                },
                dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Huỷ") } },
            )
        }
    }
}
