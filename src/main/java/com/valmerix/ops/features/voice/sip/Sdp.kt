/*
 * Parses an SDP body down to the first audio stream's RTP address, port, payload numbers, DTMF
 * payload and direction, and builds the offer and answer bodies sent back. parse reads the lines
 * once and tracks whether it is still at session level (before any m= line) or inside the first
 * audio section, and it reads connection and rtpmap lines only from those two scopes. answer takes
 * the remote's first PCMU/PCMA payload, mirrors its direction and reuses its DTMF number. offer
 * lists both codecs plus payload 101. Both go through build, which writes CRLF-ended lines with
 * the same IPv4 address in the o= and c= lines.
 */
package com.valmerix.ops.features.voice.sip

/**
 * 只够用的 SDP（音频 + RFC2833 DTMF），解析和生成都在这一处。
 */
data class Sdp(
    /** RTP 对端地址 */
    val address: String,
    val port: Int,
    /** m=audio 行里列出的负载类型编号 */
    val payloads: List<Int>,
    val dtmf: Int?,
    val direction: String = "sendrecv",
) {
    /** 我们认的第一个语音编节是 PCMU / PCMA，回应就用它 */
    val codec: Int?
        get() = payloads.firstOrNull { it == PCMU || it == PCMA }

    companion object {
        const val PCMU = 0
        const val PCMA = 8

        const val DTMF_DEFAULT = 101

        fun parse(text: String?): Sdp? {
            if (text.isNullOrBlank()) return null
            var address: String? = null
            var port = 0
            var payloads = emptyList<Int>()
            var dtmf: Int? = null
            var direction = "sendrecv"
            var sessionAddress: String? = null
            var inAudio = false
            var sawMedia = false

            for (rawLine in text.lines()) {
                val line = rawLine.trim()
                when {
                    line.startsWith("m=") -> {
                        val parts = line.substring(2).split(' ').filter { it.isNotEmpty() }
                        val media = parts.firstOrNull()
                        // The port == 0 test means that once an audio line has set a port, any
                        // later audio m= line is skipped; a first audio stream refused with port 0
                        // still leaves the next audio line eligible.
                        inAudio = media == "audio" && port == 0
                        if (inAudio) {
                            // "49170/2" gives 49170, and an unreadable port gives 0, which later
                            // makes parse return null.
                            port = parts.getOrNull(1)?.substringBefore('/')?.toIntOrNull() ?: 0
                            // 跳过媒体类型、端口和协议，剩下的都是编号
                            payloads = parts.drop(3).mapNotNull { it.toIntOrNull() }
                        }
                        // This is set for every m= line, so c= and rtpmap lines in a later
                        // non-audio section fall through and are ignored.
                        sawMedia = true
                    }

                    line.startsWith("c=") -> {
                        val parts = line.substring(2).split(' ')
                        val host = parts.getOrNull(2)?.substringBefore('/')
                        when {
                            !sawMedia -> sessionAddress = host
                            inAudio -> address = host
                            else -> {}
                        }
                    }

                    line.startsWith("a=rtpmap:") && (inAudio || !sawMedia) -> {
                        // "a=rtpmap:101 telephone-event/8000" gives 101; only the 8000 Hz
                        // telephone-event is kept, and a later match replaces an earlier one.
                        val number = line.substringAfter(':').substringBefore(' ').toIntOrNull()
                        if (number != null && line.contains("telephone-event/8000", ignoreCase = true)) {
                            dtmf = number
                        }
                    }

                    // Direction is read only inside the audio section, so a session-level
                    // direction attribute leaves the default sendrecv.
                    inAudio && line in setOf("a=sendonly", "a=recvonly", "a=inactive", "a=sendrecv") ->
                        direction = line.substring(2)
                }
            }
            // The audio section's address is preferred over the session one, and with neither
            // there is no usable SDP.
            val rtpAddress = address ?: sessionAddress ?: return null
            if (port == 0) return null
            return Sdp(rtpAddress, port, payloads, dtmf, direction)
        }

        /** 发起方的提议，语音优先 PCMU */
        fun offer(address: String, port: Int, session: Long): String =
            build(address, port, session, listOf(PCMU, PCMA), DTMF_DEFAULT)

        /** 接听里只回应一种语音编节 */
        fun answer(remote: Sdp, address: String, port: Int, session: Long): String? {
            // A null result here means the remote offered neither PCMU nor PCMA.
            val payload = remote.codec ?: return null
            // 回应的方向与提议相对（RFC 3264 §6.1）
            val direction = when (remote.direction) {
                "sendonly" -> "recvonly"
                "recvonly" -> "sendonly"
                else -> remote.direction
            }
            // DTMF is answered with the remote's own payload number, or left out if the remote
            // offered none.
            return build(address, port, session, listOf(payload), remote.dtmf, direction)
        }

        private fun build(
            address: String,
            port: Int,
            session: Long,
            codecs: List<Int>,
            dtmf: Int?,
            direction: String = "sendrecv",
        ): String {
            // With codecs [0, 8] and dtmf 101, this gives "0 8 101".
            val payloadLine = (codecs + listOfNotNull(dtmf)).joinToString(" ")
            val sb = StringBuilder("v=0\r\n")
                .append("o=- ").append(session).append(" ").append(session)
                .append(" IN IP4 ").append(address)
                .append("\r\n").append("s=Talkline\r\n")
                .append("c=IN IP4 ").append(address).append("\r\n")
                .append("t=0 0\r\n")
                .append("m=audio ").append(port).append(" RTP/AVP ")
                .append(payloadLine).append("\r\n")
            for (payload in codecs) {
                // Every codec other than PCMU is labelled PCMA, so this only holds for the 0 and 8
                // that offer and answer pass in.
                sb.append("a=rtpmap:").append(payload).append(" ")
                    .append(if (payload == PCMU) "PCMU" else "PCMA").append("/8000\r\n")
            }
            if (dtmf != null) {
                sb.append("a=rtpmap:").append(dtmf).append(" telephone-event/8000\r\n")
                    .append("a=fmtp:").append(dtmf).append(" 0-16\r\n")
            }
            // The packet time is fixed at 20 ms, and the direction attribute comes last.
            sb.append("a=ptime:20\r\n").append("a=").append(direction).append("\r\n")
            return sb.toString()
        }
    }
}
