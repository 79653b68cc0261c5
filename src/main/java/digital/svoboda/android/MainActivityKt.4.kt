package digital.svoboda.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import digital.svoboda.android.vpn.reconciledWithSystemVpn
import java.net.URI

// Fake nodes for screenshots: every fixture transport for each sample country.
fun screenshotFixtureNodes(): List<ImportedVlessNode> {
    // Only the Naive H3 entry sets quic, which routeNumber turns into route 5 instead of 4.
    data class FixtureTransport(
        val transport: ImportedNodeTransport,
        val label: String,
        val quic: Boolean = false
    )

    val transports = listOf(
        FixtureTransport(ImportedNodeTransport.VLESS, "Reality"),
        FixtureTransport(ImportedNodeTransport.HYSTERIA2, "Hysteria2"),
        FixtureTransport(ImportedNodeTransport.ANYTLS, "AnyTLS"),
        FixtureTransport(ImportedNodeTransport.NAIVE, "Naive H2"),
        FixtureTransport(ImportedNodeTransport.NAIVE, "Naive H3", quic = true)
    )
    // The addresses are reserved documentation ranges and the hosts use the reserved .invalid
    // domain, so fixtures never reach a real server.
    val countries = listOf(
        Triple("IN", "India", "192.0.2.10"),
        Triple("RO", "Romania", "198.51.100.10")
    )

    // Ports count up from 443 by transport position, so Naive H3 gets 447, and ids run
    // screenshot-in-1 to screenshot-in-5.
    return countries.flatMap { (code, countryName, address) ->
        transports.mapIndexed { index, fixture ->
            val port = 443 + index
            ImportedVlessNode(
                "screenshot-${code.lowercase()}-${index + 1}",
                fixture.transport,
                "$countryName · ${fixture.label}",
                code,
                address,
                port,
                null,
                null,
                "${code.lowercase()}.example.invalid",
                null,
                "",
                "chrome",
                quic = fixture.quic
            )
        }
    }
}

private fun readCurrentVpnStatus(context: Context): VpnStatus {
    val saved = VpnStatusStore.read(context)
    val reconciled = saved.reconciledWithSystemVpn(
        systemVpnActive = SvobodaVpnService.isSystemVpnActive(context),
        lockdownActive = VpnStatusStore.readSafetyPosture(context).lockdownEnabled
    )
    // The store is written only when reconciliation changes the status.
    if (reconciled != saved) {
        VpnStatusStore.write(context, reconciled.state, reconciled.message)
        // Re-reading returns what the store now holds rather than the in-memory value.
        return VpnStatusStore.read(context)
    }
    return saved
}

internal fun subscriptionSourceUrlFromInput(input: String): String? {
    val candidate = input.trim()
    // URI throws on malformed input and gives a null scheme for relative or empty input; both
    // cases yield null.
    val scheme = runCatching {
        URI(candidate).scheme?.lowercase()
    }.getOrNull()
    // The scheme check ignores case, and the trimmed input is returned unchanged.
    return candidate.takeIf { scheme == "http" || scheme == "https" }
}

private fun routeNumber(node: ImportedVlessNode): Int =
    when (node.transport) {
        ImportedNodeTransport.VLESS -> 1
        ImportedNodeTransport.HYSTERIA2 -> 2
        ImportedNodeTransport.ANYTLS -> 3
        ImportedNodeTransport.NAIVE -> if (node.quic) 5 else 4
        ImportedNodeTransport.SHADOWTLS -> 6
        ImportedNodeTransport.TROJAN -> 7
        ImportedNodeTransport.TUIC -> 8
        ImportedNodeTransport.SHADOWSOCKS -> 9
        ImportedNodeTransport.VMESS_WS -> 10
        ImportedNodeTransport.VLESS_GRPC -> 11
        ImportedNodeTransport.HYSTERIA -> 12
    }

private fun protocolLabel(routeNumber: Int): String =
    when (routeNumber) {
        1 -> "Reality"
        2 -> "Hysteria2"
        3 -> "AnyTLS"
        4 -> "Naive H2"
        5 -> "Naive H3"
        6 -> "ShadowTLS + Shadowsocks 2022"
        7 -> "Trojan TLS"
        8 -> "TUIC"
        9 -> "Shadowsocks 2022"
        10 -> "VMess WebSocket TLS"
        11 -> "VLESS gRPC TLS"
        12 -> "Hysteria v1"
        else -> "VPN"
    }

// Locked rows for the routes 1..5 that the country has no node for.
private fun missingRouteRows(
    nodes: List<ImportedVlessNode>,
    routeCode: String,
    country: String,
    paidLocked: Boolean,
    language: AppLanguage
): List<LockedRoute> {
    val routes = nodes.filter { displayRouteCountry(it) == routeCode }
    // Duplicate transports collapse in the set, so one node is enough to mark a route present.
    val present = routes.map(::routeNumber).toSet()
    val reason = if (paidLocked) {
        language.text("Available in paid version", "Доступно в платной версии")
    } else {
        language.text("Temporarily unavailable", "Временно недоступно")
    }
    // Only routes 1..5 are checked. A country with Reality and Naive H3 nodes gets locked rows for
    // routes 2, 3 and 4.
    return (1..5)
        .filterNot(present::contains)
        .map { LockedRoute(routeCode, "$country · ${protocolLabel(it)}", reason) }
}

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}
