/*
 * Expands a compact transport manifest, where each node lists per-slot route deltas over
 * node-level endpoint defaults, into a full v1-schema manifest with a per-node catalog, then
 * checks it against an embedded digest. expand validates the envelope and the capability lists,
 * rebuilds each route from the fixed slot table through routeDefaults, and derives the catalog
 * with buildCatalog from the catalog ids of the routes it kept. The result is serialized by
 * canonicalizeValue into a sorted-key JSON form with no whitespace. The legacyProjection of the
 * same result, restricted to the four floor kinds, must hash through sha256Hex to the manifest's
 * legacy_sha256. Every rejection goes through invalid and surfaces as SubscriptionImportException.
 */
package digital.svoboda.android.subscription

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only immutable tables, so expand and the helpers keep no state between calls.
 */
object CompactTransportManifest {
    /**
     * Only input carrying this schema and the matching CODEC is expanded; the output is relabeled
     * with V1_SCHEMA.
     */
    const val SCHEMA = "svoboda.transport-manifest.v2"
    private const val CODEC = "svoboda.transport-node-delta.v1"
    private const val V1_SCHEMA = "svoboda.transport-manifest.v1"

    /**
     * Per-slot route template: transportId, label, kind and priority are copied into every
     * expanded route record, and kind must equal the route's declared k.
     */
    private data class Slot(
        val transportId: String,
        val label: String,
        val kind: String,
        val priority: Int,
    )

    /**
     * Catalog entry template. name is the slot key used to build catalog ids such as EE:naive-h2,
     * while transportId may be shared, as naive-h2 and naive-h3 both use naive.
     */
    private data class CatalogSlot(
        val name: String,
        val transportId: String,
        val label: String,
        val kind: String,
    )

    /**
     * Keyed by the compact route's s field; a slot key not listed here is tolerated only when its
     * declared kind is optional. naive-h2 and naive-h3 share transport id and kind and differ only
     * in label and priority.
     */
    private val slots =
        mapOf(
            "reality" to Slot("reality", "Reality", "vless-reality", 100),
            "hysteria2" to Slot("hysteria2", "Hysteria2", "hysteria2", 140),
            "anytls" to Slot("anytls", "AnyTLS", "anytls", 120),
            "naive-h2" to Slot("naive", "Naive H2", "naive", 130),
            "naive-h3" to Slot("naive", "Naive H3", "naive", 131),
            "tuic" to Slot("tuic", "TUIC", "tuic", 150),
            "trojan" to Slot("trojan", "Trojan TLS", "trojan-tls", 160),
            "shadowtls" to Slot("shadowtls", "ShadowTLS + Shadowsocks 2022", "shadowsocks-shadowtls", 170),
            "shadowsocks" to Slot("shadowsocks", "Shadowsocks 2022", "shadowsocks-2022", 180),
            "vmess-ws" to Slot("vmess-ws", "VMess WebSocket TLS", "vmess-ws-tls", 190),
            "vless-grpc" to Slot("vless-grpc", "VLESS gRPC TLS", "vless-grpc-tls", 200),
            "hysteria" to Slot("hysteria", "Hysteria v1", "hysteria-v1", 210),
        )

    /**
     * These are kinds, not slot keys: required must equal exactly the floor kinds found among
     * routes, and the legacy projection keeps only routes of these kinds.
     */
    private val requiredFloor = setOf("anytls", "hysteria2", "naive", "vless-reality")
    /**
     * Every kind a slot can produce; a required capability outside this set is rejected before any
     * node is read.
     */
    private val supportedKinds = slots.values.mapTo(linkedSetOf()) { it.kind }
    /**
     * Node ids listed here get a readable label and always appear in the catalog; any other id is
     * used as its own label.
     */
    private val nodeLabels =
        mapOf(
            "EE" to "Estonia",
            "IN" to "India",
            "RO" to "Romania",
            "RU" to "Russia",
        )
    /**
     * For the free service class, catalog entries on these nodes that have no active route are
     * marked paid_required instead of temporarily_unavailable.
     */
    private val paidOnlyNodes = setOf("EE", "RU")
    /**
     * Listed for every labelled node even without a route; experimentalCatalog entries appear only
     * when their route is active.
     */
    private val baseCatalog =
        listOf(
            CatalogSlot("reality", "reality", "VLESS Reality", "vless-reality"),
            CatalogSlot("hysteria2", "hysteria2", "Hysteria2", "hysteria2"),
            CatalogSlot("anytls", "anytls", "AnyTLS", "anytls"),
            CatalogSlot("naive-h2", "naive", "Naive H2", "naive"),
            CatalogSlot("naive-h3", "naive", "Naive H3", "naive"),
        )
    private val experimentalCatalog =
        listOf(
            CatalogSlot("tuic", "tuic", "TUIC", "tuic"),
            CatalogSlot("shadowtls", "shadowtls", "ShadowTLS + Shadowsocks 2022", "shadowsocks-shadowtls"),
            CatalogSlot("trojan", "trojan", "Trojan TLS", "trojan-tls"),
            CatalogSlot("shadowsocks", "shadowsocks", "Shadowsocks 2022", "shadowsocks-2022"),
            CatalogSlot("vmess-ws", "vmess-ws", "VMess WebSocket TLS", "vmess-ws-tls"),
            CatalogSlot("vless-grpc", "vless-grpc", "VLESS gRPC TLS", "vless-grpc-tls"),
            CatalogSlot("hysteria", "hysteria", "Hysteria v1", "hysteria-v1"),
        )

    /**
     * Validates and expands in one pass; any violation throws through invalid, so a returned
     * manifest has passed every check, the legacy digest included. skippedOptional reports whether
     * an optional-kind route was dropped.
     */
    fun expand(raw: String): ExpandedCompactManifest {
        val parsed = JSONObject(raw)
        if (parsed.optString("schema") != SCHEMA || parsed.optString("codec") != CODEC) {
            invalid("Unsupported compact transport manifest.")
        }
        val legacySha256 = parsed.optString("legacy_sha256")
        // Exactly 64 lowercase hex digits, the same form sha256Hex produces, so the final string
        // comparison can succeed.
        if (!legacySha256.matches(Regex("^[0-9a-f]{64}$"))) {
            invalid("Compact manifest legacy digest must be lowercase SHA-256.")
        }
        val required = capabilitySet(parsed, "requires")
        val optional = capabilitySet(parsed, "optional")
        // A kind cannot be both; with the checks after the loop, each declared kind must sit in
        // exactly one of the two lists.
        if (required.intersect(optional).isNotEmpty()) {
            invalid("Compact manifest required and optional capabilities overlap.")
        }
        val requiredUnsupported = required - supportedKinds
        if (requiredUnsupported.isNotEmpty()) {
            invalid(
                "Unsupported required compact manifest capabilities: " +
                    requiredUnsupported.sorted().joinToString() + ".",
            )
        }
        val compactNodes = parsed.optJSONArray("nodes") ?: invalid("Compact transport manifest must contain nodes.")
        if (compactNodes.length() == 0) {
            invalid("Compact transport manifest must contain nodes.")
        }

        val nodes = JSONArray()
        // Collects NODE:slotKey ids of kept routes; buildCatalog marks exactly these as available.
        val catalogIds = linkedSetOf<String>()
        // Every route's declared kind, including routes that are later skipped; it is checked
        // against requires and optional after the loop.
        val declared = linkedSetOf<String>()
        var omittedOptional = false
        var supportedRoutes = 0
        for (nodeIndex in 0 until compactNodes.length()) {
            val compactNode =
                compactNodes.optJSONObject(nodeIndex)
                    ?: invalid("Compact manifest node must be an object.")
            // Only id, t, d and o are allowed; an unknown key fails rather than being ignored.
            rejectUnknown(compactNode, setOf("id", "t", "d", "o"), "node")
            // Normalizing makes " ee " and "EE" map to the same label and the same catalog
            // entries.
            val nodeId = compactNode.optString("id").trim().uppercase(Locale.ROOT)
            val nodeDefaults = optionalObject(compactNode, "d")
            val routeDeltas = compactNode.optJSONArray("t")
            if (nodeId.isEmpty() || routeDeltas == null) invalid("Compact manifest node is invalid.")
            val transports = JSONArray()
            for (routeIndex in 0 until routeDeltas.length()) {
                val route =
                    routeDeltas.optJSONObject(routeIndex)
                        ?: invalid("Compact manifest route must be an object.")
                rejectUnknown(route, setOf("s", "k", "e", "o"), "route")
                val slotKey = route.optString("s").trim()
                val declaredKind = route.optString("k").trim()
                val endpoint = route.optJSONObject("e")
                val routeOverride = optionalObject(route, "o")
                if (slotKey.isEmpty() || declaredKind.isEmpty() || endpoint == null) {
                    invalid("Compact manifest route delta is invalid.")
                }
                // Recorded before the slot lookup so that skipped optional routes still count in
                // the capability-list checks.
                declared += declaredKind
                val slot = slots[slotKey]
                // An unknown slot is dropped only if its kind is listed as optional; otherwise the
                // message says whether that kind was required or undeclared.
                if (slot == null) {
                    if (declaredKind !in optional) {
                        val classification =
                            if (declaredKind in required) "required" else "undeclared"
                        invalid("Unsupported $classification compact transport slot: $slotKey.")
                    }
                    omittedOptional = true
                    continue
                }
                if (declaredKind != slot.kind) {
                    invalid("Compact route declared kind does not match its slot.")
                }
                // Route endpoint keys win over node defaults: with d {server: h, port: 443} and e
                // {port: 8443}, the endpoint is h with port 8443.
                val endpointObject = copyObject(nodeDefaults).also { merge(it, endpoint) }
                val record = routeDefaults(nodeId, slotKey, slot, endpointObject)
                // The override is merged over the defaults before endpoint is set, so an override
                // cannot replace the endpoint.
                merge(record, routeOverride)
                record.put("endpoint", endpointObject)
                // Rebuilt from the same slot and endpoint for comparison. label, priority and id
                // may be overridden, but transport_id, kind and catalog_id must match in canonical
                // form.
                val expectedDefaults = routeDefaults(nodeId, slotKey, slot, endpointObject)
                for (field in listOf("transport_id", "kind", "catalog_id")) {
                    if (!jsonEqual(record.opt(field), expectedDefaults.opt(field))) {
                        invalid("Compact route cannot override slot $field.")
                    }
                }
                if (declaredKind in supportedKinds) {
                    supportedRoutes++
                    catalogIds += record.getString("catalog_id")
                    transports.put(record)
                } else if (declaredKind in optional) {
                    omittedOptional = true
                } else {
                    invalid("Unsupported undeclared compact manifest capability: $declaredKind.")
                }
            }
            // A node whose routes were all skipped is left out of nodes entirely.
            if (transports.length() == 0) continue
            val node = JSONObject()
                .put("id", nodeId)
                .put("label", nodeLabels[nodeId] ?: nodeId)
                .put("transports", transports)
            val nodeOverride = optionalObject(compactNode, "o")
            // A node override may change label or add fields, but id and transports always come
            // from the compact data.
            if (nodeOverride.has("id") || nodeOverride.has("transports")) {
                invalid("Compact manifest node cannot override id or transports.")
            }
            merge(node, nodeOverride)
            nodes.put(node)
        }

        // Example: routes of kinds vless-reality, hysteria2 and tuic need requires [hysteria2,
        // vless-reality] and optional [tuic]. Listing tuic as required, or moving hysteria2 to
        // optional, fails here.
        if (required != declared.intersect(requiredFloor)) {
            invalid("Compact manifest required capability floor does not match its routes.")
        }
        // This also forbids listing a kind that no route declares.
        if (required + optional != declared) {
            invalid("Compact manifest capability lists do not match its routes.")
        }
        if (supportedRoutes == 0) invalid("Compact manifest contains no supported routes.")
        val serviceClass = parsed.optString("service_class").trim()
        if (serviceClass.isEmpty()) invalid("Compact manifest service class is required.")
        val expanded = JSONObject()
        // Other top-level fields, service_class among them, are copied unchanged; only the compact
        // envelope fields are dropped.
        parsed.keys().asSequence().toList().forEach { field ->
            if (field !in setOf("schema", "codec", "legacy_sha256", "requires", "optional", "nodes")) {
                expanded.put(field, parsed.get(field))
            }
        }
        expanded.put("schema", V1_SCHEMA)
        expanded.put("catalog", buildCatalog(serviceClass, catalogIds))
        expanded.put("nodes", nodes)
        // Serialized before the digest check, but returned only if that check passes.
        val canonical = canonicalizeValue(expanded)
        // The digest covers only the floor-kind view of the expanded result, so routes of other
        // kinds and their catalog entries do not affect it.
        val expectedLegacy = sha256Hex(canonicalizeValue(legacyProjection(expanded)))
        if (expectedLegacy != legacySha256) {
            invalid("Compact manifest legacy digest does not match its projection.")
        }
        return ExpandedCompactManifest(
            payload = canonical,
            legacySHA256 = legacySha256,
            skippedOptional = omittedOptional,
        )
    }

    /**
     * Re-serializes JSON object text into the same sorted-key form that expand returns, so equal
     * content compares equal as strings.
     */
    fun canonicalize(raw: String): String =
        canonicalizeValue(JSONObject(raw))

    /**
     * Applies the floor-kind projection to already expanded manifest text; the sha256Hex of this
     * result is what legacy_sha256 must hold.
     */
    fun legacyProjection(raw: String): String =
        canonicalizeValue(legacyProjection(JSONObject(raw)))

    fun sha256Hex(raw: String): String =
        sha256Hex(raw.toByteArray(Charsets.UTF_8))

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits; byte -1 gives ff and
     * byte 10 gives 0a.
     */
    fun sha256Hex(raw: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(raw)
            .joinToString("") { byte -> ((byte.toInt() and 0xff).toString(16).padStart(2, '0')) }

    /**
     * Requires an array of non-empty strings in strictly ascending order: [a, b] passes, while [b,
     * a] and [a, a] both fail the comparison with the distinct sorted copy.
     */
    private fun capabilitySet(value: JSONObject, name: String): Set<String> {
        val items =
            value.optJSONArray(name)
                ?: invalid("Compact manifest $name must be a sorted unique string list.")
        val values =
            (0 until items.length()).map { index ->
                val item = items.opt(index)
                if (item !is String || item.isEmpty()) {
                    invalid("Compact manifest $name must be a sorted unique string list.")
                }
                item
            }
        if (values != values.distinct().sorted()) {
            invalid("Compact manifest $name must be a sorted unique string list.")
        }
        return values.toSet()
    }

    private fun routeDefaults(
        nodeId: String,
        slotKey: String,
        slot: Slot,
        endpoint: JSONObject,
    ): JSONObject {
        val server = endpoint.optString("server").trim()
        // Only integral JSON numbers are accepted; a quoted "443" yields null and fails the range
        // check below.
        val port =
            when (val value = endpoint.opt("port")) {
                is Int -> value
                is Long -> if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
                else -> null
            }
        if (server.isEmpty() || port !in 1..65535) {
            invalid("Compact transport $nodeId:$slotKey has an invalid endpoint.")
        }
        // The route id includes the trimmed server and port, as in EE:reality:h:443, while
        // catalog_id is only EE:reality and is therefore shared across endpoints.
        return JSONObject()
            .put("id", "$nodeId:$slotKey:$server:$port")
            .put("transport_id", slot.transportId)
            .put("label", slot.label)
            .put("kind", slot.kind)
            .put("priority", slot.priority)
            .put("catalog_id", "$nodeId:$slotKey")
    }

    /**
     * Nodes are ordered as the four labelled ids, then any other active node ids sorted; active
     * holds NODE:slotKey ids.
     */
    private fun buildCatalog(serviceClass: String, active: Set<String>): JSONArray {
        val activeNodes = active.mapNotNullTo(linkedSetOf()) { it.substringBefore(':').takeIf(String::isNotEmpty) }
        return JSONArray().apply {
            for (nodeId in listOf("EE", "IN", "RO", "RU") + (activeNodes - nodeLabels.keys).sorted()) {
                val nodeSlots =
                    if (nodeLabels.containsKey(nodeId)) {
                        // Labelled nodes show all five base slots plus only the active
                        // experimental ones; other nodes show only their active slots.
                        baseCatalog + experimentalCatalog.filter { "$nodeId:${it.name}" in active }
                    } else {
                        (baseCatalog + experimentalCatalog).filter { "$nodeId:${it.name}" in active }
                    }
                val transports = JSONArray()
                for (slot in nodeSlots) {
                    val catalogId = "$nodeId:${slot.name}"
                    // Example: for the free class, EE with no active routes gives five
                    // paid_required base entries, while IN in the same case gives five
                    // temporarily_unavailable ones.
                    val status = when {
                        catalogId in active -> "available"
                        serviceClass == "free" && nodeId in paidOnlyNodes -> "paid_required"
                        else -> "temporarily_unavailable"
                    }
                    transports.put(
                        JSONObject()
                            .put("id", catalogId)
                            .put("transport_id", slot.transportId)
                            .put("label", slot.label)
                            .put("kind", slot.kind)
                            .put("status", status),
                    )
                }
                put(
                    JSONObject()
                        .put("id", nodeId)
                        .put("label", nodeLabels[nodeId] ?: nodeId)
                        .put("transports", transports),
                )
            }
        }
    }

    /**
     * Keeps only routes whose kind is in requiredFloor, drops nodes left empty, and rebuilds the
     * catalog from the kept catalog ids; other top-level fields are copied unchanged.
     */
    private fun legacyProjection(expanded: JSONObject): JSONObject {
        val projectedNodes = JSONArray()
        val catalogIds = linkedSetOf<String>()
        val nodes =
            expanded.optJSONArray("nodes")
                ?: invalid("Legacy manifest projection contains no routes.")
        for (nodeIndex in 0 until nodes.length()) {
            val node = nodes.optJSONObject(nodeIndex) ?: invalid("Legacy manifest node must be an object.")
            val transports =
                node.optJSONArray("transports")
                    ?: invalid("Legacy manifest node transports must be a list.")
            val retained = JSONArray()
            for (transportIndex in 0 until transports.length()) {
                val transport =
                    transports.optJSONObject(transportIndex)
                        ?: invalid("Legacy manifest route must be an object.")
                val kind = transport.optString("kind").trim()
                if (kind.isEmpty()) invalid("Legacy manifest route kind is required.")
                if (kind in requiredFloor) {
                    val catalogId = transport.optString("catalog_id").trim()
                    if (catalogId.isEmpty()) invalid("Legacy manifest route catalog id is required.")
                    catalogIds += catalogId
                    retained.put(transport)
                }
            }
            if (retained.length() == 0) continue
            projectedNodes.put(copyObject(node).put("transports", retained))
        }
        // At least one floor-kind route must remain, so a manifest whose only routes are of other
        // kinds cannot be digested and fails expand.
        if (projectedNodes.length() == 0) {
            invalid("Legacy manifest projection contains no routes.")
        }
        val serviceClass = expanded.optString("service_class").trim()
        if (serviceClass.isEmpty()) invalid("Legacy manifest service class is required.")
        return copyObject(expanded)
            .put("catalog", buildCatalog(serviceClass, catalogIds))
            .put("nodes", projectedNodes)
    }

    /**
     * A missing key yields an empty object, so callers can merge unconditionally; a present value
     * that is not an object fails.
     */
    private fun optionalObject(value: JSONObject, name: String): JSONObject {
        if (!value.has(name)) return JSONObject()
        return value.optJSONObject(name) ?: invalid("Compact manifest $name must be an object.")
    }

    private fun rejectUnknown(value: JSONObject, allowed: Set<String>, owner: String) {
        // Unknown keys are sorted so the error message does not depend on key order.
        val unknown = value.keys().asSequence().filterNot(allowed::contains).sorted().toList()
        if (unknown.isNotEmpty()) {
            invalid("Compact manifest $owner has unknown fields: ${unknown.joinToString()}.")
        }
    }

    /**
     * Copies top-level fields into a fresh object, so later put calls on the copy leave the
     * source's top level unchanged.
     */
    private fun copyObject(value: JSONObject): JSONObject =
        JSONObject().also { copy ->
            value.keys().asSequence().toList().forEach { field -> copy.put(field, value.get(field)) }
        }

    /**
     * Source keys overwrite target keys; a nested object is replaced as a whole, not merged.
     */
    private fun merge(target: JSONObject, source: JSONObject) {
        source.keys().asSequence().toList().forEach { field -> target.put(field, source.get(field)) }
    }

    /**
     * Compares canonical text, so equal values of different numeric types, such as Int 5 and Long
     * 5, count as equal.
     */
    private fun jsonEqual(first: Any?, second: Any?): Boolean =
        canonicalizeValue(first) == canonicalizeValue(second)

    /**
     * Emits JSON with no whitespace, object keys in sorted String order and array order kept, with
     * numbers in their toString form; any other value type is rejected.
     */
    private fun canonicalizeValue(value: Any?): String =
        when (value) {
            null, JSONObject.NULL -> "null"
            is Boolean, is Number -> value.toString()
            is String -> canonicalString(value)
            is JSONArray ->
                (0 until value.length()).joinToString(separator = ",", prefix = "[", postfix = "]") { index ->
                    canonicalizeValue(value.get(index))
                }
            is JSONObject ->
                value.keys().asSequence().toSortedSet().joinToString(separator = ",", prefix = "{", postfix = "}") { field ->
                    canonicalString(field) + ":" + canonicalizeValue(value.get(field))
                }
            else -> invalid("Compact manifest contains an unsupported JSON value.")
        }

    private fun canonicalString(value: String): String =
        StringBuilder("\"").apply {
            var index = 0
            while (index < value.length) {
                val character = value[index]
                when (character) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> {
                        // A high surrogate must be followed by a low one, and a low one preceded
                        // by a high one; any lone surrogate fails, since it has no valid UTF-8
                        // form for hashing.
                        val validSurrogatePair =
                            when {
                                Character.isHighSurrogate(character) ->
                                    index + 1 < value.length && Character.isLowSurrogate(value[index + 1])
                                Character.isLowSurrogate(character) ->
                                    index > 0 && Character.isHighSurrogate(value[index - 1])
                                else -> true
                            }
                        if (!validSurrogatePair) invalid("Compact manifest contains invalid Unicode.")
                        if (character.code < 0x20) {
                            append("\\u")
                            append(character.code.toString(16).padStart(4, '0'))
                        } else {
                            append(character)
                        }
                    }
                }
                index++
            }
            append('"')
        }.toString()

    /**
     * Returning Nothing lets callers use it after ?: and lets checks such as the one on
     * routeDeltas smart-cast the value to non-null.
     */
    private fun invalid(message: String): Nothing {
        throw SubscriptionImportException(message)
    }
}
