/*
 * Models an Adobovs profile and converts it to and from JSON with org.json. Parsing requires
 * product, plus wireguard with address, privateKey and peers, and each peer's address, port and
 * publicKey; a missing one throws JSONException. Every other field falls back to a default. After
 * building the profile, the parser rejects any product other than "adobovs", ignoring case. toJson
 * writes each field back under its canonical key, so a parsed profile can be stored and read
 * again.
 */
package digital.svoboda.android.subscription

import org.json.JSONArray
import org.json.JSONObject

data class AdobovsProfile(
  val version: Int = 1,
  val product: String = "adobovs",
  val title: String = "Adobovs",
  val revision: Int = 1,
  val defaultMode: AdobovsMode = AdobovsMode.RUSSIAN_SITES,
  val modes: List<AdobovsMode> = listOf(AdobovsMode.RUSSIAN_SITES, AdobovsMode.BANK_MODE),
  val wireguard: AdobovsWireGuardEndpoint,
  val routing: AdobovsRoutingPolicy = AdobovsRoutingPolicy.defaultPolicy(),
  val dns: AdobovsDnsPolicy = AdobovsDnsPolicy.defaultPolicy(),
) {
    /**
     * Compares in lowercase, so "Adobovs" and "ADOBOVS" both pass.
     */
    fun isAdobovs(): Boolean = product.lowercase() == "adobovs"
}

fun adobovsProfileFromJson(raw: String): AdobovsProfile {
    val obj = JSONObject(raw)
    val wg = obj.getJSONObject("wireguard")
    val routing = obj.optJSONObject("routing")
    val dns = obj.optJSONObject("dns")
    // A missing "modes" array yields both modes, but an empty array yields an empty list.
    // Duplicates are kept, and unknown entries become RUSSIAN_SITES.
    val profile = AdobovsProfile(
        version = obj.optInt("version", 1),
        product = obj.getString("product"),
        title = obj.optString("title", "Adobovs"),
        revision = obj.optInt("revision", 1),
        defaultMode = AdobovsMode.fromWire(obj.optString("defaultMode", "russianSites")),
        modes = obj.optJSONArray("modes")
            ?.toStringList()
            ?.map(AdobovsMode::fromWire)
            ?: listOf(AdobovsMode.RUSSIAN_SITES, AdobovsMode.BANK_MODE),
        wireguard = AdobovsWireGuardEndpoint(
            id = wg.optString("id", "ru-wg-fast"),
            label = wg.optString("label", "Russia Fast"),
            mtu = wg.optInt("mtu", 1420),
            address = wg.getJSONArray("address").toStringList(),
            privateKey = wg.getString("privateKey"),
            peers = wg.getJSONArray("peers").toPeerList(),
        ),
        routing = routing?.let {
            // Each routing list falls back to its own default when absent, so a partial "routing"
            // object keeps the defaults for the lists it omits.
            AdobovsRoutingPolicy(
                russianDomains = it.optJSONArray("russianDomains")?.toStringList()
                    ?: AdobovsRoutingPolicy.defaultPolicy().russianDomains,
                russianDomainSuffixes = it.optJSONArray("russianDomainSuffixes")?.toStringList()
                    ?: AdobovsRoutingPolicy.defaultPolicy().russianDomainSuffixes,
                directDomains = it.optJSONArray("directDomains")?.toStringList()
                    ?: AdobovsRoutingPolicy.defaultPolicy().directDomains,
            )
        } ?: AdobovsRoutingPolicy.defaultPolicy(),
        dns = dns?.let {
            AdobovsDnsPolicy(
                russianServer = it.optString("russianServer", "8.8.8.8"),
                final = it.optString("final", "local"),
            )
        } ?: AdobovsDnsPolicy.defaultPolicy(),
    )
    // require throws IllegalArgumentException when the product check fails.
    require(profile.isAdobovs()) { "The Adobovs profile is not valid." }
    return profile
}

fun AdobovsProfile.toJson(): JSONObject {
    return JSONObject()
        .put("version", version)
        .put("product", product)
        .put("title", title)
        .put("revision", revision)
        .put("defaultMode", defaultMode.wireValue)
        .put("modes", JSONArray(modes.map { it.wireValue }))
        .put("wireguard", wireguard.toJson())
        .put("routing", routing.toJson())
        .put("dns", dns.toJson())
}

private fun AdobovsWireGuardEndpoint.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("label", label)
        .put("mtu", mtu)
        .put("address", JSONArray(address))
        .put("privateKey", privateKey)
        .put("peers", JSONArray(peers.map { it.toJson() }))
}

private fun AdobovsWireGuardPeer.toJson(): JSONObject {
    return JSONObject()
        .put("address", address)
        .put("port", port)
        .put("publicKey", publicKey)
        .put("allowedIPs", JSONArray(allowedIps))
        .apply { persistentKeepaliveInterval?.let { put("persistentKeepaliveInterval", it) } }
}

private fun AdobovsRoutingPolicy.toJson(): JSONObject {
    return JSONObject()
        .put("russianDomains", JSONArray(russianDomains))
        .put("russianDomainSuffixes", JSONArray(russianDomainSuffixes))
        .put("directDomains", JSONArray(directDomains))
}

private fun AdobovsDnsPolicy.toJson(): JSONObject {
    return JSONObject()
        .put("russianServer", russianServer)
        .put("final", final)
}

/**
 * Skips blank entries. Non-string entries such as numbers are kept in their text form through
 * optString.
 */
private fun JSONArray.toStringList(): List<String> {
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index)
            if (value.isNotBlank()) {
                add(value)
            }
        }
    }
}

private fun JSONArray.toPeerList(): List<AdobovsWireGuardPeer> {
    return buildList {
        for (index in 0 until length()) {
            // A peer entry that is not an object throws, which fails the whole profile parse.
            val peer = getJSONObject(index)
            add(
                AdobovsWireGuardPeer(
                    address = peer.getString("address"),
                    port = peer.getInt("port"),
                    publicKey = peer.getString("publicKey"),
                    // Accepts several spellings of the same key.
                    allowedIps = peer.firstArray("allowedIPs", "allowedIps", "allowed_ips")
                        ?.toStringList()
                        ?: listOf("0.0.0.0/0"),
                    persistentKeepaliveInterval = peer.nullableInt(
                        "persistentKeepaliveInterval",
                        "persistent_keepalive_interval",
                    ),
                ),
            )
        }
    }
}

private fun JSONObject.firstArray(vararg names: String): JSONArray? {
    // Returns the first name whose value is an array. A name holding a non-array value is skipped,
    // not treated as an error.
    return names.firstNotNullOfOrNull { optJSONArray(it) }
}

private fun JSONObject.nullableInt(vararg names: String): Int? {
    // An explicit JSON null moves on to the next name. A present but non-numeric value gives 0
    // through optInt.
    return names.firstNotNullOfOrNull { name ->
        if (has(name) && !isNull(name)) optInt(name) else null
    }
}
