package digital.svoboda.android.diagnostics

import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode

/**
 * The exhaustive when means any new ImportedNodeTransport entry fails to compile until it is
 * mapped. NAIVE is split by its quic flag.
 */
fun ImportedVlessNode.diagnosticTransport(): WireTransport = when (transport) {
    ImportedNodeTransport.VLESS -> WireTransport.RealityTcp
    ImportedNodeTransport.HYSTERIA2 -> WireTransport.Hysteria2Udp
    ImportedNodeTransport.ANYTLS -> WireTransport.AnyTlsTcp
    ImportedNodeTransport.NAIVE -> if (quic) WireTransport.NaiveH3 else WireTransport.NaiveH2
    ImportedNodeTransport.TUIC -> WireTransport.TuicUdp
    ImportedNodeTransport.SHADOWTLS -> WireTransport.ShadowTlsTcp
    ImportedNodeTransport.SHADOWSOCKS -> WireTransport.ShadowsocksTcp
    ImportedNodeTransport.TROJAN -> WireTransport.TrojanTcp
    ImportedNodeTransport.VMESS_WS -> WireTransport.VmessWsTcp
    ImportedNodeTransport.VLESS_GRPC -> WireTransport.VlessGrpcTls
    ImportedNodeTransport.HYSTERIA -> WireTransport.Hysteria1Udp
}
