/*
 * Converts between 16-bit linear PCM and 8-bit G.711 codes in both the µ-law and A-law forms.
 * encode compresses each sample with one of the two private compressors. decode looks each byte up
 * in a 256-entry table built once from the matching expander, so the expanders run only while the
 * tables are built.
 */
package com.valmerix.ops.features.voice.media

/**
 * G.711 PCMU (µ-law) and PCMA (A-law) codecs: 8 kHz × 8 bits = 64 kbps per
 * direction.
 */
object G711 {
    /**
     * Added to the clipped magnitude before the exponent search, so even a zero sample has a set
     * bit; ulawToLinear subtracts it back out.
     */
    private const val BIAS = 0x84
    private const val CLIP = 32635

    /** Encode `count` linear PCM samples into 1-byte-per-sample G.711 bytes. */
    fun encode(pcm: ShortArray, count: Int, out: ByteArray, aLaw: Boolean) {
        for (i in 0 until count) {
            out[i] = if (aLaw) linearToAlaw(pcm[i].toInt()) else linearToUlaw(pcm[i].toInt())
        }
    }

    /** Decode G.711 bytes back to linear PCM into `out`. */
    fun decode(data: ByteArray, offset: Int, count: Int, out: ShortArray, aLaw: Boolean) {
        val table = if (aLaw) ALAW_DECODE else ULAW_DECODE
        for (i in 0 until count) {
            // Masking with 0xFF turns the signed byte into an index from 0 to 255; offset lets the
            // caller decode past an RTP header in place.
            out[i] = table[data[offset + i].toInt() and 0xFF]
        }
    }

    /** The byte value of a G.711 sample with zero amplitude (for frame filling). */
    fun silence(aLaw: Boolean): Byte = if (aLaw) 0xD5.toByte() else 0xFF.toByte()

    // Precomputed decode tables, one entry per code byte.
    private val ULAW_DECODE = ShortArray(256) { ulawToLinear(it.toByte()).toShort() }
    private val ALAW_DECODE = ShortArray(256) { alawToLinear(it.toByte()).toShort() }

    // --- G.711 companding ---

    private fun linearToUlaw(input: Int): Byte {
        var pcm = input
        val mask = if (pcm < 0) {
            pcm = -pcm
            0x7F
        } else {
            0xFF
        }
        if (pcm > CLIP) pcm = CLIP
        pcm += BIAS
        var exponent = 7
        var expMask = 0x4000
        // Finds the highest set bit from 0x4000 down to 0x100. For input 0 the biased value 132
        // leaves exponent 0 and mantissa (132 shr 3) and 15 = 0, and the xor with 0xFF gives 0xFF,
        // the same byte silence returns.
        while (exponent > 0 && (pcm and expMask) == 0) {
            exponent--
            expMask = expMask shr 1
        }
        val mantissa = (pcm shr (exponent + 3)) and 0x0F
        return (((exponent shl 4) or mantissa) xor mask).toByte()
    }

    private fun ulawToLinear(code: Byte): Int {
        val u = (code.toInt() xor 0xFF) and 0xFF
        var t = ((u and 0x0F) shl 3) + BIAS
        t = t shl ((u and 0x70) shr 4)
        return if ((u and 0x80) != 0) BIAS - t else t - BIAS
    }

    private fun linearToAlaw(input: Int): Byte {
        var pcm = input
        val mask: Int
        if (pcm >= 0) {
            mask = 0xD5
        } else {
            mask = 0x55
            // A negative input becomes its one's-complement magnitude, so -32768 maps to 32767.
            pcm = -pcm - 1
        }
        if (pcm > 0x7FFF) pcm = 0x7FFF

        var coded: Int
        if (pcm >= 0x100) {
            var seg = 7
            var segMask = 0x4000
            while (seg > 1 && (pcm and segMask) == 0) {
                seg--
                segMask = segMask shr 1
            }
            coded = (seg shl 4) or ((pcm shr (seg + 3)) and 0x0F)
        } else {
            // Magnitudes below 0x100 all fall in segment 0 and keep their top four bits directly;
            // input 0 gives 0 xor 0xD5 = 0xD5, the A-law silence byte.
            coded = pcm shr 4
        }
        return (coded xor mask).toByte()
    }

    private fun alawToLinear(code: Byte): Int {
        val a = (code.toInt() and 0xFF) xor 0x55
        var t = (a and 0x0F) shl 4
        val seg = (a and 0x70) shr 4
        t = when (seg) {
            0 -> t + 8
            1 -> t + 0x108
            else -> (t + 0x108) shl (seg - 1)
        }
        return if ((a and 0x80) != 0) t else -t
    }
}
