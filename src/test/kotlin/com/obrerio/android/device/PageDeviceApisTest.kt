/*
 * Runs a RunningPage against a DwsBackendStub on a free port and plays every OS screen that
 * device.scan and files.* open. Each OS screen is reached through a DwsResultActivity hop. The
 * test finds the intent that started the hop, builds the hop, answers its next for-result request,
 * and then reads the page's reply with page.result or page.reply. Consent dialogs are answered
 * with tap("Allow"). The stub is stopped after each test and RunningPage.forgetDws is called.
 */
package com.obrerio.android.device

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obrerio.android.presentation.RunningPage
import com.obrerio.android.presentation.RunningPage.Companion.tap
import com.obrerio.android.presentation.RunningPage.Companion.until
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.findText
import com.obrerio.android.presentation.result.DwsResultActivity
import com.obrerio.android.presentation.scan.DwsScannerActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.dws.DwsBackendStub

/** `device.scan` and `files.*` as a page calls them, with the OS screens played by the test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageDeviceApisTest {
    /**
     * ServerSocket(0) picks a free port and is closed at once, and its number goes to the stub,
     * which is started as soon as the test is constructed.
     */
    private val backend = DwsBackendStub(port = java.net.ServerSocket(0).use { it.localPort }).start()

    @After
    fun stop() {
        backend.stop()
        RunningPage.forgetDws()
    }

    /**
     * Writes the bitmap as PNG at quality 100 into the file and returns the same file.
     */
    private fun png(file: File, bitmap: Bitmap) = file.apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** The next result hop, past the screens that earlier hops started. */
    private fun hop(): DwsResultActivity {
        var next: Intent? = null
        // Polls until the app's next started activity targets DwsResultActivity. Other started
        // intents are taken off the queue and skipped along the way.
        until { next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DwsResultActivity::class.java.name }; next != null }
        // The hop is set up with that intent, and it then starts its own for-result request, which
        // the caller answers.
        return Robolectric.buildActivity(DwsResultActivity::class.java, next).setup().get()
    }

    @Test
    fun scanDecodesACodeFromAPhoto() {
        // CAMERA is granted up front, so the only prompt is the mini-app's consent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val page = RunningPage(backend)
        val scan = page.invoke("device.scan")
        // The manifest's reason comes with the mini-app's own consent.
        assertTrue(tap("Allow").contains("Scan document codes"))

        // The first hop launches the scanner, and the test builds the scanner activity from that
        // request's intent.
        val first = hop()
        val request = shadowOf(first).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(DwsScannerActivity::class.java, request.intent).setup().get()
        // The !! fails the test when the title is absent. Clicking "From photo" leads to a second
        // hop that picks the image.
        findText(scanner.window.decorView, "Scan a code")!!
        findText(scanner.window.decorView, "From photo")!!.performClick()

        // Encodes the link as a 200×200 QR matrix and paints it pixel by pixel, so the scanner
        // decodes a real image.
        val matrix = QRCodeWriter().encode("dowaoffice://open?appId=dws.office.login", BarcodeFormat.QR_CODE, 200, 200)
        val code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) code.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        val photo = png(File(app.cacheDir, "code.png"), code)
        // The picker hop is answered with the file Uri of the PNG.
        val picker = hop()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Once the scanner has decoded the image and is finishing, its result code and intent are
        // handed to the first hop, as the OS would do.
        until { scanner.isFinishing }
        shadowOf(first).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        // The page receives the decoded text under "result" and the format as "scanType" "qrCode".
        assertEquals(mapOf("result" to "dowaoffice://open?appId=dws.office.login", "scanType" to "qrCode"), page.result(scan))
    }

    @Test
    fun cameraShotIsSavedToTheAlbumOpenedAndShared() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Album is registered under the MediaStore authority, so the album save lands in its row.
        val album = Robolectric.setupContentProvider(Album::class.java, MediaStore.AUTHORITY)
        val saved = java.io.ByteArrayOutputStream()
        // Bytes written to the ".../1" Uri, which Album.insert returns, are captured in saved.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        val page = RunningPage(backend)
        val pick = page.invoke("files.pick", """{"sources":["camera"],"count":1}""")
        tap("Allow")
        val camera = hop()
        val shot = shadowOf(camera).nextStartedActivityForResult
        // The camera request names its output Uri in EXTRA_OUTPUT.
        val output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera app writes the shot where the provider's URI points.
        File(app.cacheDir, "dws-camera/${output.lastPathSegment}").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The camera reports success with no data, so the shot is only the file at the output Uri.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null)
        val reply = page.reply(pick)
        assertEquals(reply.toString(), true, reply["ok"])
        val picked = ((reply["d"] as Map<*, *>)["files"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(40, 30), listOf((picked["width"] as Number).toInt(), (picked["height"] as Number).toInt()))
        val path = picked["path"] as String
        assertTrue(path, path.startsWith("dwsfile://tmp/"))

        // The album is a capability of its own, asked for once.
        val save = page.invoke("files.saveToAlbum", """{"filePath":"$path"}""")
        tap("Allow")
        // saveToAlbum resolves to null. The row ends with the album's relative path, IS_PENDING 0
        // from the later update, and a non-empty image stream.
        assertEquals(null, page.result(save))
        assertEquals("Pictures/DowaOffice", album.row[MediaStore.Images.Media.RELATIVE_PATH])
        assertEquals(0, album.row[MediaStore.Images.Media.IS_PENDING])
        assertTrue(saved.size() > 0)

        // Viewers and the share sheet get a content URI of the app's file provider.
        page.result(page.invoke("files.openDocument", """{"filePath":"$path","fileName":"scan"}"""))
        // openDocument starts ACTION_VIEW with the file's MIME type and a content URI under the
        // fileprovider authority.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        assertTrue(view.data.toString().startsWith("content://com.valmerix.ops.dws.fileprovider/"))
        // share wraps ACTION_SEND in a chooser, and the stream's name is the given fileName plus
        // the file's ".jpg" extension.
        page.result(page.invoke("files.share", """{"filePath":"$path","fileName":"scan","title":"Send"}"""))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("scan.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // Sharing a tmp path with no file behind it is refused with ERR_INVALID_PARAMS.
        assertEquals("ERR_INVALID_PARAMS", page.result(page.invoke("files.share", """{"filePath":"dwsfile://tmp/none.jpg"}""")))
    }

    /** MediaStore's images, as far as saving to the album goes: one row. */
    class Album : ContentProvider() {
        /**
         * Collects the values of every insert and update, so the test reads the final state.
         */
        val row = ContentValues()
        override fun onCreate() = true
        /**
         * Returns the given Uri with "1" appended, the same Uri the test registered an output
         * stream for.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.buildUpon().appendPath("1").build().also { row.putAll(values) }
        /**
         * Reports one updated row and merges into the same row, so later values such as IS_PENDING
         * override earlier ones.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1.also { row.putAll(values) }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        /**
         * Queries return no cursor.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }
}
