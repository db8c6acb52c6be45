/*
 * Sign-in result: a signed-in user, or an OTP pending for a phone.
 */
package com.valmerix.ops.features.auth.domain

sealed interface SignInStep {
    data class SignedIn(val user: User) : SignInStep
    data class OtpRequired(val phone: String) : SignInStep
}
