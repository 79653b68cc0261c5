package digital.svoboda.android.subscription

import java.util.Locale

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
     * Uses the text after the first "·", such as "Tallinn · Reality" giving "Reality". With no
     * "·", or only blanks after it, the transport's display name is used.
     */
    val transportLabel: String
        get() = title.substringAfter("·", "").trim().ifEmpty { transport.displayName }
    /**
     * Depends only on the transport, so all nodes of one transport share this tag.
     */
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
                    // Within one value the earliest code in this list wins, not the first token
                    // found: "ro-ru-1" gives RU. Matching uses whole tokens only, so "russia"
                    // matches nothing.
                    listOf("ru", "kz", "ro", "ee", "in").firstOrNull { code -> code in tokens }
                }
                ?.uppercase(Locale.ROOT)
}
