/*
 * Transports, each with a token and a slot name that can be spelled differently. For example,
 * NaiveH2 has naive_h2 and naive-h2, and Hysteria1Udp's slot is hysteria.
 */
package digital.svoboda.android.diagnostics

enum class WireTransport(val wire: String, val slot: String) {
    RealityTcp("reality_tcp", "reality"), Hysteria2Udp("hysteria2_udp", "hysteria2"), AnyTlsTcp("anytls_tcp", "anytls"),
    NaiveH2("naive_h2", "naive-h2"), NaiveH3("naive_h3", "naive-h3"),
    TuicUdp("tuic_udp", "tuic"),
    ShadowTlsTcp("shadowtls_tcp", "shadowtls"), ShadowsocksTcp("shadowsocks_tcp", "shadowsocks"),
    TrojanTcp("trojan_tcp", "trojan"), VmessWsTcp("vmess_ws_tcp", "vmess-ws"),
    VlessGrpcTls("vless_grpc_tls", "vless-grpc"), Hysteria1Udp("hysteria1_udp", "hysteria"),
}
