/*
 * Runs the session features end to end under Robolectric against one account server shared by the
 * class. Each test calls the installed bridge APIs as the login or home mini-app would. It then
 * checks the SessionManager state, the token and device data the app stored, and what the server
 * recorded. Each test's App builds its own Koin graph, which tearDown stops. restarted() puts a
 * second SessionManager over the same repository to see what the next app start does, and the demo
 * test swaps in DemoAuthRepository.
 */
package com.valmerix.ops.features.auth

import arrow.core.Either
import com.valmerix.ops.App
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.auth.application.SessionManager.State
import com.valmerix.ops.features.auth.data.DemoAuthRepository
import com.valmerix.ops.features.auth.domain.SignInStep
import com.valmerix.ops.features.auth.domain.User
import com.valmerix.ops.features.office.application.DeviceCheck
import com.valmerix.ops.features.onMain
import com.valmerix.ops.features.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.office.OfficeAccountStub

/** The login mini-app's session jobs, through SessionManager → AuthRepositoryImpl → AccountGateway → the office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class SessionFlowTest {
    companion object {
        private lateinit var office: OfficeAccountStub

        @BeforeClass @JvmStatic fun up() { office = OfficeAccountStub().start() }

        @AfterClass @JvmStatic fun down() { office.stop() }

        /**
         * Two test phones: AN signs straight in with office123, and BINH must pass the OTP step
         * with office456.
         */
        const val AN = "0901234567"
        const val BINH = "0912345678"
    }

    /** Each test's App starts its own graph. */
    @After fun tearDown() { stopKoin() }

    /**
     * This is a getter, so each test reads the graph its own App started.
     */
    private val koin get() = GlobalContext.get()
    private val session get() = koin.get<SessionManager>()
    /**
     * Throws a ClassCastException unless the session is signed in.
     */
    private fun user() = (session.state.value as State.SignedIn).user

    private fun signIn(phone: String = AN, password: String = "office123") =
        Bridge.call("dowaoffice.signIn", mapOf("phone" to phone, "password" to password), "dws.office.login")

    /** A second manager over the same repository, as at the next start of the app. */
    private fun restarted() = SessionManager(koin.get(), CoroutineScope(Dispatchers.Main.immediate))

    @Test
    fun signInStraightIn() {
        // The phone is padded with spaces and still signs in, so it is trimmed before use.
        assertEquals(mapOf("step" to "signedIn"), signIn(" $AN "))
        assertEquals(User("101", "Nguyen Van An", null, "Administration", "Clerk"), user())
        assertNotNull(koin.get<TokenStore>().read())
        assertEquals(mapOf("state" to "signedIn"), Bridge.call("dowaoffice.session", appId = "dws.office.login"))
    }

    @Test
    fun signInErrors() {
        // A missing phone is refused as invalid params before any request, and a wrong password
        // comes back as an HTTP error. Neither one leaves the signed-out state.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.signIn", mapOf("password" to "x")))
        assertEquals("ERR_HTTP", Bridge.errorCode("dowaoffice.signIn", mapOf("phone" to AN, "password" to "wrong")))
        assertEquals(State.SignedOut, session.state.value)
    }

    @Test
    fun signInThroughTheOtpStep() {
        assertEquals(mapOf("step" to "otp", "phone" to BINH), signIn(BINH, "office456"))
        assertEquals(State.AwaitingOtp(BINH), session.state.value)
        // A wrong code is refused with ERR_HTTP.
        assertEquals("ERR_HTTP", Bridge.errorCode("dowaoffice.verifyOtp", mapOf("otp" to "000000")))
        // A resend replays the sign-in, and only the newest code opens the session.
        assertEquals(mapOf("step" to "otp", "phone" to BINH), Bridge.call("dowaoffice.resendOtp"))
        // lastOtp reads the code the server issued for the resend, which is the newest one.
        assertEquals(mapOf("step" to "signedIn"), Bridge.call("dowaoffice.verifyOtp", mapOf("otp" to office.lastOtp(BINH))))
        assertEquals("102", user().id)
        // Once signed in, no phone is left pending.
        assertNull(koin.get<DeviceStore>().pendingPhone)
    }

    @Test
    fun cancelOtpReturnsToTheForm() {
        signIn(BINH, "office456")
        Bridge.call("dowaoffice.cancelOtp")
        assertEquals(State.SignedOut, session.state.value)
        assertNull(koin.get<DeviceStore>().pendingPhone)
        // After a cancel there is no pending sign-in left to resend.
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.resendOtp"))
    }

    @Test
    fun signOutEndsTheSessionHereAndOnTheServer() {
        signIn()
        val token = koin.get<TokenStore>().read()!!
        // signOut answers null because the bridge turns a Unit result into null.
        assertNull(Bridge.call("dowaoffice.signOut"))
        assertEquals(mapOf("state" to "signedOut", "reason" to null), Bridge.call("dowaoffice.session"))
        assertNull(koin.get<TokenStore>().read())
        assertNull(koin.get<DeviceStore>().cachedProfile)
        // Writing the old token back shows the server no longer honours it: the request still
        // fails as not logged in.
        koin.get<TokenStore>().write(token)
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.request", mapOf("method" to "GET", "path" to "mail/list")))
    }

    @Test
    fun forgottenPasswordForAKnownPhoneOnly() {
        assertNull(Bridge.call("dowaoffice.forgotPassword", mapOf("phone" to AN)))
        assertTrue(AN in office.resets)
        // A phone the server doesn't know gets an HTTP error.
        assertEquals("ERR_HTTP", Bridge.errorCode("dowaoffice.forgotPassword", mapOf("phone" to "0999999999")))
    }

    @Test
    fun restoreSignsOutAnEndedSessionButKeepsOneItCannotCheck() {
        signIn()
        // The server is out of reach: the saved user stays.
        office.stop()
        // With the server stopped, the restarted manager keeps the saved user and still has it a
        // second later.
        try {
            val offline = restarted()
            assertEquals("101", (offline.state.value as State.SignedIn).user.id)
            // The one-second wait gives any restore check time to run and fail before the state is
            // read again.
            val end = System.currentTimeMillis() + 1_000
            until { System.currentTimeMillis() > end }
            assertTrue(offline.state.value is State.SignedIn)
        } finally {
            // The port frees a moment after the stop.
            until { runCatching { office.start() }.isSuccess }
        }
        // The server has ended the session: signed out as expired, token gone.
        office.endSessions(101)
        // With the server answering again and user 101's sessions ended, the next start signs out,
        // records EXPIRED as the reason and drops the token.
        val ended = restarted()
        until { ended.state.value == State.SignedOut }
        assertEquals(SessionManager.EXPIRED, ended.signedOutReason)
        assertNull(koin.get<TokenStore>().read())
    }

    @Test
    fun deviceCheckSignsOutARejectedDevice() {
        signIn()
        val store = koin.get<DeviceStore>()
        // The device id stored at sign-in. Once the server forgets it, a run of DeviceCheck signs
        // the user out and clears the id.
        val tbID = store.deviceId!!
        office.forgetDevice(tbID)
        koin.get<DeviceCheck>().run()
        until { session.state.value == State.SignedOut }
        assertNull(store.deviceId)
    }

    @Test
    fun demoModeSignsAnyPhoneInWithoutTheServer() {
        // A manager over DemoAuthRepository, which signs in a phone given with an empty password.
        val demo = SessionManager(DemoAuthRepository(koin.get()), CoroutineScope(Dispatchers.Main.immediate))
        until { demo.state.value == State.SignedOut }
        // The padded phone comes back trimmed, as both the id and the name of the user.
        val step = onMain { demo.signIn(" 0123 ", "") }
        assertEquals(Either.Right(SignInStep.SignedIn(User("0123", "0123"))), step)
        // A second manager over a new demo repository starts signed in, so the demo session
        // outlives the manager that made it.
        val again = SessionManager(DemoAuthRepository(koin.get()), CoroutineScope(Dispatchers.Main.immediate))
        until { again.state.value is State.SignedIn }
    }
}
