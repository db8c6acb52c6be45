package com.valmerix.ops.features.auth.domain

import arrow.core.Either
import com.valmerix.ops.core.error.Failure

/**
 * Sign-in is stateful: verifyOtp takes no phone, so the pending OTP session from signIn is kept
 * here until verifyOtp uses it or cancelOtp clears it.
 */
interface AuthRepository {
    /**
     * Đăng nhập bằng SĐT + mật khẩu. Trả về [SignInStep.SignedIn] nếu xong,
     * hoặc [SignInStep.OtpRequired] nếu cần xác thực OTP.
     */
    suspend fun signIn(phone: String, password: String): Either<Failure, SignInStep>

    /** Xác thực OTP sau bước [signIn] trả [SignInStep.OtpRequired]. */
    suspend fun verifyOtp(otp: String): Either<Failure, User>

    /** Hủy phiên OTP đang chờ. */
    fun cancelOtp()

    /** SĐT gửi OTP đang chờ. null nếu không có. */
    fun pendingOtpPhone(): String?

    suspend fun forgotPassword(phone: String): Either<Failure, Unit>
    suspend fun signOut()

    /** Bỏ session cục bộ. */
    fun forget()

    /** Khôi phục session đã lưu. Left → chưa đăng nhập. */
    suspend fun restore(): Either<Failure, User?>

    /** Nhận token và trả User tương ứng. */
    fun adopt(token: String): User?

    /** Lưu JSON hồ sơ user. */
    fun saveProfile(profileJson: String)

    /** Hồ sơ user đã lưu; mặc định không có. */
    fun savedUser(): User? = null
}
