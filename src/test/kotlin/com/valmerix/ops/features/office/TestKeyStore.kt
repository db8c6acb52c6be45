/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator both work on
 * one shared map from alias to key. A generator must be initialised with a KeyGenParameterSpec
 * before generating, because that spec supplies the alias the new key is filed under. Store then
 * answers lookups, listing, size and deletion straight from the same map. Store refuses to import
 * keys or certificates, so keys enter the map only through the generator.
 */
package com.valmerix.ops.features.office

// Stand-in for the device's "AndroidKeyStore" (tests only; the JVM has none): AES keys made by
// KeyGenerator under a KeyGenParameterSpec alias, kept in memory, found and deleted by alias.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class TestKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * This map is shared by every Generator and Store instance and by the tests, which read it
         * to check that keys were deleted. A second key under the same alias replaces the first.
         */
        val keys = HashMap<String, SecretKey>()

        /**
         * Must run before code asks for AndroidKeyStore. keys is emptied on every call, but the
         * provider is added only when no provider of that name is registered yet.
         */
        fun install() {
            keys.clear()
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TestKeyStore())
        }
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Only spec-based init sets the alias, and it casts, so a spec of any other type fails
         * here.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * 16 random bytes make a 128-bit AES key, which is stored under the current alias before
         * it is returned.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        /**
         * Loading and storing do nothing, since entries live only in the map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys is refused; keys enter only through Generator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }
}
