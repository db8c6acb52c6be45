/*
 * Runs an ActivityResultContract from any Context and suspends the caller until the result
 * arrives. run stores a Request under a fresh id in the shared pending map, then starts this
 * activity with that id. onCreate looks the request up, registers the contract and launches it on
 * first creation. The callback removes the entry, keeps read access to returned content Uris,
 * completes the deferred and closes. If the activity finishes any other way, onDestroy completes
 * the caller with null.
 */
package com.obrerio.android.presentation.result

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

internal class DwsResultActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "dws.result.id"
        /**
         * Starts at 1, so the -1 default read in onCreate never matches an issued id.
         */
        private val ids = AtomicInteger(1)
        /**
         * Shared across activity instances, so a recreated instance finds the same request by id.
         */
        private val pending = ConcurrentHashMap<Int, Request<*, *>>()

        suspend fun <I, O> run(
            origin: Context,
            contract: ActivityResultContract<I, O>,
            input: I,
        ): O? {
            val request = Request(ids.getAndIncrement(), contract, input)
            pending[request.id] = request
            val intent = Intent(origin, DwsResultActivity::class.java)
                .putExtra(EXTRA_ID, request.id)
            if (origin !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            origin.startActivity(intent)
            // Resumes with null on cancellation. If the launch fails, the
            // ActivityNotFoundException is rethrown here.
            return request.result.await()
        }

        /**
         * Accepts a single Uri or a list of them. Failures are ignored, for example when the
         * provider gave no persistable grant.
         */
        private fun keepReadable(activity: Activity, output: Any?) {
            val uris = when (output) {
                is Uri -> listOf(output)
                is List<*> -> output.filterIsInstance<Uri>()
                else -> return
            }
            uris.forEach { uri ->
                if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    runCatching {
                        activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
            }
        }

        /** best-effort 释放 content Uri 的长期读权限。 */
        fun releaseReadable(context: Context, uri: Uri) {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
            runCatching {
                context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    private var request: Request<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(EXTRA_ID, -1)
        val entry = pending[id]
        if (entry == null) {
            close()
            return
        }
        request = entry
        // Registers on every creation, recreation included, so a result delivered after a
        // configuration change reaches the new instance.
        val launch = entry.register(this)
        // Launches only on first creation; after recreation the earlier launch is still pending,
        // and launching again would start the request a second time.
        if (savedInstanceState == null) {
            try {
                launch()
            } catch (error: ActivityNotFoundException) {
                entry.fail(error)
                close()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration-change destroy is not finishing, so the entry stays in pending for the
        // next instance. After a normal result, cancel has no effect because the deferred
        // completes only once.
        if (isFinishing) {
            request?.let {
                pending.remove(it.id)
                it.cancel()
            }
        }
    }

    internal fun close() {
        finish()
        // Zero animations let this intermediate screen close without a visible transition.
        overridePendingTransition(0, 0)
    }

    private class Request<I, O>(
        val id: Int,
        val contract: ActivityResultContract<I, O>,
        val input: I,
    ) {
        val result = CompletableDeferred<O?>()

        fun register(activity: DwsResultActivity): () -> Unit {
            val launcher = activity.registerForActivityResult(contract) { output ->
                pending.remove(id)
                keepReadable(activity, output)
                result.complete(output)
                activity.close()
            }
            // Returns the launch as a function, so onCreate decides whether to call it.
            return { launcher.launch(input) }
        }

        fun fail(error: Throwable) {
            pending.remove(id)
            // The await in run rethrows this error to the caller.
            result.completeExceptionally(error)
        }

        fun cancel() {
            result.complete(null)
        }
    }
}
