/*
 * Describes a node imported from a subscription and, from a list of such nodes, picks a default
 * node and builds an ordered list of nodes to try when connecting. Two codes are derived per node:
 * routeCode, from nodeCode or from words in title, id and serverName, is used to detect the free
 * profile and choose the legacy default. failoverNodeCode, taken only from a nodeCode that passes
 * a pattern check, groups nodes for automaticConnectionCandidates. That list is ordered by code,
 * and within each code by whether the transport is UDP or TCP.
 */
package digital.svoboda.android.subscription

import java.util.Locale
import kotlin.random.Random

data class ImportedVlessNode(
    val id: String,
    val transport: ImportedNodeTransport = ImportedNodeTransport.VLESS,
    val title: String,
    val nodeCode: String? = null,
    val server: String,
    val port: Int,
    val uuid: String?,
    val flow: String?,
    val serverName: String,
    val publicKey: String?,
    val shortId: String,
    val fingerprint: String,
    val password: String? = null,
    val username: String? = null,
    val insecure: Boolean = false,
    val alpn: List<String> = emptyList(),
    val obfsType: String? = null,
    val obfsPassword: String? = null,
    val upMbps: Int? = null,
    val downMbps: Int? = null,
    val quic: Boolean = false,
    val udpOverTcp: Boolean = false,
    val insecureConcurrency: Int? = null,
    val method: String? = null,
    val shadowTlsPassword: String? = null,
    val congestionControl: String? = null,
    val udpRelayMode: String? = null,
    val transportPath: String? = null,
    val transportHost: String? = null,
    val serviceName: String? = null,
    val obfs: String? = null,
    val nodeLabel: String? = null,
) {
    /**
     * Text after the first "·" in the title, trimmed, e.g. "Riga · Reality" gives "Reality"; with
     * no separator or nothing after it, the transport's display name is used.
     */
    val transportLabel: String
        get() = title.substringAfter("·", "").trim().ifEmpty { transport.displayName }
    val outboundTag: String
        get() = transport.configTag

    // Explicit node code wins; otherwise each of title, id and serverName is searched in turn,
    // using the fixed code priority within a single value.
    val routeCode: String?
        get() = nodeCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it in setOf("EE", "IN", "RO", "RU", "KZ") }
            ?: listOf(title, id, serverName)
                .firstNotNullOfOrNull { value ->
                    val tokens = value.lowercase(Locale.ROOT)
                        .split("[^a-z0-9]+".toRegex())
                        .filter { it.isNotBlank() }
                    // Only whole tokens count, so "Singapore" matches nothing, while "Node in
                    // Romania" gives IN because "romania" is not the token "ro".
                    listOf("ru", "kz", "ro", "ee", "in").firstOrNull { code -> code in tokens }
                }
                ?.uppercase(Locale.ROOT)
}

/**
 * Returns the trimmed label, or null when it is blank, longer than 128 code points, or contains a
 * control character; counting code points makes a surrogate pair count once.
 */
fun normalizedManifestNodeLabel(value: String?): String? {
    val label = value?.trim() ?: return null
    if (
        label.isEmpty() ||
        label.codePointCount(0, label.length) > 128 ||
        label.any(Char::isISOControl)
    ) {
        return null
    }
    return label
}

/**
 * An id that matches no node falls back to the first node without signalling it, and an empty list
 * gives null.
 */
internal fun List<ImportedVlessNode>.primaryNode(selectedNodeId: String? = null): ImportedVlessNode? =
    selectedNodeId
        ?.let { id -> firstOrNull { candidate -> candidate.id == id } }
        ?: firstOrNull()

/**
 * nextLong excludes its upper bound, so the +1 makes the result range 100..500 ms inclusive.
 */
internal fun crossNodeJitterMillis(random: Random = Random.Default): Long =
    random.nextLong(CROSS_NODE_JITTER_MIN_MILLIS, CROSS_NODE_JITTER_MAX_MILLIS + 1L)

internal fun List<ImportedVlessNode>.isFreeAccessProfile(): Boolean {
    if (isEmpty()) {
            return false
    }
    val routeCodes = mapNotNull(ImportedVlessNode::routeCode).toSet()
    // Other codes such as KZ do not affect the result, e.g. {IN, RO, KZ} is free while {IN, RO,
    // RU} is not.
    return "IN" in routeCodes && "RO" in routeCodes && "EE" !in routeCodes && "RU" !in routeCodes
}

internal fun importedNodeId(
    transport: ImportedNodeTransport,
    title: String,
    server: String,
    port: Int,
): String =
    when (transport) {
        ImportedNodeTransport.VLESS -> "$title-$server-$port"
        // The suffix keeps ids distinct when the same title, server and port appear under several
        // transports; plain VLESS alone has none.
        ImportedNodeTransport.HYSTERIA2,
        -> "$title-$server-$port-hysteria2"
        ImportedNodeTransport.ANYTLS -> "$title-$server-$port-anytls"
        ImportedNodeTransport.NAIVE -> "$title-$server-$port-naive"
        ImportedNodeTransport.SHADOWTLS -> "$title-$server-$port-shadowtls"
        ImportedNodeTransport.SHADOWSOCKS -> "$title-$server-$port-shadowsocks"
        ImportedNodeTransport.TROJAN -> "$title-$server-$port-trojan"
        ImportedNodeTransport.TUIC -> "$title-$server-$port-tuic"
        ImportedNodeTransport.VMESS_WS -> "$title-$server-$port-vmess-ws"
        ImportedNodeTransport.VLESS_GRPC -> "$title-$server-$port-vless-grpc"
        ImportedNodeTransport.HYSTERIA -> "$title-$server-$port-hysteria-v1"
    }

/**
 * In a free profile some node has route code IN, so the second search always finds a node there;
 * otherwise an RO node without a flow is preferred, then any RO node, then the first node.
 */
internal fun List<ImportedVlessNode>.legacyDefaultNode(): ImportedVlessNode? {
    if (isFreeAccessProfile()) {
            return firstOrNull { node ->
            node.routeCode == "RO" &&
                node.transport == ImportedNodeTransport.HYSTERIA2
        } ?: firstOrNull { node -> node.routeCode == "IN" }
    }
    return firstOrNull { node -> node.routeCode == "RO" && node.flow == null }
        ?: firstOrNull { node -> node.routeCode == "RO" }
        ?: firstOrNull()
}

/**
 * Naive counts as UDP only when QUIC is on; every other transport not named here is TCP.
 */
private val ImportedVlessNode.reachabilityFamily: ReachabilityFamily
    get() =
        when {
            transport == ImportedNodeTransport.HYSTERIA2 ||
                transport == ImportedNodeTransport.TUIC ||
                transport == ImportedNodeTransport.HYSTERIA
            -> ReachabilityFamily.UDP
            transport == ImportedNodeTransport.NAIVE && quic -> ReachabilityFamily.UDP
            else -> ReachabilityFamily.TCP
        }

/**
 * The code must be 2–16 characters from A-Z, 0-9, "_" or "-" after trimming and uppercasing, so "
 * ee " gives "EE" and "ro.1" gives null.
 */
internal val ImportedVlessNode.failoverNodeCode: String?
    get() =
        nodeCode
            ?.trim()
            ?.uppercase()
            ?.takeIf { candidate -> candidate.matches(Regex("^[A-Z0-9_-]{2,16}$")) }

internal fun ImportedVlessNode.isSameFailoverNode(other: ImportedVlessNode): Boolean {
    // Nodes without a valid code never match, not even each other.
    val current = failoverNodeCode ?: return false
    return current == other.failoverNodeCode
}

internal fun List<ImportedVlessNode>.automaticConnectionCandidates(
    selectedNodeId: String? = null,
    serviceClass: String? = null,
    manualSelection: Boolean = selectedNodeId != null,
): List<ImportedVlessNode> {
    val primary =
        selectedNodeId?.let { id -> firstOrNull { candidate -> candidate.id == id } }
            ?: primaryNode() ?: return emptyList()
    val tier = serviceClass?.trim()?.lowercase()
    // Without a valid failover code, or outside the three tiers, only the primary node is tried.
    val primaryCode = primary.failoverNodeCode ?: return listOf(primary)
    if (tier !in setOf("free", "rescue", "paid")) {
            return listOf(primary)
    }

    val nodeCodes = mutableListOf(primaryCode)
    // && binds tighter than ||, so a paid tier adds other codes only when the selection was not
    // manual; manualSelection defaults to true whenever an id is passed. Russian and non-Russian
    // codes never mix, and codes keep list order without duplicates.
    if (tier == "free" || tier == "rescue" || tier == "paid" && !manualSelection) {
            val primaryIsRussian = primaryCode == "RU"
        mapNotNull(ImportedVlessNode::failoverNodeCode)
            .filter { code -> (code == "RU") == primaryIsRussian }
            .forEach { code ->
                    if (code !in nodeCodes) {
                nodeCodes += code
                    }
            }
    }

    val candidates = mutableListOf<ImportedVlessNode>()

    fun addDistinct(node: ImportedVlessNode?) {
        if (node != null && candidates.none { candidate -> candidate.id == node.id }) {
            candidates += node
        }
    }

    // Per node code: the chosen node, then one alternative from the other reachability family.
    nodeCodes.forEach { nodeCode ->
        val selected = if (nodeCode == primaryCode) primary else firstOrNull { node ->
            node.failoverNodeCode == nodeCode
        }
        // Example: with RO-vless as primary and nodes RO-vless, RO-hy2, IN-hy2, IN-vless under
        // "free", the order is RO-vless, RO-hy2, IN-hy2, IN-vless.
        addDistinct(selected)
        val primaryFamily = selected?.reachabilityFamily
        addDistinct(
            firstOrNull { node ->
                node.failoverNodeCode == nodeCode &&
                    node.reachabilityFamily != primaryFamily
            },
        )
    }
    // Remaining nodes of each code follow in list order; addDistinct drops any node whose id is
    // already present.
    nodeCodes.forEach { nodeCode ->
        filter { node -> node.failoverNodeCode == nodeCode }.forEach(::addDistinct)
    }
    return candidates
}

private const val CROSS_NODE_JITTER_MIN_MILLIS = 100L

private const val CROSS_NODE_JITTER_MAX_MILLIS = 500L

private enum class ReachabilityFamily {
    TCP,
    UDP,
}
