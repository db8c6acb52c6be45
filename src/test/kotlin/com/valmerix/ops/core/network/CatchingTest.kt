/*
 * Checks how catching sorts a thrown exception into the failure it reports on the Left, and that a
 * normal result comes back on the Right. Each case runs the suspend block under runBlocking.
 */
package com.valmerix.ops.core.network

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.auth.data.AccountException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class CatchingTest {
    /**
     * Builds an HttpException from an error Response with the given status and an empty body, so
     * only the status tells the cases apart.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
    /**
     * The cast to Either.Left throws a ClassCastException if catching ever answers Right for a
     * throwing block.
     */
    private fun failure(e: Exception) = (runBlocking { catching<Unit> { throw e } } as Either.Left).value

    @Test
    fun failuresAreSortedByCause() {
        // 401 and 500 are both HttpException yet land in different failures, so the status picks
        // the case, not just the exception type.
        assertTrue(failure(http(401)) is Failure.Auth)
        assertTrue(failure(http(500)) is Failure.Unexpected)
        assertTrue(failure(IOException("reset")) is Failure.Network)
        assertEquals(Failure.Unexpected("Sai mật khẩu"), failure(AccountException("Sai mật khẩu")))
        assertEquals(Either.Right(7), runBlocking { catching { 7 } })
    }
}
