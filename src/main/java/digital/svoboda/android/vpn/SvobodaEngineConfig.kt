/*
 * Builds the engine's JSON configuration as a string. engineConfig turns each startup route into
 * one or two outbounds through the node's outbounds extension, adds a url-test group over every
 * route tag and a direct outbound, and sends unmatched traffic to finalTag. adobovsConfig instead
 * builds one WireGuard outbound with domain rules and DNS servers. Both share tunInbounds. Rules,
 * DNS detours and group members all name outbounds by the tag constants declared in the same
 * document, so renaming a tag means renaming every reference to it.
 */
package digital.svoboda.android.vpn

import digital.svoboda.android.subscription.AdobovsMode
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import org.json.JSONArray
import org.json.JSONObject

/** The engine's url-test group over every startup route. */
internal const val URL_TEST_TAG = "svoboda-auto"

private const val TUN_TAG = "tun-in"
/**
 * DIRECT_TAG serves as both the type and the tag of the direct outbound. ADOBOVS_TAG is named
 * again by the route rule and by the russian DNS server's detour.
 */
private const val DIRECT_TAG = "direct"
private const val ADOBOVS_TAG = "adobovs-wg"
private const val TUN_ADDRESS = "172.19.0.1/30"
private const val TUN_MTU = 9000

/** Routes of one transport share its config tag, so each startup route gets its position too. */
internal fun routeTag(node: ImportedVlessNode, index: Int): String = "${node.outboundTag}-${index + 1}"

/**
 * The engine's JSON for the startup routes (tag to node) with their url-test group; traffic goes to
 * finalTag. With tun the engine opens the VPN interface through the platform interface.
 */
internal fun engineConfig(routes: Map<String, ImportedVlessNode>, finalTag: String, tun: Boolean): String {
    val outbounds = JSONArray()
    // Outbounds follow the map's order. A SHADOWTLS route adds a second outbound tagged with the
    // route tag plus -shadowtls. That outbound stays out of the url-test group, because only the
    // map's keys go there.
    routes.forEach { (tag, node) -> node.outbounds(tag).forEach(outbounds::put) }
    // finalTag is written as given and is not checked against the tags declared here: the route
    // tags, URL_TEST_TAG and DIRECT_TAG.
    outbounds.put(JSONObject().put("type", "urltest").put("tag", URL_TEST_TAG).put("outbounds", JSONArray(routes.keys.toList())))
    outbounds.put(JSONObject().put("type", DIRECT_TAG).put("tag", DIRECT_TAG))
    // When tun is false the inbounds array is empty.
    return JSONObject()
        .put("inbounds", tunInbounds(tun))
        .put("outbounds", outbounds)
        .put("route", JSONObject().put("final", finalTag).put("auto_detect_interface", true))
        .toString()
}

/** An Adobovs profile: its WireGuard endpoint, its DNS and its domain routing. */
internal fun adobovsConfig(profile: AdobovsProfile): String {
    val wg = profile.wireguard
    // putOpt leaves persistent_keepalive_interval out for a peer whose interval is null. Each peer
    // keeps the allowed_ips list it carries.
    val wireguard = JSONObject()
        .put("type", "wireguard")
        .put("tag", ADOBOVS_TAG)
        .put("local_address", JSONArray(wg.address))
        .put("private_key", wg.privateKey)
        .put("mtu", wg.mtu)
        .put(
            "peers",
            JSONArray(
                wg.peers.map { peer ->
                    JSONObject()
                        .put("server", peer.address)
                        .put("server_port", peer.port)
                        .put("public_key", peer.publicKey)
                        .put("allowed_ips", JSONArray(peer.allowedIps))
                        .putOpt("persistent_keepalive_interval", peer.persistentKeepaliveInterval)
                },
            ),
        )
    val routing = profile.routing
    // Domains in directDomains go direct. The Russian domain and suffix lists go through the
    // WireGuard outbound.
    val rules = JSONArray()
        .put(JSONObject().put("domain", JSONArray(routing.directDomains)).put("outbound", DIRECT_TAG))
        .put(
            JSONObject()
                .put("domain", JSONArray(routing.russianDomains))
                .put("domain_suffix", JSONArray(routing.russianDomainSuffixes))
                .put("outbound", ADOBOVS_TAG),
        )
    // The DNS rule reuses the same two lists as the tunnel rule, so the names sent to the russian
    // server are exactly the ones routed through the tunnel. profile.dns.final is written as
    // given; the server tags defined here are russian and local.
    val dns = JSONObject()
        // The Russian domains resolve through the russian server, as they route through the tunnel.
        .put(
            "rules",
            JSONArray().put(
                JSONObject()
                    .put("domain", JSONArray(routing.russianDomains))
                    .put("domain_suffix", JSONArray(routing.russianDomainSuffixes))
                    .put("server", "russian"),
            ),
        )
        .put(
            "servers",
            JSONArray()
                .put(JSONObject().put("tag", "russian").put("address", profile.dns.russianServer).put("detour", ADOBOVS_TAG))
                .put(JSONObject().put("tag", "local").put("address", "local").put("detour", DIRECT_TAG)),
        )
        .put("final", profile.dns.final)
    // The Adobovs config always carries a tun inbound and has no url-test group.
    return JSONObject()
        .put("dns", dns)
        .put("inbounds", tunInbounds(true))
        .put("outbounds", JSONArray().put(wireguard).put(JSONObject().put("type", DIRECT_TAG).put("tag", DIRECT_TAG)))
        .put(
            "route",
            JSONObject()
                .put("rules", rules)
                // Russian sites mode sends only the Russian domains through the tunnel.
                .put("final", if (profile.defaultMode == AdobovsMode.BANK_MODE) ADOBOVS_TAG else DIRECT_TAG)
                .put("auto_detect_interface", true),
        )
        .toString()
}

/**
 * With tun false the array stays empty, so engineConfig can run without opening the VPN interface.
 */
private fun tunInbounds(tun: Boolean): JSONArray = JSONArray().apply {
    if (tun) {
        put(
            JSONObject()
                .put("type", "tun")
                .put("tag", TUN_TAG)
                .put("address", JSONArray().put(TUN_ADDRESS))
                .put("mtu", TUN_MTU)
                .put("auto_route", true),
        )
    }
}

/** The node's own fields in the engine's outbound form; absent fields are left out. */
private fun ImportedVlessNode.outbounds(tag: String): List<JSONObject> {
    // server and server_port are set first for every transport; only SHADOWTLS moves them onto its
    // second outbound.
    val outbound = JSONObject().put("tag", tag).put("server", server).put("server_port", port)
    // One TLS object is built and then changed in place by the branch that uses it; SHADOWSOCKS
    // never attaches it. takeIf gives null for an empty serverName, an empty alpn and a false
    // insecure, and putOpt skips null, so those keys are left out.
    val tls = JSONObject()
        .put("enabled", true)
        .putOpt("server_name", serverName.takeIf { it.isNotEmpty() })
        .putOpt("insecure", insecure.takeIf { it })
        .putOpt("alpn", alpn.takeIf { it.isNotEmpty() }?.let(::JSONArray))
    // Each branch that wants uTLS calls this; it returns null, and so adds no utls key, when
    // fingerprint is empty.
    fun utls() = fingerprint.takeIf { it.isNotEmpty() }?.let { JSONObject().put("enabled", true).put("fingerprint", it) }
    when (transport) {
        ImportedNodeTransport.VLESS -> {
            // flow is added only when it is non-null and non-empty; uuid is left out when null.
            outbound.put("type", "vless").putOpt("uuid", uuid).putOpt("flow", flow?.takeIf { it.isNotEmpty() })
            tls.putOpt("utls", utls())
            // A non-null publicKey turns on Reality with the node's short_id; without one the
            // block is plain TLS with optional uTLS.
            publicKey?.let { tls.put("reality", JSONObject().put("enabled", true).put("public_key", it).put("short_id", shortId)) }
            outbound.put("tls", tls)
        }
        ImportedNodeTransport.VLESS_GRPC -> outbound.put("type", "vless").putOpt("uuid", uuid)
            .put("transport", JSONObject().put("type", "grpc").putOpt("service_name", serviceName))
            .put("tls", tls.putOpt("utls", utls()))
        ImportedNodeTransport.VMESS_WS -> outbound.put("type", "vmess").putOpt("uuid", uuid)
            .put(
                "transport",
                JSONObject().put("type", "ws").putOpt("path", transportPath)
                    .putOpt("headers", transportHost?.let { JSONObject().put("Host", it) }),
            )
            .put("tls", tls.putOpt("utls", utls()))
        ImportedNodeTransport.HYSTERIA2 -> outbound.put("type", "hysteria2").putOpt("password", password)
            .putOpt("up_mbps", upMbps).putOpt("down_mbps", downMbps)
            .putOpt("obfs", obfsType?.let { JSONObject().put("type", it).putOpt("password", obfsPassword) })
            .put("tls", tls)
        // The older hysteria type takes the password as auth_str and obfs as a plain value, unlike
        // HYSTERIA2's obfs object that holds a type and a password.
        ImportedNodeTransport.HYSTERIA -> outbound.put("type", "hysteria").putOpt("auth_str", password)
            .putOpt("up_mbps", upMbps).putOpt("down_mbps", downMbps).putOpt("obfs", obfs)
            .put("tls", tls)
        ImportedNodeTransport.TUIC -> outbound.put("type", "tuic").putOpt("uuid", uuid).putOpt("password", password)
            .putOpt("congestion_control", congestionControl).putOpt("udp_relay_mode", udpRelayMode)
            .put("tls", tls)
        ImportedNodeTransport.ANYTLS -> outbound.put("type", "anytls").putOpt("password", password)
            .put("tls", tls.putOpt("utls", utls()))
        ImportedNodeTransport.NAIVE -> outbound.put("type", "naive").putOpt("username", username).putOpt("password", password)
            .putOpt("quic", quic.takeIf { it }).putOpt("udp_over_tcp", udpOverTcp.takeIf { it })
            .putOpt("insecure_concurrency", insecureConcurrency)
            .put("tls", tls)
        ImportedNodeTransport.TROJAN -> outbound.put("type", "trojan").putOpt("password", password)
            .put("tls", tls.putOpt("utls", utls()))
        ImportedNodeTransport.SHADOWSOCKS -> outbound.put("type", "shadowsocks").putOpt("method", method)
            .putOpt("password", password).putOpt("udp_over_tcp", udpOverTcp.takeIf { it })
        ImportedNodeTransport.SHADOWTLS -> {
            // Shadowsocks runs inside the ShadowTLS connection to the server.
            val shadowTls = JSONObject().put("type", "shadowtls").put("tag", "$tag-shadowtls")
                .put("server", server).put("server_port", port).put("version", 3)
                .putOpt("password", shadowTlsPassword).put("tls", tls.putOpt("utls", utls()))
            // The shadowsocks outbound drops its own server fields and dials through the detour.
            // It keeps the route tag, which is what the url-test group and finalTag refer to.
            outbound.remove("server")
            outbound.remove("server_port")
            outbound.put("type", "shadowsocks").putOpt("method", method).putOpt("password", password)
                .put("detour", shadowTls.getString("tag"))
            // The early return yields both outbounds, the shadowsocks one first, and skips the
            // single-element return below.
            return listOf(outbound, shadowTls)
        }
    }
    return listOf(outbound)
}
