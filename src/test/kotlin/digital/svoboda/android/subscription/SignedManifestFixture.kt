/*
 * Produces signed manifest envelopes for tests. A root key pair has its public key written into
 * the app's meta-data, and a signing key pair is vouched for by the root through a delegation
 * record inside each envelope. envelope signs any payload, while the companion builds matching v1
 * and v2 payloads for one RO node; v2 carries the SHA-256 of the v1 text for the same revision
 * with the default node, so the two agree only in that case. Keys are new for each instance, so
 * trustRoot and envelope must be called on the same instance for the signatures to verify.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.os.Bundle
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test-only signer: a root and a delegated P-256 key pair, made per test run. */
class SignedManifestFixture {
    private val root = p256()
    private val signing = p256()

    /** Sets the trust root meta-data for this test only. */
    fun trustRoot(context: Context) {
        // Robolectric's mutable package info lets the test set meta-data; the whole Bundle is
        // replaced, so any other meta-data keys are dropped.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = Bundle().apply {
            // The root public key in X.509 SubjectPublicKeyInfo encoding, as base64url without
            // padding.
            putString("digital.svoboda.transport_manifest_root_spki", b64(root.public.encoded))
        }
    }

    fun envelope(payload: String): String {
        val spki = b64(signing.public.encoded)
        // The root signs exactly this text, keys in sorted order and without root_signature; that
        // field is added to the parsed object only after signing.
        val delegationBytes = ("{\"expires_at\":\"2099-01-01T00:00:00Z\",\"key_id\":\"k1\"," +
            "\"not_before\":\"2020-01-01T00:00:00Z\",\"public_key_spki\":\"$spki\"," +
            "\"schema\":\"svoboda.manifest-delegation.v1\"}").toByteArray()
        val delegation = JSONObject(String(delegationBytes))
            .put("root_signature", b64(sign(root, delegationBytes)))
        // The payload is signed as its UTF-8 bytes and stored as base64url, so the signature
        // covers the decoded payload.
        val bytes = payload.toByteArray()
        // key_id k1 matches the delegation's key_id.
        return JSONObject()
            .put("schema", "svoboda.signed-envelope.v1")
            .put("algorithm", "ecdsa-p256-sha256")
            .put("key_id", "k1")
            .put("delegation", delegation)
            .put("payload", b64(bytes))
            .put("signature", b64(sign(signing, bytes)))
            .toString()
    }

    companion object {
        /**
         * The same server and port as v1Payload's default node, so v2 and v1 describe one
         * endpoint.
         */
        private const val ENDPOINT = "{\"server\":\"ro1.example\",\"port\":443}"
        /** The labels the compact form gives its nodes, so that v1 and v2 agree. */
        private val LABELS = mapOf("RO" to "Romania")

        /**
         * Each map entry becomes a node with one hysteria2 transport. For example, RO with
         * "ro1.example:443" gets transport id "RO:hysteria2:ro1.example:443", server ro1.example
         * and port 443, split at the last ':'.
         */
        private fun expanded(revision: Int, nodes: Map<String, String>) = JSONObject()
            .put("schema", "svoboda.transport-manifest.v1")
            .put("revision", revision)
            .put("service_class", "paid")
            .put("expires_at", "2099-01-01T00:00:00Z")
            .put("nodes", JSONArray(nodes.map { (code, endpoint) -> JSONObject("{\"id\":\"$code\",\"label\":\"${LABELS[code] ?: code}\",\"transports\":" +
                "[{\"id\":\"$code:hysteria2:$endpoint\",\"transport_id\":\"hysteria2\",\"label\":\"Hysteria2\"," +
                "\"kind\":\"hysteria2\",\"priority\":140,\"catalog_id\":\"$code:hysteria2\",\"password\":\"pw\"," +
                "\"endpoint\":{\"server\":\"${endpoint.substringBeforeLast(':')}\",\"port\":${endpoint.substringAfterLast(':')}}}]}") }))
            .toString()

        /**
         * The v1 manifest that a server publishes beside [v2Payload]: its legacy projection. Its
         * [nodes] (node code to "server:port") each have one Hysteria2 route.
         */
        fun v1Payload(revision: Int = 7, nodes: Map<String, String> = mapOf("RO" to "ro1.example:443")): String =
            CompactTransportManifest.legacyProjection(expanded(revision, nodes))

        /** A compact v2 manifest; its legacy digest covers the v1 form it expands to. */
        fun v2Payload(revision: Int = 7): String = JSONObject()
            .put("schema", "svoboda.transport-manifest.v2")
            .put("codec", "svoboda.transport-node-delta.v1")
            .put("legacy_sha256", CompactTransportManifest.sha256Hex(v1Payload(revision)))
            .put("requires", JSONArray().put("hysteria2"))
            .put("optional", JSONArray())
            .put("revision", revision)
            .put("service_class", "paid")
            .put("expires_at", "2099-01-01T00:00:00Z")
            .put("nodes", JSONArray().put(JSONObject("{\"id\":\"RO\",\"t\":[{\"s\":\"hysteria2\",\"k\":\"hysteria2\",\"e\":$ENDPOINT,\"o\":{\"password\":\"pw\"}}]}")))
            .toString()

        /**
         * secp256r1 is the standard name of the P-256 curve.
         */
        private fun p256(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        /**
         * SHA256withECDSA returns a DER-encoded signature for the envelope's ecdsa-p256-sha256
         * algorithm.
         */
        private fun sign(pair: KeyPair, bytes: ByteArray): ByteArray =
            Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(bytes); sign() }

        /**
         * Every binary field uses the URL-safe alphabet with no padding.
         */
        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
