/*
 * Checks a detached ECDSA P-256 signature over a line-based ASCII route catalog and, when every
 * check passes, exposes the routes through a lookup gated by revision and time. verify first
 * bounds the size of every input and copies each array. It then parses the body: the header, the
 * revision, the validity window and the sorted route lines. Only after that does it check the
 * key's SHA-256 pin, the key's encoding and curve, and the canonical DER form of the signature,
 * before running the signature check itself. Every rejection comes back as null. The resulting
 * instance holds its own copy of the routes, and each lookup rechecks the revision and the clock.
 */
package digital.svoboda.android.diagnostics

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.X509EncodedKeySpec

/**
 * The constructor is private, so instances come only from verify once all of its checks have
 * passed.
 */
class SignedDiagnosticCatalog private constructor(
    val manifestRevision: Long,
    private val notBefore: Long,
    private val expiresAt: Long,
    routes: Map<String, WireTransport>,
) {
    /**
     * Copies the map, so later changes to the caller's map cannot alter the routes this catalog
     * admits.
     */
    private val routes = routes.toMap()

    val routeCount: Int
        get() = routes.size

    /**
     * The clock is read on every lookup, not once, so a catalog that was valid when verified stops
     * answering once its window closes. A failing clock produces null for that lookup.
     */
    fun asVerifierAdmittedCatalog(nowEpochSeconds: () -> Long): VerifierAdmittedDiagnosticCatalog =
        VerifierAdmittedDiagnosticCatalog { revision, route ->
            if (revision != manifestRevision) {
                null
            } else {
                val now = try {
                    nowEpochSeconds()
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so that code further up the stack still sees the
                    // interruption after this lookup returns null.
                    Thread.currentThread().interrupt()
                    return@VerifierAdmittedDiagnosticCatalog null
                } catch (_: Exception) {
                    return@VerifierAdmittedDiagnosticCatalog null
                }
                // The window is half-open. With notBefore=100 and expiresAt=200, now=199 returns
                // the route and now=200 returns null.
                if (now < notBefore || now >= expiresAt) null else routes[route]
            }
        }

    companion object {
        private const val LEGACY_CATALOG = "svoboda-diagnostics-catalog-v1"
        private const val MOBILE_CATALOG = "svoboda-diagnostics-catalog-v2"
        private const val LEGACY_MAX_ROUTES = 64
        private const val MOBILE_MAX_ROUTES = 128
        private const val LEGACY_MAX_BODY_BYTES = 4_096
        private const val MOBILE_MAX_BODY_BYTES = 8_192
        private const val MAX_SPKI_BYTES = 512
        /**
         * One week, or 604,800 seconds.
         */
        private const val MAX_LIFETIME_SECONDS = 7L * 24L * 60L * 60L
        /**
         * Allows no leading zeros and at most 19 digits. A 19-digit value above Long.MAX_VALUE,
         * such as 9999999999999999999, still passes here and is rejected by toLongOrNull.
         */
        private val decimal = Regex("0|[1-9][0-9]{0,18}")
        /**
         * Lowercase alphanumeric segments joined by single '-' or '_' characters. "de-fra_1"
         * matches, while "a--b", "-a" and "A" do not.
         */
        private val routePattern = Regex("[a-z0-9]+(?:[-_][a-z0-9]+)*")

        fun verify(
            body: ByteArray,
            detachedSignatureDer: ByteArray,
            publicKeySpkiDer: ByteArray,
            approvedSpkiSha256: ByteArray,
            expectedManifestRevision: Long,
            nowEpochSeconds: Long,
        ): SignedDiagnosticCatalog? {
            // 72 bytes is the largest DER signature that canonicalEcdsaDer can accept: a 2-byte
            // SEQUENCE header plus two INTEGERs of 2 + 33 bytes each. The body limit here is the
            // larger mobile one; the smaller legacy limit is enforced in parse.
            if (
                body.size !in 1..MOBILE_MAX_BODY_BYTES ||
                detachedSignatureDer.size !in 8..72 ||
                publicKeySpkiDer.size !in 1..MAX_SPKI_BYTES ||
                approvedSpkiSha256.size != 32 ||
                expectedManifestRevision <= 0 ||
                nowEpochSeconds < 0
            ) {
                return null
            }
            // Every later check and the signature check run on these private copies, so they all
            // see the same bytes even if the caller changes its arrays meanwhile.
            val ownedBody = body.copyOf()
            val ownedSignature = detachedSignatureDer.copyOf()
            val ownedSpki = publicKeySpkiDer.copyOf()
            val ownedPin = approvedSpkiSha256.copyOf()
            // The body is parsed before any cryptographic work, so malformed or out-of-window
            // catalogs are rejected cheaply.
            val parsed = parse(ownedBody, expectedManifestRevision, nowEpochSeconds) ?: return null
            return try {
                val actualPin = MessageDigest.getInstance("SHA-256").digest(ownedSpki)
                // The pin is the SHA-256 digest of the exact SPKI bytes supplied, and the digest
                // must equal the approved value.
                if (!MessageDigest.isEqual(ownedPin, actualPin)) return null
                val publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(ownedSpki)) as? ECPublicKey
                    ?: return null
                // Requires the provider's re-encoding of the key to match the input byte for byte,
                // which rejects alternate encodings of the same key.
                if (
                    !ownedSpki.contentEquals(publicKey.encoded) ||
                    !isP256(publicKey) ||
                    !canonicalEcdsaDer(ownedSignature, publicKey.params.order)
                ) {
                    return null
                }
                if (!Signature.getInstance("SHA256withECDSA").run {
                        initVerify(publicKey)
                        update(ownedBody)
                        verify(ownedSignature)
                    }
                ) {
                    return null
                }
                // The revision stored is the expected one, which parse has already required to
                // equal the revision in the body.
                SignedDiagnosticCatalog(
                    manifestRevision = expectedManifestRevision,
                    notBefore = parsed.notBefore,
                    expiresAt = parsed.expiresAt,
                    routes = parsed.routes,
                )
            } catch (_: GeneralSecurityException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        }

        /**
         * The body has to be non-empty here, which verify guarantees; otherwise last() would
         * throw.
         */
        private fun parse(body: ByteArray, expectedRevision: Long, now: Long): Parsed? {
            if (body.last() != '\n'.code.toByte()) return null
            // Only printable ASCII bytes and newline are allowed. Bytes of 128 and above read as
            // negative values and fail the range check, as do CR and tab.
            if (body.any { it != '\n'.code.toByte() && (it.toInt() !in 32..126) }) return null
            // Removing the final newline keeps split from yielding an empty trailing element. An
            // empty line inside the body still yields an empty string, which the separator check
            // then rejects.
            val lines = body.toString(Charsets.US_ASCII).dropLast(1).split('\n')
            // The four header lines plus at least one route line.
            if (lines.size < 5) return null
            val header = lines[0]
            // && binds tighter than ||. A legacy header allows a body of at most 4,096 bytes and
            // 64 routes. A mobile header allows 128 routes, with its 8,192-byte body limit already
            // enforced by verify.
            if (!(
                    header == LEGACY_CATALOG && body.size <= LEGACY_MAX_BODY_BYTES &&
                        lines.size <= LEGACY_MAX_ROUTES + 4 ||
                        header == MOBILE_CATALOG &&
                        lines.size <= MOBILE_MAX_ROUTES + 4
                    )
            ) {
                return null
            }
            val revision = readDecimal(lines[1], "manifest_revision=") ?: return null
            val notBefore = readDecimal(lines[2], "not_before=") ?: return null
            val expiresAt = readDecimal(lines[3], "expires_at=") ?: return null
            // With notBefore=1000 and expiresAt=605801 the lifetime is 604,801 seconds, one more
            // than allowed, so the catalog is rejected.
            if (
                revision != expectedRevision ||
                expiresAt <= notBefore ||
                expiresAt - notBefore > MAX_LIFETIME_SECONDS ||
                now < notBefore ||
                now >= expiresAt
            ) {
                return null
            }
            val routes = mutableMapOf<String, WireTransport>()
            var previous: String? = null
            // Route lines must be strictly ascending by name.
            for (line in lines.drop(4)) {
                // indexOf finds the first '=', so a separator at index 1 to 32 limits a route name
                // to 1 to 32 characters. Everything after it must equal a transport's wire value
                // exactly.
                val separator = line.indexOf('=')
                if (separator !in 1..32) return null
                val route = line.substring(0, separator)
                // Compares Strings by character code, so the order is strictly ascending and
                // duplicates are rejected. "b" after "a" passes, while "a" after "a" or "a" after
                // "b" fails.
                if (!routePattern.matches(route) || previous != null && route <= previous) return null
                val transport = WireTransport.entries.firstOrNull { it.wire == line.substring(separator + 1) }
                    ?: return null
                // Legacy catalogs may only carry Reality and Hysteria2 routes.
                if (
                    header == LEGACY_CATALOG &&
                    transport != WireTransport.RealityTcp &&
                    transport != WireTransport.Hysteria2Udp
                ) {
                    return null
                }
                routes[route] = transport
                previous = route
            }
            return Parsed(notBefore, expiresAt, routes)
        }

        /**
         * The prefix must sit at the start of the line and the rest must be a plain decimal.
         * "not_before=0100" is rejected because of its leading zero.
         */
        private fun readDecimal(line: String, prefix: String): Long? =
            if (!line.startsWith(prefix)) null else line
                .substring(prefix.length)
                .takeIf(decimal::matches)
                ?.toLongOrNull()

        /**
         * Compares the key's domain parameters with the provider's secp256r1 parameters, then
         * checks that the public point lies on that curve.
         */
        private fun isP256(key: ECPublicKey): Boolean {
            val expectedParameters = AlgorithmParameters.getInstance("EC").run {
                init(ECGenParameterSpec("secp256r1"))
                getParameterSpec(ECParameterSpec::class.java)
            }
            val actual = key.params
            // Only prime-field curves are accepted; any other field type is rejected.
            val field = actual.curve.field as? ECFieldFp ?: return false
            val modulus = field.p
            if (
                field != expectedParameters.curve.field ||
                actual.curve.a != expectedParameters.curve.a ||
                actual.curve.b != expectedParameters.curve.b ||
                actual.generator != expectedParameters.generator ||
                actual.order != expectedParameters.order ||
                actual.cofactor != expectedParameters.cofactor ||
                key.w == ECPoint.POINT_INFINITY
            ) {
                return false
            }
            val x = key.w.affineX
            val y = key.w.affineY
            // Each coordinate must be a reduced field element in the range 0 to p-1 before the
            // curve equation is evaluated.
            if (
                x.signum() < 0 || y.signum() < 0 ||
                x >= modulus || y >= modulus
            ) {
                return false
            }
            // Checks the short Weierstrass equation y^2 = x^3 + a*x + b mod p.
            val left = y.multiply(y).mod(modulus)
            val right = x.multiply(x).multiply(x)
                .add(actual.curve.a.multiply(x))
                .add(actual.curve.b)
                .mod(modulus)
            return left == right
        }

        // Accepts only a minimal DER SEQUENCE of two positive INTEGERs below the curve order.
        private fun canonicalEcdsaDer(signature: ByteArray, order: BigInteger): Boolean {
            // The length must use the one-byte short form and cover the rest of the array exactly.
            // Short form is enough because verify limits signatures to 72 bytes.
            if (signature[0].toInt() != 0x30 || signature[1].toInt() != signature.size - 2) return false
            var offset = 2
            fun readInteger(): Boolean {
                // At least the tag and length bytes must remain, and the tag must be INTEGER
                // (0x02).
                if (offset + 2 > signature.size || signature[offset++].toInt() != 0x02) return false
                val size = signature[offset++].toInt() and 0xff
                // Up to 33 bytes allows a 32-byte value plus one leading zero byte.
                if (size !in 1..33 || offset + size > signature.size) {
                    return false
                }
                // A first byte with its high bit set would make the DER integer negative.
                if (signature[offset].toInt() and 0x80 != 0) return false
                // Minimal encoding: a leading zero is allowed only before a byte with its high bit
                // set. 00 80 is accepted and 00 7F is rejected.
                if (size > 1 && signature[offset].toInt() == 0 && signature[offset + 1].toInt() and 0x80 == 0) return false
                val value = BigInteger(1, signature.copyOfRange(offset, offset + size))
                offset += size
                // Each of r and s must be in the range 1 to order-1.
                return value.signum() > 0 && value < order
            }
            if (!readInteger() || !readInteger()) return false
            // Rejects any trailing bytes after the second INTEGER.
            return offset == signature.size
        }

        /**
         * Carries the validity window and the routes from parse back to verify.
         */
        private class Parsed(
            val notBefore: Long,
            val expiresAt: Long,
            val routes: Map<String, WireTransport>,
        )
    }
}
