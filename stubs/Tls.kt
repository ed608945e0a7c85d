// Stand-in for the host's part of HTTPS: a "localhost" certificate the whole JVM trusts,
// so the app reaches the Relay stand-in over https as it would the real relay.
package cc.raltador.morsehub.stubs

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection

object Tls {
    val held: HeldCertificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName("localhost").build() }
    val server: HandshakeCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(held).build() }
    private var trusted = false

    @Synchronized fun trustHeldCertificate() {
        if (trusted) return
        trusted = true
        // Read by every new default TrustManagerFactory: a plain OkHttpClient picks it up.
        val f = File.createTempFile("morse-trust", ".p12").apply { deleteOnExit() }
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", held.certificate) }
        f.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", f.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        // HttpsURLConnection caches its default factory on first use.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory())
    }
}
