package com.valmerix.ops.core.network

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * Runs [block] and turns what it throws into a [Failure]: an HTTP 401 is [Failure.Auth], an I/O
 * error [Failure.Network], and anything else [Failure.Unexpected] with the exception's message
 * (an [AccountException] carries the server's text). Cancellation is rethrown.
 */
suspend fun <T> catching(block: suspend () -> T): Either<Failure, T> =
    try {
        Either.Right(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Either.Left(if (e.code() == 401) Failure.Auth() else Failure.Unexpected(e.message()))
    } catch (e: IOException) {
        Either.Left(Failure.Network())
    } catch (e: Exception) {
        Either.Left(Failure.Unexpected(e.message ?: e.toString()))
    }
