/*
 * Turns a JSON transport manifest into a flat list of ImportedVlessNode entries. The top-level
 * function checks the schema string and the expiry timestamp, then walks each node group and
 * passes each transport object to toImportedNode. That function picks a transport type from the
 * kind field, reads the fields for that kind, and fills defaults through the small JSON helpers at
 * the bottom. Any malformed field, unknown kind or rejected option throws, so one bad transport
 * aborts the whole import instead of dropping just that entry.
 */
package digital.svoboda.android.subscription

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

fun transportManifestNodesFromJson(
    raw: String,
    nowMillis: Long = System.currentTimeMillis(),
): List<ImportedVlessNode> {
    // Malformed JSON and missing required keys throw JSONException from org.json, not
    // SubscriptionImportException, so callers can see either kind of failure.
    val root = JSONObject(raw)
    // optString gives an empty string when the key is absent, so a manifest with no schema fails
    // this exact comparison just like one with a wrong schema.
    if (root.optString("schema") != TRANSPORT_MANIFEST_SCHEMA) {
        throw SubscriptionImportException("Unsupported transport manifest.")
    }
    val expiresAt = parseManifestDate(root.getString("expires_at"))
    // The comparison is inclusive, so a manifest whose expiry equals nowMillis counts as expired.
    // nowMillis is a parameter, so the check can be driven by a fixed clock.
    if (expiresAt <= nowMillis) {
        throw SubscriptionImportException("The transport manifest has expired.")
    }

    val nodes = mutableListOf<ImportedVlessNode>()
    val array = root.getJSONArray("nodes")
    for (index in 0 until array.length()) {
        val group = array.getJSONObject(index)
        // Locale.ROOT keeps uppercasing independent of the device locale. For example, "de-1"
        // becomes "DE-1", which is used both as nodeCode and as the title prefix.
        val groupId = group.getString("id").uppercase(Locale.ROOT)
        // A label that is not a JSON string, such as a number, is treated as missing rather than
        // converted.
        val label = group.opt("label") as? String
        val groupLabel = normalizedManifestNodeLabel(label)
        val transports = group.getJSONArray("transports")
        for (transportIndex in 0 until transports.length()) {
            // The group label overrides whatever nodeLabel toImportedNode produced, so every
            // transport in a group carries the same nodeLabel.
            nodes += transports.getJSONObject(transportIndex)
                .toImportedNode(groupId)
                .copy(nodeLabel = groupLabel)
        }
    }
    // An empty nodes array, or groups whose transports arrays are all empty, end here with an
    // error instead of returning an empty list.
    return nodes.ifEmpty {
        throw SubscriptionImportException("The transport manifest contains no routes.")
    }
}

/**
 * Builds one node from a transport object, where groupId is the already uppercased group id.
 * Fields read with getString are required and throw when absent, while opt reads fall back to the
 * defaults written beside them.
 */
private fun JSONObject.toImportedNode(groupId: String): ImportedVlessNode {
    val id = getString("id")
    val kind = getString("kind")
    val transportLabel = optString("label", kind)
    // Title example: group "DE-1" with a transport of kind "trojan-tls" and no label gives "DE-1 ·
    // trojan-tls".
    val label = "$groupId · $transportLabel"
    val endpoint = getJSONObject("endpoint")
    val server = endpoint.getString("server")
    val port = endpoint.getInt("port")
    // server_name defaults to the endpoint server, so a transport without it uses the connection
    // host as the handshake name. The shadowsocks-2022 branch ignores this value and always passes
    // server.
    val handshakeSni = endpoint.optString("server_name", server)
    // Each branch sets transport from the kind string. Fields a kind does not use are passed as
    // null, an empty shortId or a fixed "chrome" fingerprint. Defaults differ by kind: udpOverTcp
    // is true for shadowsocks-shadowtls but false for naive.
    return when (kind) {
        "vless-reality" -> ImportedVlessNode(
            id = id,
            transport = ImportedNodeTransport.VLESS,
            title = label,
            nodeCode = groupId,
            server = server,
            port = port,
            uuid = getString("uuid"),
            flow = nullableString("flow"),
            serverName = handshakeSni,
            publicKey = getString("public_key"),
            shortId = optString("short_id"),
            fingerprint = optString("fingerprint", "chrome"),
        )
        "vless-grpc-tls" -> ImportedVlessNode(
            id = id,
            transport = ImportedNodeTransport.VLESS_GRPC,
            title = label,
            nodeCode = groupId,
            server = server,
            port = port,
            uuid = getString("uuid"),
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = optString("fingerprint", "chrome"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
            serviceName = getString("service_name"),
        )
        "vmess-ws-tls" -> ImportedVlessNode(
            id = id,
            transport = ImportedNodeTransport.VMESS_WS,
            title = label,
            nodeCode = groupId,
            server = server,
            port = port,
            uuid = getString("uuid"),
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = optString("fingerprint", "chrome"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
            transportPath = getString("path"),
            transportHost = getString("host"),
        )
        "trojan-tls" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.TROJAN,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = optString("fingerprint", "chrome"),
            password = getString("password"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
        )
        "shadowsocks-2022" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.SHADOWSOCKS,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = server,
            publicKey = null,
            shortId = "",
            fingerprint = "chrome",
            password = getString("password"),
            method = getString("method"),
        )
        "shadowsocks-shadowtls" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.SHADOWTLS,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = optString("fingerprint", "chrome"),
            password = getString("password"),
            method = getString("method"),
            shadowTlsPassword = getString("shadowtls_password"),
            udpOverTcp = optBoolean("udp_over_tcp", true),
        )
        "anytls" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.ANYTLS,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = optString("fingerprint", "chrome"),
            password = getString("password"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
        )
        "tuic" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.TUIC,
            server = server,
            port = port,
            uuid = getString("uuid"),
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = "chrome",
            password = getString("password"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
            congestionControl = optString("congestion_control", "bbr"),
            udpRelayMode = optString("udp_relay_mode", "native"),
        )
        "hysteria2" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.HYSTERIA2,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = "chrome",
            password = getString("password"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
            obfsType = nullableString("obfs_type"),
            obfsPassword = nullableString("obfs_password"),
            upMbps = nullableInt("up_mbps"),
            downMbps = nullableInt("down_mbps"),
        )
        // Hysteria v1 authenticates with a single auth string.
        "hysteria-v1" -> ImportedVlessNode(
            id = id,
            title = label,
            nodeCode = groupId,
            transport = ImportedNodeTransport.HYSTERIA,
            server = server,
            port = port,
            uuid = null,
            flow = null,
            serverName = handshakeSni,
            publicKey = null,
            shortId = "",
            fingerprint = "chrome",
            password = getString("auth_str"),
            insecure = optBoolean("insecure", false),
            alpn = optJSONArray("alpn").toStringList(),
            upMbps = nullableInt("up_mbps"),
            downMbps = nullableInt("down_mbps"),
            obfs = nullableString("obfs"),
        )
        // Naive nodes must not skip certificate verification.
        "naive" -> {
            // This check runs before any other naive field is read, and the thrown error aborts
            // the whole manifest, not just this transport.
            if (optBoolean("insecure", false)) {
                throw SubscriptionImportException("Naive requires a verified certificate.")
            }
            ImportedVlessNode(
                id = id,
                title = label,
                nodeCode = groupId,
                transport = ImportedNodeTransport.NAIVE,
                server = server,
                port = port,
                uuid = null,
                flow = null,
                serverName = handshakeSni,
                publicKey = null,
                shortId = "",
                fingerprint = "chrome",
                password = getString("password"),
                username = getString("username"),
                quic = optBoolean("quic", false),
                udpOverTcp = optBoolean("udp_over_tcp", false),
                insecureConcurrency = nullableInt("insecure_concurrency"),
            )
        }
        else -> throw SubscriptionImportException("Unsupported transport: $kind")
    }
}

/**
 * Compared for exact equality with the manifest's schema field, so any other version string is
 * rejected.
 */
private const val TRANSPORT_MANIFEST_SCHEMA = "svoboda.transport-manifest.v1"

/**
 * Accepts only whole seconds followed by a literal Z, read as UTC. Fractional seconds or a numeric
 * offset such as +02:00 do not match and give the import error. A new formatter per call avoids
 * sharing SimpleDateFormat's mutable state.
 */
private fun parseManifestDate(value: String): Long =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // Without the UTC zone, the literal Z would be skipped and the time read in the device's
        // zone. With it, "2030-01-01T00:00:00Z" means midnight UTC on every device. parse with a
        // ParsePosition returns null on a mismatch instead of throwing, and the elvis turns that
        // into the import error.
        timeZone = TimeZone.getTimeZone("UTC")
    }.parse(value, ParsePosition(0))?.time
        ?: throw SubscriptionImportException("Invalid manifest expiry.")

/**
 * Turns an optional alpn array into strings. A missing key gives an empty list and blank entries
 * are dropped, so ["h2", "", "http/1.1"] becomes ["h2", "http/1.1"].
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val values = mutableListOf<String>()
    for (index in 0 until length()) {
        val value = optString(index)
        if (value.isNotBlank()) values += value
    }
    return values
}

// Missing keys, JSON null, blank values and the literal "null" all count as absent.
private fun JSONObject.nullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() && it != "null" }

/**
 * Absent keys and JSON null give null, but a present value that optInt cannot read as a number
 * gives 0, not null.
 */
private fun JSONObject.nullableInt(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)
