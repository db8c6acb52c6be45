package com.valmerix.ops.features.voice.sip

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS trust for the SIP WebSocket: the system roots plus the extra root certificates the app
 * ships as the class-path resource [RESOURCE] (PEM, any number; none when it is absent).
 */
object ExtraRoots {
    private const val RESOURCE = "extra_roots.pem"

    private fun trustOf(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    private val extra: X509TrustManager? by lazy {
        val certs = ExtraRoots::class.java.classLoader?.getResourceAsStream(RESOURCE)?.use {
            CertificateFactory.getInstance("X.509").generateCertificates(it)
        }.orEmpty()
        if (certs.isEmpty()) return@lazy null
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        certs.forEachIndexed { i, c -> ks.setCertificateEntry("extra$i", c) }
        trustOf(ks)
    }

    /** Accepts a chain the system trusts, or else one the extra roots trust. */
    val trustManager: X509TrustManager by lazy {
        val system = trustOf(null)
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    system.checkServerTrusted(chain, authType)
                } catch (e: CertificateException) {
                    (extra ?: throw e).checkServerTrusted(chain, authType)
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                system.acceptedIssuers + (extra?.acceptedIssuers ?: emptyArray())
        }
    }

    val socketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
    }
}
