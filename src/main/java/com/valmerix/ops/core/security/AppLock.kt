/*
 * Gates the app behind a biometric lock that is on only for the user who turned it on. enable()
 * makes a fresh Keystore key and stores the user id only after a biometric prompt succeeds over a
 * cipher from that key. Process start and return from background call show(), which puts
 * AppLockActivity over the tracked activity. The lock screen then clears through
 * unlockWithBiometrics() or unlockWithPassword(). Sign-out turns the lock off and closes any lock
 * screen that is up.
 */
package com.valmerix.ops.core.security

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import arrow.core.Either
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.voice.presentation.CallActivity
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.json.Json
import java.lang.ref.WeakReference
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Opt-in, per-user app lock behind biometrics. Enabling it is backed by a
 * Keystore key that can only be used after a biometric authentication.
 */
class AppLock(
    private val app: Application,
    private val session: SessionManager,
    private val store: DeviceStore,
    scope: CoroutineScope,
) {
    /**
     * Holds the id of the user who turned the lock on and the phone number used for the password
     * fallback.
     */
    private val prefs = app.getSharedPreferences("applock", Context.MODE_PRIVATE)

    // The activity most recently started or resumed; show() locks over it.
    // The call screen stays exempt.
    private var current: WeakReference<android.app.Activity>? = null
    val activity: android.app.Activity? get() = current?.get()

    // The lock screen's own activity, so auto code paths (sign-out, lifecycle)
    // can dismiss it and avoid stacking several locks over each other.
    var lockScreen: WeakReference<AppLockActivity>? = null

    /**
     * Starts true so the first process start shows the lock. onStop sets it to isOn, and the next
     * onStart consumes it.
     */
    private var needsLock = true

    /**
     * Uses the signed-in user's id first, then the id in DeviceStore. This keeps the lock
     * identifiable even when the session is not in the SignedIn state.
     */
    private val userId: String?
        get() = (session.state.value as? SessionManager.State.SignedIn)?.user?.id
            ?: store.userId?.toString()

    /**
     * The lock counts as on only when the stored id equals the current user's id. If a different
     * user is current, it reads as off even though the old id is still stored.
     */
    val isOn: Boolean get() = userId != null && prefs.getString(KEY_USER, null) == userId

    /**
     * Shown inside the prompt texts and returned by status().
     */
    private val label: String
        get() = if (app.packageManager
                .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        ) "vân tay" else "sinh trắc học"

    /**
     * "available" reports only whether strong biometrics can authenticate. "kind" is always
     * "fingerprint", while "label" depends on the device.
     */
    fun status(): Map<String, Any?> = mapOf(
        "available" to (BiometricManager.from(app)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS),
        "kind" to "fingerprint",
        "label" to label,
        "enabled" to isOn,
    )

    /** Turn the lock on for this user. Requires a fresh biometric challenge. */
    suspend fun enable(activity: FragmentActivity) {
        // These checks run before newKey(), so a signed-out user or a device without strong
        // biometrics leaves any existing key untouched.
        val uid = userId ?: throw DwsBridgeException("ERR_NOT_LOGGED_IN", "Chưa đăng nhập.")
        if (BiometricManager.from(app).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            ) != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            throw DwsBridgeException(
                "ERR_UNAVAILABLE",
                "Điện thoại chưa cài đặt vân tay. Vui lòng cài đặt trong Cài đặt của máy.",
            )
        }
        // Makes a new key, which replaces any earlier one, then builds the cipher the prompt is
        // bound to. A null cipher means no key was found under KEY_ALIAS.
        newKey()
        val cipher = cipher()
            ?: throw DwsBridgeException("ERR_UNAVAILABLE", "Không dùng được vân tay trên máy này.")
        val ok = prompt(activity, cipher, "Bật mở khoá bằng $label", "Xác nhận để bật mở khoá DowaOffice", "Hủy")
        if (!ok) throw DwsBridgeException("ERR_CANCELLED", "Chưa xác nhận được.")
        // The user id is written only after the prompt succeeds. A cancel or error leaves isOn
        // unchanged, though the new key remains in the Keystore.
        prefs.edit().putString(KEY_USER, uid).apply()
        // Remember the phone so the lock screen can fall back to signing in
        // again with the password.
        if (prefs.getString(KEY_PHONE, null) == null) {
            // Only fills in the phone if nothing is stored yet. A phone saved by onSignedInWith is
            // never overwritten here.
            val phone = profilePhone()
            if (phone != null) prefs.edit().putString(KEY_PHONE, phone).apply()
        }
    }

    /** Turn the lock off and delete the key. */
    fun disable() {
        // Removing the user id turns isOn false at once. Deleting the key is best effort, and any
        // failure is ignored.
        prefs.edit().remove(KEY_USER).apply()
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }

    /** Show the lock now if it's on — called at cold start and on return. */
    fun show() {
        // Returns early in four cases: the lock is off, a lock screen is already up, there is no
        // activity on screen, or the activity on screen is the call screen.
        if (!isOn) return
        // Don't stack another lock over one already showing, and don't lock
        // over a live call. With no activity on screen, start the lock in a
        // new task.
        if (lockScreen?.get() != null) return
        // With no tracked activity, the app context can only start an activity in a new task,
        // hence FLAG_ACTIVITY_NEW_TASK.
        val act = activity ?: run {
            app.startActivity(
                Intent(app, AppLockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        if (act is CallActivity) return
        act.startActivity(Intent(act, AppLockActivity::class.java))
        // Zero transitions: the lock covers instantly instead of sliding up.
        @Suppress("DEPRECATION") act.overridePendingTransition(0, 0)
    }

    init {
        // Remember which phone signed in, so the lock screen can offer the
        // password fallback even if the cached profile is unavailable.
        session.onSignedInWith = { phone -> prefs.edit().putString(KEY_PHONE, phone).apply() }

        // On sign-out, turn the lock off and dismiss the lock screen if it's up.
        scope.launch {
            // Each SignedOut emission disables the lock and finishes any lock screen, even if the
            // lock was already off.
            session.state.collect { s ->
                if (s is SessionManager.State.SignedOut) {
                    disable()
                    lockScreen?.get()?.finish()
                }
            }
        }

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: android.app.Activity) {
                // Started and resumed both update current, so show() targets whichever activity
                // reached the front most recently.
                current = WeakReference(a)
                // While the lock screen is up, any other activity that starts
                // pulls it back to the front. FLAG_ACTIVITY_REORDER_TO_FRONT
                // reuses the existing lock instead of stacking a duplicate.
                if (a !is AppLockActivity && lockScreen?.get() != null) {
                    a.startActivity(
                        Intent(a, AppLockActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    )
                    @Suppress("DEPRECATION") a.overridePendingTransition(0, 0)
                }
            }
            override fun onActivityResumed(a: android.app.Activity) { current = WeakReference(a) }
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivityStopped(a: android.app.Activity) {}
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The lock shows once per return to the foreground. Setting needsLock false first
                // means later onStart calls skip show() until another onStop sets it again.
                if (needsLock) { needsLock = false; show() }
            }
            // The flag is set only if the lock is on at the moment the whole process leaves the
            // foreground.
            override fun onStop(owner: LifecycleOwner) { needsLock = isOn }
        })
    }

    // --- unlock --------------------------------------------------------

    /** Biometric challenge for the lock screen. null = unlocked; else a message. */
    suspend fun unlockWithBiometrics(activity: FragmentActivity): String? {
        // Each failure path returns a message for the lock screen. The two messages both point the
        // user to the password.
        if (BiometricManager.from(app).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) return "Vân tay không dùng được. Vui lòng nhập mật khẩu."
        // If the fingerprint enrollment changed, the key is invalidated.
        val cipher = try { cipher() } catch (e: KeyPermanentlyInvalidatedException) {
            return "Vân tay trên máy đã thay đổi. Vui lòng nhập mật khẩu."
        } ?: return "Vân tay không dùng được. Vui lòng nhập mật khẩu."
        val ok = prompt(activity, cipher, "Mở khoá DowaOffice", "Dùng $label để tiếp tục", "Dùng mật khẩu")
        // null means unlocked. A failed or dismissed prompt returns an empty, non-null string, so
        // the caller stays locked.
        return if (ok) null else ""
    }

    /** Password fallback — re-authenticate then unlock. */
    suspend fun unlockWithPassword(password: String): String? {
        // With no stored or cached phone, this signs the user out and returns null. The sign-out
        // collector in init then disables the lock and closes the lock screen.
        val p = phone ?: run { session.signOut(); return null }
        // A successful sign-in unlocks. On failure, the message carried in the Left value is
        // returned for display.
        return when (val r = session.signIn(p, password)) {
            is Either.Right -> null
            is Either.Left -> r.value.message
        }
    }

    /** Signs out through SessionManager.signOut. */
    suspend fun signOut() {
        session.signOut()
    }

    /**
     * Prefers the phone saved in preferences, and falls back to the cached profile.
     */
    val phone: String? get() = prefs.getString(KEY_PHONE, null) ?: profilePhone()

    /** Display name + avatar for the lock screen, from the cached profile. */
    fun user(): Pair<String, String?> {
        // A missing or unparseable profile gives an empty name and a null avatar. PFullName wins
        // over UName, and a blank avatar becomes null.
        val f = store.cachedProfile
            ?.let { runCatching { Json.parseObject(it) }.getOrNull() }
        val name = f?.get("PFullName") as? String ?: f?.get("UName") as? String ?: ""
        val avatar = f?.get("avatar") as? String
        return name to avatar?.takeIf { it.isNotBlank() }
    }

    /**
     * Takes the first non-blank of pTel and UName, trimmed. For example, a blank pTel and a UName
     * of " 0901 " return "0901".
     */
    private fun profilePhone(): String? {
        val f = store.cachedProfile
            ?.let { runCatching { Json.parseObject(it) }.getOrNull() } ?: return null
        return listOfNotNull(f["pTel"] as? String, f["UName"] as? String)
            .firstOrNull { it.isNotBlank() }?.trim()
    }

    // --- keystore + biometric plumbing ---------------------------------

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun newKey() {
        // Deleting the alias first means every enable starts from a key made under the current
        // biometric enrollment.
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                // The key is usable only after the user authenticates.
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build(),
        )
        gen.generateKey()
    }

    private fun cipher(): Cipher? {
        // getKey returns null when no entry exists under the alias, for example after disable().
        val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey ?: return null
        return Cipher.getInstance("${KeyProperties.KEY_ALGORITHM_AES}/" +
            "${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}")
            .apply { init(Cipher.ENCRYPT_MODE, key) }
    }

    /**
     * Suspends until the prompt ends. Success resumes true. Any error, including the negative
     * button or a cancel, resumes false. The isActive check prevents a second resume.
     */
    private suspend fun prompt(
        activity: FragmentActivity, cipher: Cipher, title: String, subtitle: String, negative: String,
    ): Boolean = suspendCancellableCoroutine { cont ->
        val biometric = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (cont.isActive) cont.resume(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (cont.isActive) cont.resume(false)
                }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle(subtitle)
            .setNegativeButtonText(negative)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // Passing the cipher as a CryptoObject binds this authentication to the Keystore key,
        // which requires user authentication.
        biometric.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        // If the waiting coroutine is cancelled, the on-screen prompt is dismissed as well.
        cont.invokeOnCancellation { biometric.cancelAuthentication() }
    }

    /**
     * KEY_ALIAS names the Keystore entry, while KEY_USER and KEY_PHONE are keys in the applock
     * preferences.
     */
    private companion object {
        const val KEY_ALIAS = "dowaoffice.applock"
        const val KEY_USER = "user"
        const val KEY_PHONE = "phone"
    }
}
