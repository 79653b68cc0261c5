/*
 * Pairs each supported node transport with its wire value from imported data, its tag in generated
 * config, and its display label; fromWire turns raw input into one entry.
 */
package digital.svoboda.android.subscription

enum class ImportedNodeTransport(val wireValue: String, val configTag: String, val displayName: String) {
    VLESS("vless", "svoboda-vless", "Reality"),
    HYSTERIA2("hysteria2", "svoboda-hysteria2", "Hysteria2"),
    ANYTLS("anytls", "svoboda-anytls", "AnyTLS"),
    NAIVE("naive", "svoboda-naive", "Naive"),
    /**
     * Most tags are svoboda- plus the wire value, but this one and HYSTERIA's differ, so never
     * build a tag from wireValue.
     */
    SHADOWTLS("shadowtls", "svoboda-shadowtls-ss", "ShadowTLS + Shadowsocks 2022"),
    SHADOWSOCKS("shadowsocks", "svoboda-shadowsocks", "Shadowsocks 2022"),
    TROJAN("trojan", "svoboda-trojan", "Trojan TLS"),
    TUIC("tuic", "svoboda-tuic", "TUIC"),
    VMESS_WS("vmess-ws", "svoboda-vmess-ws", "VMess WebSocket TLS"),
    VLESS_GRPC("vless-grpc", "svoboda-vless-grpc", "VLESS gRPC TLS"),
    HYSTERIA("hysteria", "svoboda-hysteria-v1", "Hysteria v1");

    val diagnosticName: String
        get() = wireValue

    /**
     * Input "Vmess-WS" matches VMESS_WS, while an unrecognised value such as "quic" also yields
     * VLESS.
     */
    companion object {
        // Case-insensitive lookup; unknown or null values fall back to VLESS.
        fun fromWire(value: String?): ImportedNodeTransport =
            entries.firstOrNull { it.wireValue == value?.lowercase() } ?: VLESS
    }
}
