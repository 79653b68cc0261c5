/*
 * Verifies a signed envelope that carries a transport manifest through a two-step key chain: the
 * fixed root EC key signs a time-limited delegation, and the delegated key signs the payload
 * bytes. verify checks the envelope and delegation fields and the validity window, then checks
 * both signatures before it parses the payload. Next it normalizes a v1 or v2 manifest into one
 * payload form and applies the expiry, revision and content-floor checks. Its result is a
 * VerifiedTransportManifest with the digests that make up the new floor. The only state is the
 * root key, so separate calls do not affect each other.
 */
package digital.svoboda.android.subscription

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONObject

/**
 * rootPublicKeySpki holds DER-encoded X.509 SubjectPublicKeyInfo bytes, which are parsed into an
 * EC key again on every verify call.
 */
class SignedTransportManifestVerifier(private val rootPublicKeySpki: ByteArray) {
    fun verify(
        body: String,
        nowMillis: Long = System.currentTimeMillis(),
        minimumRevision: Int? = null,
        minimumContentFloor: ManifestContentFloor? = null
    ): VerifiedTransportManifest {
        // When both floors are given, their revisions must agree. For example, minimumRevision 5
        // with a floor at revision 4 is rejected before the body is parsed.
        if (minimumRevision != null && minimumContentFloor != null && minimumRevision != minimumContentFloor.revision) {
            throw SubscriptionImportException("Saved manifest revision metadata is inconsistent.")
        }
        val envelope = JSONObject(body)
        val delegation = envelope.getJSONObject("delegation")
        // key_id is only compared between the envelope and the delegation; the root key constrains
        // it only through the delegation signature.
        if (envelope.optString("schema") != ENVELOPE_SCHEMA ||
            envelope.optString("algorithm") != SIGNATURE_ALGORITHM ||
            delegation.optString("schema") != DELEGATION_SCHEMA ||
            envelope.optString("key_id") != delegation.optString("key_id")
        ) {
            throw SubscriptionImportException("Invalid signed transport manifest envelope.")
        }

        val notBefore = parseDate(delegation.getString("not_before"))
        val expiresAt = parseDate(delegation.getString("expires_at"))
        // The delegation is valid while notBefore <= now < expiresAt, so an expiresAt equal to
        // nowMillis already fails.
        if (notBefore > nowMillis || expiresAt <= nowMillis) {
            throw SubscriptionImportException("The transport manifest signing key has expired.")
        }

        val rootPublic = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(rootPublicKeySpki))
        // The root signature covers bytes that canonicalDelegation rebuilds from five fields, not
        // the raw JSON text. Key order and whitespace in the body therefore do not matter, and any
        // extra delegation fields are not covered.
        if (!verifySignature(
                rootPublic,
                canonicalDelegation(delegation),
                delegation.getString("root_signature").decodeBase64Url()
            )
        ) {
            throw SubscriptionImportException("The transport manifest signing key is not trusted.")
        }

        val signingPublic = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(delegation.getString("public_key_spki").decodeBase64Url())
        )
        // The payload signature is checked over the decoded bytes, before any of those bytes are
        // parsed as JSON.
        val payloadBytes = envelope.getString("payload").decodeBase64Url()
        if (!verifySignature(
                signingPublic,
                payloadBytes,
                envelope.getString("signature").decodeBase64Url()
            )
        ) {
            throw SubscriptionImportException("The transport manifest signature is invalid.")
        }

        val embeddedPayload = String(payloadBytes, Charsets.UTF_8)
        val embeddedManifest = JSONObject(embeddedPayload)
        // A v1 payload is canonicalized and a v2 payload is expanded. Either way the result must
        // still declare the v1 schema, which the check below enforces.
        val manifest = when (embeddedManifest.optString("schema")) {
            TRANSPORT_MANIFEST_SCHEMA -> ExpandedCompactManifest(
                payload = CompactTransportManifest.canonicalize(embeddedPayload),
                legacySHA256 = "",
                skippedOptional = false
            )
            "svoboda.transport-manifest.v2" -> CompactTransportManifest.expand(
                embeddedPayload
            )
            else -> throw SubscriptionImportException(
                "The signed transport manifest is invalid, expired, or older than the saved revision."
            )
        }
        val payload = JSONObject(manifest.payload)
        // A missing revision defaults to -1, which the revision < 0 test rejects.
        val revision = payload.optInt("revision", -1)
        val isManifest = payload.optString("schema") == TRANSPORT_MANIFEST_SCHEMA
        if (!isManifest || parseDate(payload.getString("expires_at")) <= nowMillis || revision < 0 ||
            (minimumRevision != null && revision < minimumRevision)
        ) {
            throw SubscriptionImportException(
                "The signed transport manifest is invalid, expired, or older than the saved revision."
            )
        }
        val schema = embeddedManifest.optString("schema")
        val format = when (schema) {
            "svoboda.transport-manifest.v2" -> ManifestFormat.V2
            else -> ManifestFormat.V1
        }
        // For V1 the legacy digest is computed over the canonical payload; for V2 it comes from
        // the expansion. Only V2 also records a digest of the raw signed bytes.
        val legacySHA256 = if (format == ManifestFormat.V2) manifest.legacySHA256
        else CompactTransportManifest.sha256Hex(manifest.payload)
        val signedSHA256 = if (format == ManifestFormat.V2) {
            CompactTransportManifest.sha256Hex(payloadBytes)
        } else null
        val contentFloor = ManifestContentFloor(revision, legacySHA256, signedSHA256)
        // A lower revision is rejected and a higher revision passes without any content
        // comparison. An equal revision must merge with the saved floor; the merged value is
        // discarded, and only an IllegalArgumentException from the merge matters.
        if (minimumContentFloor != null) {
            if (revision < minimumContentFloor.revision) {
                throw SubscriptionImportException(
                    "The signed transport manifest is invalid, expired, or older than the saved revision."
                )
            }
            if (revision == minimumContentFloor.revision) {
                try {
                    minimumContentFloor.mergedWith(contentFloor)
                } catch (error: IllegalArgumentException) {
                    throw SubscriptionImportException(
                        "Equal-revision signed route content changed.",
                        error
                    )
                }
            }
        }

        // The service class is trimmed first, so a value made only of whitespace is rejected.
        val serviceClass = payload.optString("service_class").trim()
        if (serviceClass.isEmpty()) {
            throw SubscriptionImportException("The signed transport manifest service class is invalid.")
        }

        val origins = subscriptionOriginsFromManifest(payload)

        return VerifiedTransportManifest(
            manifest.payload,
            revision,
            serviceClass,
            origins,
            format,
            legacySHA256,
            contentFloor,
            manifest.skippedOptional
        )
    }

    private fun verifySignature(key: PublicKey, content: ByteArray, signature: ByteArray): Boolean {
        // With a JCA SHA256withECDSA verifier, a mismatch returns false, while a malformed DER
        // signature can throw SignatureException instead.
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(content)
            verify(signature)
        }
    }

    /** Canonical delegation bytes: fixed key order, JSON-quoted values. */
    private fun canonicalDelegation(delegation: JSONObject): ByteArray {
        // Keys are written in alphabetical order. getString makes a missing delegation field throw
        // before any signature is checked.
        return ("{\"expires_at\":" + JSONObject.quote(delegation.getString("expires_at")) +
            ",\"key_id\":" + JSONObject.quote(delegation.getString("key_id")) +
            ",\"not_before\":" + JSONObject.quote(delegation.getString("not_before")) +
            ",\"public_key_spki\":" + JSONObject.quote(delegation.getString("public_key_spki")) +
            ",\"schema\":" + JSONObject.quote(delegation.getString("schema")) + "}")
            .toByteArray(Charsets.UTF_8)
    }

    companion object {
        private const val ENVELOPE_SCHEMA = "svoboda.signed-envelope.v1"
        private const val DELEGATION_SCHEMA = "svoboda.manifest-delegation.v1"
        private const val TRANSPORT_MANIFEST_SCHEMA = "svoboda.transport-manifest.v1"
        private const val SIGNATURE_ALGORITHM = "ecdsa-p256-sha256"

        @OptIn(ExperimentalEncodingApi::class)
        private fun String.decodeBase64Url(): ByteArray {
            // Restores the padding that base64url strips by rounding the length up to a multiple
            // of 4. For example, "abc" has length 3 and becomes "abc=" at length 4.
            val padded = padEnd(((length + 3) / 4) * 4, '=')
            return Base64.UrlSafe.decode(padded)
        }

        /**
         * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Only
         * whole-second UTC times with a literal Z are accepted, and non-lenient mode rejects
         * out-of-range fields such as month 13.
         */
        private fun parseDate(value: String): Long =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }.parse(value, ParsePosition(0))?.time ?: throw SubscriptionImportException(
                "Invalid transport manifest timestamp."
            )
    }
}
