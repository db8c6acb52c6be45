package stubs.office

// Stand-in for the office account server (tests and the start command only, not part of the app):
// the sealed-payload cipher it shares with the app (core/security/PayloadCipher) and the mini-app
// icons it draws.

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES/CBC/PKCS5Padding with the key and IV the app gives, Base64 outside. */
object OfficeCipher {
    private const val KEY = "YOUR_AES_KEY_16B"
    private const val IV = "YOUR_AES_IV_16BY"

    fun seal(plain: String): String = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray()))

    fun open(sealed: String): String = String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(sealed)))

    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(KEY.toByteArray(Charsets.US_ASCII), "AES"), IvParameterSpec(IV.toByteArray(Charsets.US_ASCII)))
    }
}

/** A square PNG of one colour taken from the app id, so different apps get different icons. */
object IconPng {
    fun draw(appId: String, size: Int = 48): ByteArray {
        val rgb = appId.hashCode()
        val row = ByteArray(1 + size * 3).also { r ->
            for (x in 0 until size) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() }
        }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(size) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        // IHDR: width, height, 8-bit depth, colour type 2 (RGB), deflate, no filter, no interlace.
        chunk(out, "IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk(out, "IDAT", pixels)
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typed = type.toByteArray(Charsets.US_ASCII) + data
        d.write(typed)
        d.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
}
