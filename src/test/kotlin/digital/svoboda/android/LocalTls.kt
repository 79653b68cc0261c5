/*
 * Makes a throwaway TLS identity for tests by running the JDK's keytool, then loads the keystore
 * it writes once. That keystore is served two ways: as an SSLContext that presents the certificate
 * and can trust it alone, and as JVM trust-store system properties that the returned Closeable
 * restores.
 */
package digital.svoboda.android

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A self-signed EC certificate for [names] (the first is the CN), made by the JDK's keytool into
 * the PKCS12 keystore [file] with the password [PASSWORD]; the file goes when the JVM exits.
 */
internal class LocalTls(vararg names: String) {
    /**
     * The fresh temp file is removed at once so keytool creates the keystore itself instead of
     * meeting an empty file at that path.
     */
    val file: File = File.createTempFile("local-tls", ".p12").apply { delete(); deleteOnExit() }
    private val keys: KeyStore

    init {
        // names must hold at least one entry, because first() throws on an empty one before
        // keytool starts. Each name becomes a dns entry in the SAN extension.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "local",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=${names.first()}",
            "-ext", names.joinToString(",", "SAN=") { "dns:$it" }, "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        // Output is read fully before waitFor so a filled pipe cannot stall keytool. A non-zero
        // exit code fails with that output as the message.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    /** A TLS context with this certificate's key; [trusting] it also trusts this certificate (only). */
    fun context(trusting: Boolean = false): SSLContext = SSLContext.getInstance("TLS").apply {
        // Null trust managers leave the JSSE default trust in place. Trust managers built from
        // keys trust this certificate and nothing else.
        init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
            if (trusting) TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers else null,
            null,
        )
    }

    /** Points javax.net.ssl.trustStore at [file] for the JVM's default TLS; closing puts back the settings before. */
    fun trustByDefault(): Closeable {
        // A property that was unset is saved as null, so closing clears it rather than setting it
        // to an empty value.
        val saved = TRUST_KEYS.associateWith { System.getProperty(it) }
        // The values pair up with TRUST_KEYS by position: store path, password, then type.
        TRUST_KEYS.zip(listOf(file.path, PASSWORD, "PKCS12")).forEach { (key, value) -> System.setProperty(key, value) }
        return Closeable { saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) } }
    }

    companion object {
        const val PASSWORD = "changeit"
        private val TRUST_KEYS = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}
