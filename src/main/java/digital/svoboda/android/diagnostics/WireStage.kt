/*
 * Connection stages with tokens, plus two factories that map probe or check results onto a stage,
 * defaulting to Unknown.
 */
package digital.svoboda.android.diagnostics

enum class WireStage(val wire: String) {
    TcpConnect("tcp_connect"), UdpStart("udp_start"), Handshake("handshake"),
    ControlTransfer("control_transfer"), OutboundDial("outbound_dial"), Unknown("unknown");

    companion object {
        /**
         * Only three exact tokens are accepted. Null or any other string, including a different
         * case, gives Unknown.
         */
        fun fromOutboundProbe(stage: String?): WireStage = when (stage) {
            "control_transfer" -> ControlTransfer
            "handshake" -> Handshake
            "outbound_dial" -> OutboundDial
            else -> Unknown
        }

        /**
         * ControlTransfer needs both flags; for example, (true, false) yields Unknown.
         */
        fun fromHttpsCheck(sampledOwnedNetwork: Boolean, receivedResponse: Boolean): WireStage =
            when {
                sampledOwnedNetwork && receivedResponse -> ControlTransfer
                else -> Unknown
            }
    }
}
