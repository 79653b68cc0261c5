/*
 * Keeps the imported access profile, either a node list with signed manifest metadata or a single
 * Adobovs profile, in one encrypted blob handled by SecureSubscriptionStorage. Route selection,
 * the connected node id and startup-refresh bookkeeping stay in a private SharedPreferences file.
 * Every secret read goes through secretState, which also moves older plain-preference keys into
 * the blob and sets storageWarning when storage cannot be opened or cleaned up. Profile writes
 * pass through a SubscriptionWriteFence: a caller begins an exclusive write or refresh guard, then
 * an accept method re-checks currency before saveRouteProfile or saveAdobovsProfile runs.
 * Selection, import, startup and clear operations are synchronized on this object, and changes to
 * profile or selection bump the changes counter.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.content.SharedPreferences
import digital.svoboda.android.diagnostics.AccessReportProfile
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores imported user access and transactional profile-load state in one place.
 *
 * Never log the full subscription URL.
 */
internal object SubscriptionStore {

    @Volatile
    private var storageWarning: String? = null

    /**
     * The value carries no data; collectors treat each new number as a signal to reload from
     * storage.
     */
    private val changed = MutableStateFlow(0L)
    val changes: StateFlow<Long> = changed
    /**
     * One fence is shared by every profile writer, and all calls into it happen under this
     * object's lock.
     */
    private val profileWrites = SubscriptionWriteFence()

    /**
     * StateFlow skips a value equal to the current one, so each call bumps a counter instead of
     * setting a flag, which keeps every call observable.
     */
    private fun notifyChanged() {
        changed.value += 1
    }

    /**
     * Reads the selected id, automatic flag and legacy revision from one preferences object, so
     * callers get a paired view. A missing revision key defaults to -1 and also ends up null; a
     * stored 4 stays 4.
     */
    internal fun persistedPreferences(preferences: SharedPreferences): PersistedPreferences =
        PersistedPreferences(
            selectedNodeId = preferences.getString(KEY_SELECTED_NODE_ID, null),
            automaticCrossNodeSelection = preferences.getBoolean(KEY_AUTOMATIC_CROSS_NODE_SELECTION, false),
            // A negative stored revision means none was saved.
            legacyManifestRevision = preferences.getInt(KEY_MANIFEST_REVISION, -1).takeIf { it >= 0 },
        )

    /**
     * Returns an empty list when nothing is saved, when the JSON cannot be parsed, or when
     * secretState fell back to an empty SecretState after a storage error.
     */
    fun loadNodes(context: Context): List<ImportedVlessNode> =
        decodeNodes(secretState(context).nodesJson)

    /**
     * runCatching wraps the whole loop, so a single malformed entry, such as one missing "port",
     * discards the entire list rather than just that node.
     */
    private fun decodeNodes(raw: String?): List<ImportedVlessNode> {
        if (raw == null) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList { for (i in 0 until arr.length()) add(toNode(arr.getJSONObject(i))) }
        }.getOrElse { emptyList() }
    }

    /**
     * Reads the raw preference without the normalization that selection() performs, so the id may
     * name a node that loadNodes no longer returns.
     */
    fun selectedNodeId(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_NODE_ID, null)

    /**
     * Normalizes and persists the current selection without changing the service lifecycle.
     */
    @Synchronized
    fun migrateSelection(context: Context) {
        // Called only for its side effect: selection() writes preferences back when the stored
        // origin is missing or unknown, or when the migrated id differs from the stored one.
        selection(context)
    }

    /** Reads every profile field under the same storage lock used by migration/writes. */
    @Synchronized
    fun uiSnapshot(context: Context): UiSnapshot = UiSnapshot(
        nodes = loadNodes(context),
        profile = loadAdobovsProfile(context),
        selectedId = selectedNodeId(context),
        source = sourceUrl(context),
    )

    /** The node last recorded as connected. */
    fun connectedNodeId(context: Context): String? =
        prefs(context).getString(KEY_CONNECTED_NODE_ID, null)

    /**
     * Computes the effective route choice from the saved nodes and preferences and writes it back
     * when it changed. Callers that have already decoded the nodes pass them in, so the selection
     * and their list come from the same read.
     */
    private fun selection(
        context: Context,
        nodes: List<ImportedVlessNode> = loadNodes(context),
    ): RouteSelection {
        val prefs = prefs(context)
        val persisted = persistedPreferences(prefs)
        // A missing or unrecognized origin name becomes null. It is still passed to
        // migrateRouteSelection and then forces a write-back below.
        val origin = prefs.getString(KEY_SELECTION_ORIGIN, null)?.let { stored ->
            SelectionOrigin.entries.firstOrNull { it.name == stored }
        }
        // Only here does an empty list count as unreadable rather than empty: with a warning set,
        // the stored id is returned and nothing is written. Example: stored id "a", no origin,
        // automatic flag true gives RouteSelection("a", AUTOMATIC_FALLBACK).
        if (nodes.isEmpty() && storageWarning != null) {
            // Do not erase a known choice merely because the encrypted payload is unreadable.
            return RouteSelection(
                persisted.selectedNodeId,
                origin ?: if (persisted.automaticCrossNodeSelection) {
                    SelectionOrigin.AUTOMATIC_FALLBACK
                } else {
                    SelectionOrigin.MANUAL
                },
            )
        }
        // The helper receives the raw stored fields; its result decides whether the preferences
        // are rewritten below.
        val current = migrateRouteSelection(
            oldNodes = nodes,
            selectedId = persisted.selectedNodeId,
            oldAutomatic = persisted.automaticCrossNodeSelection,
            origin = origin,
        )
        // The write is skipped only when an origin was already stored and the id is unchanged. A
        // missing origin always causes one write, after which later calls return here while the id
        // stays the same.
        if (origin != null && current.nodeId == persisted.selectedNodeId) {
            return current
        }
        // If the commit fails, the old preferences stay on disk, but the computed selection is
        // still returned and readers are notified, while storageWarning tells the user.
        if (!prefs.edit().writeSelection(current).commit()) {
            storageWarning = "Route selection could not be saved."
        }
        notifyChanged()
        return current
    }

    /**
     * Keeps the boolean flag in step with the origin, so persistedPreferences readers and the
     * unreadable-storage branch of selection() rebuild the same origin.
     */
    private fun SharedPreferences.Editor.writeSelection(selection: RouteSelection): SharedPreferences.Editor =
        putString(KEY_SELECTED_NODE_ID, selection.nodeId)
            .putString(KEY_SELECTION_ORIGIN, selection.origin.name)
            .putBoolean(
                KEY_AUTOMATIC_CROSS_NODE_SELECTION,
                selection.origin == SelectionOrigin.AUTOMATIC_FALLBACK,
            )

    /**
     * Records a startup refresh attempt for [sourceUrl] when one is due; returns whether
     * the attempt was claimed and saved.
     */
    @Synchronized
    fun claimStartupRefresh(context: Context, sourceUrl: String, nowMillis: Long): Boolean {
        // URLs without a canonical identity never claim a refresh.
        val identity = SubscriptionIdentity.fromUrl(sourceUrl) ?: return false
        // Only a SHA-256 of the identity is stored, so the preference never holds the URL. "%02x"
        // turns each byte into two lowercase hex digits, giving a 64-character string.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        val prefs = prefs(context)
        // An earlier attempt counts only if it was recorded for the same digest. For a different
        // source or no record, startupRefreshDue gets null.
        val lastAttempt = prefs.getLong(KEY_REFRESH_ATTEMPT, -1L)
        val predecessor = lastAttempt.takeIf {
            it >= 0L && prefs.getString(KEY_REFRESH_SOURCE, null) == digest
        }
        if (!startupRefreshDue(nowMillis, predecessor)) return false
        // Returns the commit result, so a failed write reports the attempt as not claimed.
        return prefs.edit()
            .putString(KEY_REFRESH_SOURCE, digest)
            .putLong(KEY_REFRESH_ATTEMPT, nowMillis)
            .commit()
    }

    /** Current subscription URL, or null when none is saved. */
    fun sourceUrl(context: Context): String? =
        secretState(context).sourceUrl?.trim()?.takeIf { it.isNotBlank() }

    /** Latest valid signed list revision. */
    fun manifestRevision(context: Context): Int? =
        secretState(context).manifestFloorRevision

    /** The signed coarse service class which no route candidate may silently cross. */
    fun serviceClass(context: Context): String? =
        secretState(context).serviceClass

    /**
     * Returns the stored flag as-is, without running the normalization in selection().
     */
    fun automaticCrossNodeSelection(context: Context): Boolean {
        val prefs = prefs(context)
        return persistedPreferences(prefs).automaticCrossNodeSelection
    }

    /** Saved revision, only when it belongs to [sourceUrl]. */
    fun manifestRevision(context: Context, sourceUrl: String?): Int? {
        // Example: a floor saved for source A and asked about source B gives null, as does a URL
        // with no canonical identity.
        val identity = SubscriptionIdentity.fromUrl(sourceUrl) ?: return null
        val state = secretState(context)
        return state.manifestFloorRevision.takeIf { state.manifestFloorIdentity == identity }
    }

    /**
     * Returns the exact verified content digest for the equal-revision refresh guard.
     */
    fun manifestContentFloor(context: Context, sourceUrl: String?): ManifestContentFloor? {
        // manifestContentFloor can throw IllegalArgumentException when the saved digests are
        // inconsistent; this method does not catch it.
        val identity = SubscriptionIdentity.fromUrl(sourceUrl) ?: return null
        val state = secretState(context)
        if (state.manifestFloorIdentity != identity) return null
        return state.manifestContentFloor()
    }

    /** Saved manifest facts for one source; empty when none apply. */
    internal data class SavedManifestPolicy(
        val revision: Int? = null,
        val contentFloor: ManifestContentFloor? = null,
        val origins: List<String> = emptyList(),
    )

    /**
     * Every field stays empty unless the source identity matches and a revision is saved;
     * exceptions from manifestContentFloor propagate.
     */
    internal fun savedManifestPolicy(context: Context, sourceUrl: String?): SavedManifestPolicy =
        secretState(context).manifestPolicyFor(sourceUrl)

    /** Saved diagnostic origins for the same verified source. */
    fun subscriptionOrigins(context: Context, sourceUrl: String?): List<String> =
        savedManifestPolicy(context, sourceUrl).origins

    /**
     * Returns the saved origins whichever source they were stored for.
     */
    fun subscriptionOrigins(context: Context): List<String> =
        secretState(context).subscriptionOriginsJson.decodedOrigins()

    /**
     * A null, unparsable or non-array value gives an empty list, and blank entries are skipped:
     * ["a","","b"] decodes to [a, b].
     */
    private fun String?.decodedOrigins(): List<String> =
        this?.let { raw ->
            runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            }.getOrElse { emptyList() }
        }.orEmpty()

    /** Complete automatic route list from one atomically-read profile and durable selection. */
    @Synchronized
    fun connectionCandidates(context: Context): List<ImportedVlessNode> {
        // The nodes are decoded once and handed to selection(), so the candidates and the
        // selection come from the same read.
        val nodes = loadNodes(context)
        val selection = selection(context, nodes)
        // manualSelection is true only for the MANUAL origin; AUTOMATIC_FALLBACK counts as
        // automatic.
        return nodes.automaticConnectionCandidates(
            selectedNodeId = selection.nodeId,
            serviceClass = serviceClass(context),
            manualSelection = selection.origin == SelectionOrigin.MANUAL,
        )
    }

    /** Immutable startup facts; route, enforcement and diagnostics cannot come from torn reloads. */
    internal data class StartupProfile(
        val profile: AdobovsProfile?,
        val candidates: List<ImportedVlessNode>,
        val manifestFloor: ManifestContentFloor?,
        val serviceClass: String?,
        val manualSelection: Boolean = false,
        val reportProfile: AccessReportProfile? = null,
        val source: String? = null,
        val manifestRevision: Int? = manifestFloor?.revision,
    ) {
        /**
         * Recovery continues only if neither snapshot is manual and every routing input is equal.
         * Candidates are compared as sets, so [a,b] and [b,a] match.
         */
        fun matchesRecoveryScope(current: StartupProfile): Boolean =
            !manualSelection &&
                !current.manualSelection &&
                source == current.source &&
                manifestRevision == current.manifestRevision &&
                manifestFloor == current.manifestFloor &&
                serviceClass == current.serviceClass &&
                candidates.toSet() == current.candidates.toSet()

        /**
         * Needs a strictly newer revision with a matching content floor and at least one node.
         * Example: current 7, incoming 8 with floor revision 8 gives true; incoming 7, or a floor
         * revision of 7, gives false. A missing revision on either side rejects.
         */
        fun acceptsRecoveryRevision(replacement: ImportedAccessProfile.SvobodaRoutes): Boolean {
            val current = manifestRevision ?: return false
            val incoming = replacement.manifestRevision ?: return false
            return !manualSelection && source != null && incoming > current &&
                replacement.manifestContentFloor?.revision == incoming &&
                replacement.nodes.isNotEmpty()
        }
    }

    /** Atomically selects one VPN-start profile without starting a network read under the lock. */
    @Synchronized
    internal fun startupProfile(context: Context): StartupProfile {
        // One secretState read, so every field below comes from the same decrypted snapshot.
        val state = secretState(context)
        // A decodable Adobovs profile wins outright, with no candidates, floor or service class.
        // An undecodable one falls through to node routing.
        state.adobovsProfileJson?.let { raw ->
            decodeAdobovsProfile(raw)?.let { return StartupProfile(it, emptyList(), null, null) }
        }
        // The selection() call may write normalized preferences as part of building this snapshot.
        val nodes = decodeNodes(state.nodesJson)
        val selection = selection(context, nodes)
        val manualSelection = selection.origin == SelectionOrigin.MANUAL
        val candidates = nodes.automaticConnectionCandidates(
            selection.nodeId,
            state.serviceClass,
            manualSelection,
        )
        // Inconsistent saved digests make manifestPolicyFor throw; runCatching turns that into a
        // null floor and a null revision, so startup still gets candidates.
        val policy = runCatching { state.manifestPolicyFor(state.sourceUrl) }.getOrNull()
        val manifestFloor = policy?.contentFloor
        // Passing policy.revision keeps a revision taken from legacy preferences even when no
        // content floor exists; the default parameter would drop it.
        return StartupProfile(
            profile = null,
            candidates = candidates,
            manifestFloor = manifestFloor,
            serviceClass = state.serviceClass,
            manualSelection = manualSelection,
            reportProfile = runCatching {
                // A failure here only leaves reportProfile null and does not affect the routing
                // facts.
                AccessReportProfile.from(
                    state.sourceUrl,
                    state.manifestFormat,
                    manifestFloor,
                    nodes,
                )
            }.getOrNull(),
            source = state.sourceUrl,
            manifestRevision = policy?.revision,
        )
    }

    /** Current reporting authority, checked under the same lock as import and deletion. */
    @Synchronized
    internal fun currentReportAccessDigest(context: Context): String? =
        runCatching {
            // A digest exists only when node routing is active, the manifest format is known and a
            // content floor applies to the current source. Any exception, including one from
            // manifestContentFloor, yields null.
            val state = secretState(context)
            if (
                state.adobovsProfileJson == null &&
                state.manifestFormat != null &&
                state.manifestPolicyFor(state.sourceUrl).contentFloor != null
            ) {
                AccessReportProfile.accessDigest(state.sourceUrl)
            } else {
                null
            }
        }.getOrNull()

    /** Node for the current durable route preference. */
    @Synchronized
    fun loadSelectedNode(context: Context): ImportedVlessNode? =
        loadNodes(context).primaryNode(selection(context).nodeId)

    /**
     * Null when nothing is saved or when the saved JSON does not decode.
     */
    fun loadAdobovsProfile(context: Context): AdobovsProfile? =
        decodeAdobovsProfile(secretState(context).adobovsProfileJson)

    private fun decodeAdobovsProfile(raw: String?): AdobovsProfile? =
        raw?.let { runCatching { adobovsProfileFromJson(it) }.getOrNull() }

    /**
     * Non-null when saved access could not be read or stored cleanly, so the user can be told.
     */
    fun storageWarning(): String? = storageWarning

    /**
     * True when there is a saved profile or node list usable for routing.
     */
    fun hasAnyProfile(context: Context): Boolean =
        loadAdobovsProfile(context) != null || loadNodes(context).isNotEmpty()

    /**
     * Starts an exclusive write with no earlier refresh guard.
     */
    @Synchronized
    internal fun beginProfileWrite() = profileWrites.beginExclusive()

    /** Starts an exclusive profile write from an earlier refresh guard. */
    @Synchronized
    internal fun beginProfileWrite(expected: SubscriptionWriteFence.Refresh?) =
        profileWrites.beginExclusive(expected)

    /**
     * Starts a refresh guard for an external import and reports whether it replaces saved access.
     */
    @Synchronized
    internal fun inspectExternalImport(context: Context, source: String): ExternalImportReview? {
        // If the fence gives no refresh guard, no review is produced.
        val guard = profileWrites.beginRefresh() ?: return null
        val state = secretState(context)
        // Treat unreadable state as possibly holding an access link, never as a clean slate.
        val hasSavedAccess = !state.isEmpty || storageWarning != null
        // The guard goes back to the caller, and the confirmation decision is left to
        // CanonicalSubscriptionLink, using the saved and incoming URLs.
        return ExternalImportReview(
            guard = guard,
            requiresConfirmation = CanonicalSubscriptionLink.needsReplacementConfirmation(
                hasSavedAccess,
                state.sourceUrl,
                source,
            ),
        )
    }

    /** Authorizes only a guarded retry after a storage/import failure. */
    @Synchronized
    internal fun profileRetryGuard(
        ticket: SubscriptionWriteFence.Exclusive,
    ) = profileWrites.retryGuard(ticket)

    /** Starts a guarded profile refresh. */
    @Synchronized
    internal fun beginProfileRefresh() = profileWrites.beginRefresh()

    /**
     * Hands the exclusive ticket back to the fence.
     */
    @Synchronized internal fun finishProfileWrite(ticket: SubscriptionWriteFence.Exclusive) =
        profileWrites.finish(ticket)

    /**
     * The save runs only inside the fence's accept, which decides from the ticket and
     * stillCurrent; the Boolean is accept's result.
     */
    @Synchronized
    internal fun acceptProfileWrite(
        context: Context,
        ticket: SubscriptionWriteFence.Exclusive,
        sourceUrl: String?,
        profile: ImportedAccessProfile,
        stillCurrent: () -> Boolean,
    ): Boolean = profileWrites.accept(ticket, stillCurrent) {
        // Each save writes a fresh SecretState without the other kind's fields, so a route profile
        // replaces an Adobovs profile and the other way round.
        when (profile) {
            is ImportedAccessProfile.SvobodaRoutes -> saveRouteProfile(context, sourceUrl, profile)
            is ImportedAccessProfile.Adobovs -> saveAdobovsProfile(context, profile.profile)
        }
    }

    /**
     * Adds a check that the saved URL, trimmed, still equals the refreshed one. A refresh started
     * before the user cleared or imported another link therefore cannot overwrite it.
     */
    @Synchronized
    internal fun acceptRefresh(
        context: Context,
        ticket: SubscriptionWriteFence.Ticket,
        sourceUrl: String,
        profile: ImportedAccessProfile.SvobodaRoutes,
        stillCurrent: () -> Boolean,
    ): Boolean = profileWrites.accept(
        ticket,
        stillCurrent = { this.sourceUrl(context) == sourceUrl && stillCurrent() },
    ) {
        // The source passed to the save is the refreshed URL that the currency check compared.
        saveRouteProfile(context, sourceUrl, profile)
    }

    /** Returns only already-current recovery facts; every snapshot-sensitive check is atomic here. */
    @Synchronized
    internal fun acceptRecoveryRefresh(
        context: Context,
        ticket: SubscriptionWriteFence.Refresh,
        before: StartupProfile,
        profile: ImportedAccessProfile.SvobodaRoutes,
        stillCurrent: () -> Boolean,
    ): StartupProfile? {
        // A snapshot without a source, or a replacement that is not strictly newer, is rejected
        // before the fence is used.
        val source = before.source ?: return null
        if (!before.acceptsRecoveryRevision(profile)) return null
        // The scope check re-reads startupProfile under the lock right before saving, so any
        // change to source, revision, floor, service class or candidates, or a switch to manual
        // selection, cancels recovery. On success a fresh snapshot of the saved data is returned.
        return acceptRefresh(context, ticket, source, profile) {
            stillCurrent() && before.matchesRecoveryScope(startupProfile(context))
        }
            .takeIf { it }
            ?.let { startupProfile(context) }
    }

    /**
     * Copies the route profile's fields into saveNodes; the signed-metadata checks happen there.
     */
    private fun saveRouteProfile(
        context: Context,
        sourceUrl: String?,
        profile: ImportedAccessProfile.SvobodaRoutes,
    ) {
        saveNodes(
            context = context,
            nodes = profile.nodes,
            sourceUrl = sourceUrl,
            manifestRevision = profile.manifestRevision,
            serviceClass = profile.serviceClass,
            subscriptionOrigins = profile.subscriptionOrigins,
            manifestFormat = profile.manifestFormat,
            manifestContentFloor = profile.manifestContentFloor,
        )
    }

    /**
     * Stores imported nodes, the signed manifest metadata and the subscription URL.
     * The URL is secret material and must not be logged.
     *
     * [manifestRevision] is set only for signed imports, which must also carry their
     * manifest format and a content floor of the same revision.
     */
    private fun saveNodes(
        context: Context,
        nodes: List<ImportedVlessNode>,
        sourceUrl: String?,
        manifestRevision: Int?,
        serviceClass: String?,
        subscriptionOrigins: List<String>?,
        manifestFormat: ManifestFormat?,
        manifestContentFloor: ManifestContentFloor?,
    ) {
        // The nodes are encoded before validation, but nothing is written until every check below
        // passes.
        val arr = JSONArray().apply { nodes.forEach { put(toJson(it)) } }
        val cleanUrl = sourceUrl?.trim()?.takeIf { it.isNotEmpty() }
        // A signed import must map to a canonical identity; otherwise IllegalArgumentException is
        // thrown before any write.
        val sourceIdentity = if (manifestRevision != null) {
            SubscriptionIdentity.fromUrl(cleanUrl)
                ?: throw IllegalArgumentException("A signed route list requires a canonical subscription URL.")
        } else {
            null
        }
        // Rule: either format, floor and revision are all present with equal revisions, or none
        // are. Revision 5 with floor revision 5 passes; floor revision 4 throws.
        if (manifestRevision != null) {
            require(manifestFormat != null) {
                "A signed route list requires its verified manifest format."
            }
            require(manifestContentFloor != null && manifestContentFloor.revision == manifestRevision) {
                "A signed route list requires its verified content floor."
            }
        } else {
            require(manifestFormat == null && manifestContentFloor == null) {
                "An unsigned route list cannot carry signed manifest metadata."
            }
        }
        // The previous state is read before anything is overwritten.
        val current = secretState(context)
        // Only signed imports whose identity equals the saved floor identity count as the same
        // source.
        val sameSource = sourceIdentity != null && current.manifestFloorIdentity == sourceIdentity
        // selection() still sees the old nodes and preferences here; reconciled gets the new nodes
        // and whether the manifest changed.
        val selection = selection(context).reconciled(
            nodes = nodes,
            newManifest = isNewSelectionManifest(
                oldIdentity = current.manifestFloorIdentity,
                oldRevision = current.manifestFloorRevision,
                newIdentity = sourceIdentity,
                newRevision = manifestRevision,
            ),
        )
        // An earlier floor is considered only for the same source; a new source starts from the
        // accepted floor.
        val storedFloor = manifestContentFloor?.let {
            advanceManifestContentFloor(
                previousRevision = if (sameSource) current.manifestFloorRevision else null,
                previousContentFloor = if (sameSource) current.manifestContentFloor() else null,
                acceptedContentFloor = it,
            )
        }
        val encodedNodes = arr.toString()
        // When no origins are supplied, the saved ones are kept if the identities are equal. Two
        // null identities from unsigned imports also count as equal.
        val encodedSubscriptionOrigins = JSONArray(
            subscriptionOrigins ?: if (current.manifestFloorIdentity == sourceIdentity) {
                this.subscriptionOrigins(context)
            } else {
                emptyList()
            },
        ).toString()
        // The revision and digests saved come from the advanced floor, not the raw argument;
        // unsigned imports save them as null.
        val savedRevision = storedFloor?.revision
        val savedLegacyDigest = storedFloor?.legacySHA256
        val savedCompactV2Digest = storedFloor?.compactV2SHA256
        val trimmedServiceClass = serviceClass?.trim()?.takeIf { it.isNotEmpty() }
        // A fresh SecretState replaces the whole blob, dropping any Adobovs profile; a successful
        // write clears storageWarning.
        saveSecretState(
            context,
            SecretState(
                nodesJson = encodedNodes,
                sourceUrl = cleanUrl,
                subscriptionOriginsJson = encodedSubscriptionOrigins,
                manifestFloorIdentity = sourceIdentity,
                manifestFloorRevision = savedRevision,
                manifestFloorLegacySHA256 = savedLegacyDigest,
                manifestFloorCompactV2SHA256 = savedCompactV2Digest,
                serviceClass = trimmedServiceClass,
                manifestFormat = manifestFormat,
            ),
        )
        // The selection and the removal of the legacy plain keys go in one commit; the connected
        // node id is left as it is.
        val committed = prefs(context).edit()
            .writeSelection(selection)
            .remove(KEY_NODES)
            .remove(KEY_ADOBOVS_PROFILE)
            .remove(KEY_SOURCE_URL)
            .remove(KEY_MANIFEST_REVISION)
            .commit()
        // Notify readers once the profile fields are durable, before failing on the preference commit.
        notifyChanged()
        // Throws IllegalStateException after the secret blob has already been replaced.
        check(committed) { "Subscription metadata could not be committed." }
    }

    /**
     * Writes a blob holding only the Adobovs profile, dropping the nodes, URL and manifest
     * metadata.
     */
    private fun saveAdobovsProfile(context: Context, profile: AdobovsProfile) {
        saveSecretState(
            context,
            SecretState(adobovsProfileJson = profile.toJson().toString()),
        )

        // The selection keys are removed too, since this profile has no nodes. Unlike saveNodes,
        // readers are notified only after the check passes.
        val committed = prefs(context).edit()
            .remove(KEY_NODES)
            .remove(KEY_ADOBOVS_PROFILE)
            .remove(KEY_SELECTED_NODE_ID)
            .remove(KEY_SELECTION_ORIGIN)
            .remove(KEY_AUTOMATIC_CROSS_NODE_SELECTION)
            .remove(KEY_SOURCE_URL)
            .remove(KEY_MANIFEST_REVISION)
            .commit()
        check(committed) { "Subscription metadata could not be committed." }
        notifyChanged()
    }

    /**
     * Updates route preference without reporting a VPN operation.
     */
    @Synchronized
    fun selectNode(context: Context, nodeId: String): SelectionWrite {
        // Unknown ids are refused without writing or notifying.
        if (loadNodes(context).none { it.id == nodeId }) return SelectionWrite.MISSING_ROUTE
        // A user choice is always MANUAL, which also writes the automatic flag as false.
        val committed =
            prefs(context).edit().writeSelection(RouteSelection(nodeId, SelectionOrigin.MANUAL)).commit()
        if (!committed) {
            storageWarning = "Route preference could not be saved. VPN connection was not changed."
        }
        // Readers are notified even on failure, so the UI can show the warning.
        notifyChanged()
        return if (committed) SelectionWrite.SAVED else SelectionWrite.STORAGE_FAILURE
    }

    /**
     * Marks [nodeId] as the confirmed connection target.
     */
    fun recordConnectedNode(context: Context, nodeId: String): Boolean {
        // synchronized(this) locks the same monitor as the @Synchronized methods of this object.
        synchronized(this) {
            val routeExists = loadNodes(context).any { it.id == nodeId }
            if (!routeExists) return false
            // The result of connected() is stored together with the connected id in a single
            // commit.
            val confirmed = selection(context).connected(nodeId)
            val committed = prefs(context).edit()
                .writeSelection(confirmed)
                .putString(KEY_CONNECTED_NODE_ID, nodeId)
                .commit()
            if (!committed) storageWarning = "Connected route preference could not be saved."
            notifyChanged()
            return committed
        }
    }

    /** Forgets the profile and VPN bearer material. */
    @Synchronized
    fun clear(context: Context) {
        // Invalidate pending writes so a slow import cannot restore the cleared profile.
        profileWrites.invalidate()
        // The secure blob is cleared before the preferences.
        SecureSubscriptionStorage.production.clear(context)
        // clear() removes every key in this preferences file, including refresh bookkeeping and
        // the connected id.
        val committed = prefs(context).edit().clear().commit()
        check(committed) { "Subscription metadata could not be cleared." }
        // Clearing is a successful destructive cleanup, not a migration warning.
        storageWarning = null
        notifyChanged()
    }

    /**
     * Private to the app; every plain key below lives in this one file.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Uses the production storage and this object's preferences.
     */
    private fun secretState(context: Context): SecretState {
        val secureStorage = SecureSubscriptionStorage.production
        return secretState(context, secureStorage, prefs(context))
    }

    /**
     * Returns the encrypted state when one exists; otherwise it builds one from legacy plain keys
     * and tries to move it into secure storage.
     */
    internal fun secretState(
        context: Context,
        secureStorage: SecureSubscriptionStorage,
        preferences: SharedPreferences,
    ): SecretState {
        try {
            // Decoding errors fall into the catch below, like read errors.
            secureStorage.read(context)?.let { encoded ->
                val stored = SecretState.decode(encoded)
                // If the blob has no revision but legacy preferences hold one and the URL is
                // canonical, the revision is adopted and the blob rewritten.
                val state = stored.withLegacyManifestRevision(persistedPreferences(preferences).legacyManifestRevision)
                if (state != stored) saveSecretState(context, state, secureStorage)
                // Each successful read removes the legacy keys again and resets the warning to
                // match the result.
                val cleaned = preferences.edit()
                    .remove(KEY_NODES)
                    .remove(KEY_ADOBOVS_PROFILE)
                    .remove(KEY_SOURCE_URL)
                    .remove(KEY_MANIFEST_REVISION)
                    .commit()
                storageWarning = if (cleaned) {
                    null
                } else {
                    "Secure access is active, but an obsolete local copy could not be removed."
                }
                return state
            }
        } catch (e: Exception) {
            // Any failure while reading, decoding or rewriting the blob, or committing the
            // cleanup, ends here and returns an empty state with a warning.
            storageWarning = "Saved access is unavailable because secure storage could not be opened. " +
                "Import the access link again."
            // Fail closed.
            return SecretState()
        }

        // No blob exists, so the state is built from plaintext legacy keys.
        val legacy = persistedPreferences(preferences)
        val state = SecretState(
            nodesJson = preferences.getString(KEY_NODES, null),
            adobovsProfileJson = preferences.getString(KEY_ADOBOVS_PROFILE, null),
            sourceUrl = preferences.getString(KEY_SOURCE_URL, null),
        ).withLegacyManifestRevision(legacy.legacyManifestRevision)
        // Nothing is saved anywhere: a clean empty state with no warning.
        if (state.isEmpty) {
            storageWarning = null
            return state
        }

        return try {
            // The blob is written first and plaintext removed after. A failed removal throws, and
            // the catch keeps the state with a warning.
            saveSecretState(context, state, secureStorage)
            val cleaned = preferences.edit()
                .remove(KEY_NODES)
                .remove(KEY_ADOBOVS_PROFILE)
                .remove(KEY_SOURCE_URL)
                .remove(KEY_MANIFEST_REVISION)
                .commit()
            check(cleaned) { "Legacy subscription state could not be removed." }
            state
        } catch (e: Exception) {
            storageWarning = "Access is available, but secure storage migration did not finish. " +
                "Do not remove the app; try importing the link again."
            // Use it in memory now; the next successful encrypted save removes the plaintext.
            state
        }
    }

    /**
     * Writes through the production secure storage.
     */
    private fun saveSecretState(context: Context, state: SecretState) =
        saveSecretState(context, state, SecureSubscriptionStorage.production)

    private fun saveSecretState(
        context: Context,
        state: SecretState,
        secureStorage: SecureSubscriptionStorage,
    ) {
        secureStorage.write(context, state.encode())
        // Any successful encrypted write clears earlier warnings, including those set by failed
        // selection writes.
        storageWarning = null
    }

    /**
     * Nullable fields are stored as explicit JSON null; each key matches the one toNode reads.
     */
    private fun toJson(node: ImportedVlessNode): JSONObject = JSONObject()
        .put("id", node.id)
        .put("transport", node.transport.wireValue)
        .put("title", node.title)
        .putNullable("nodeCode", node.nodeCode)
        .putNullable("nodeLabel", node.nodeLabel)
        .put("server", node.server)
        .put("port", node.port)
        .putNullable("uuid", node.uuid)
        .putNullable("flow", node.flow)
        .put("serverName", node.serverName)
        .putNullable("publicKey", node.publicKey)
        .put("shortId", node.shortId)
        .put("fingerprint", node.fingerprint)
        .putNullable("password", node.password)
        .putNullable("username", node.username)
        .put("insecure", node.insecure)
        .put("alpn", JSONArray(node.alpn))
        .putNullable("obfsType", node.obfsType)
        .putNullable("obfsPassword", node.obfsPassword)
        .putNullable("upMbps", node.upMbps)
        .putNullable("downMbps", node.downMbps)
        .put("quic", node.quic)
        .put("udpOverTcp", node.udpOverTcp)
        .putNullable("insecureConcurrency", node.insecureConcurrency)
        .putNullable("method", node.method)
        .putNullable("shadowTlsPassword", node.shadowTlsPassword)
        .putNullable("congestionControl", node.congestionControl)
        .putNullable("udpRelayMode", node.udpRelayMode)
        .putNullable("transportPath", node.transportPath)
        .putNullable("transportHost", node.transportHost)
        .putNullable("serviceName", node.serviceName)
        .putNullable("obfs", node.obfs)

    /**
     * org.json removes a key when put gets a null value, so JSONObject.NULL is written to keep the
     * key present.
     */
    private fun JSONObject.putNullable(name: String, value: String?) = apply {
        if (value == null) put(name, JSONObject.NULL) else put(name, value)
    }

    /**
     * Same rule for Int fields.
     */
    private fun JSONObject.putNullable(name: String, value: Int?) = apply {
        if (value == null) put(name, JSONObject.NULL) else put(name, value)
    }

    /**
     * getString and getInt throw when id, title, server, port or serverName is missing, which
     * makes decodeNodes drop the list. Defaults are "chrome" for fingerprint, an empty shortId and
     * false for the flags.
     */
    private fun toNode(json: JSONObject): ImportedVlessNode = ImportedVlessNode(
        id = json.getString("id"),
        transport = ImportedNodeTransport.fromWire(json.nullableString("transport")),
        title = json.getString("title"),
        nodeCode = json.nullableString("nodeCode"),
        nodeLabel = normalizedManifestNodeLabel(json.opt("nodeLabel") as? String),
        server = json.getString("server"),
        port = json.getInt("port"),
        uuid = json.nullableString("uuid"),
        flow = json.optString("flow").takeIf { it.isNotBlank() && it != "null" },
        serverName = json.getString("serverName"),
        publicKey = json.nullableString("publicKey"),
        shortId = json.optString("shortId"),
        fingerprint = json.optString("fingerprint", "chrome"),
        password = json.nullableString("password"),
        username = json.nullableString("username"),
        insecure = json.optBoolean("insecure", false),
        alpn = json.optJSONArray("alpn")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
        }.orEmpty(),
        obfsType = json.nullableString("obfsType"),
        obfsPassword = json.nullableString("obfsPassword"),
        upMbps = json.nullableInt("upMbps"),
        downMbps = json.nullableInt("downMbps"),
        quic = json.optBoolean("quic", false),
        udpOverTcp = json.optBoolean("udpOverTcp", false),
        insecureConcurrency = json.nullableInt("insecureConcurrency"),
        method = json.nullableString("method"),
        shadowTlsPassword = json.nullableString("shadowTlsPassword"),
        congestionControl = json.nullableString("congestionControl"),
        udpRelayMode = json.nullableString("udpRelayMode"),
        transportPath = json.nullableString("transportPath"),
        transportHost = json.nullableString("transportHost"),
        serviceName = json.nullableString("serviceName"),
        obfs = json.nullableString("obfs"),
    )

    /**
     * Missing, JSON null, blank or literal "null" text all read as null.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * optInt gives 0 for a value that cannot be read as a number, for example "abc".
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (!has(name) || isNull(name)) null else optInt(name)

    /**
     * These strings are storage keys; renaming one leaves the data under the old key unread.
     */
    private const val PREFS_NAME = "svoboda-subscription"
    private const val KEY_NODES = "nodes-v1"
    private const val KEY_SELECTED_NODE_ID = "selected-node-id-v1"
    private const val KEY_SELECTION_ORIGIN = "selection-origin-v2"
    private const val KEY_CONNECTED_NODE_ID = "connected-node-id-v2"
    private const val KEY_AUTOMATIC_CROSS_NODE_SELECTION = "automatic-cross-node-selection-v1"
    private const val KEY_REFRESH_SOURCE = "startup-refresh-source-sha256-v1"
    private const val KEY_REFRESH_ATTEMPT = "startup-refresh-attempt-ms-v1"
    private const val KEY_ADOBOVS_PROFILE = "adobovs-profile-v1"
    private const val KEY_SOURCE_URL = "source-url-v1"
    private const val KEY_MANIFEST_REVISION = "manifest-revision-v1"

    /**
     * Result of inspectExternalImport: a refresh guard of the type beginProfileWrite(expected)
     * accepts, and whether replacing saved access needs user confirmation.
     */
    internal class ExternalImportReview(
        val guard: SubscriptionWriteFence.Refresh,
        val requiresConfirmation: Boolean,
    )

    /** One coherent route-preference read keeps selection and fallback authority paired. */
    internal data class PersistedPreferences(
        val selectedNodeId: String?,
        val automaticCrossNodeSelection: Boolean,
        val legacyManifestRevision: Int?,
    )

    /**
     * All four fields are read under one lock in uiSnapshot; source is the trimmed URL.
     */
    data class UiSnapshot(
        val nodes: List<ImportedVlessNode>,
        val profile: AdobovsProfile?,
        val selectedId: String?,
        val source: String?,
    )

    /**
     * The whole encrypted blob; each save replaces every field at once.
     */
    internal data class SecretState(
        val nodesJson: String? = null,
        val adobovsProfileJson: String? = null,
        val sourceUrl: String? = null,
        val subscriptionOriginsJson: String? = null,
        val manifestFloorIdentity: String? = null,
        val manifestFloorRevision: Int? = null,
        val manifestFloorLegacySHA256: String? = null,
        val manifestFloorCompactV2SHA256: String? = null,
        val serviceClass: String? = null,
        val manifestFormat: ManifestFormat? = null,
    ) {
        /** Rejects metadata whose source binding no longer matches the refresh source. */
        fun manifestPolicyFor(sourceUrl: String?): SavedManifestPolicy {
            // Example: a floor saved for identity X with revision 3, asked about X, gives revision
            // 3 with its floor and origins; asked about Y, or with no revision saved, gives an
            // empty policy.
            val requested = SubscriptionIdentity.fromUrl(sourceUrl) ?: return SavedManifestPolicy()
            val revision = manifestFloorRevision ?: return SavedManifestPolicy()
            if (manifestFloorIdentity != requested) return SavedManifestPolicy()
            return SavedManifestPolicy(
                revision = revision,
                contentFloor = manifestContentFloor(),
                origins = subscriptionOriginsJson.decodedOrigins(),
            )
        }

        /**
         * Rules: a compact digest needs a legacy digest, and a legacy digest needs a revision;
         * breaking either throws IllegalArgumentException. With no digests the result is null.
         */
        fun manifestContentFloor(): ManifestContentFloor? {
            val legacySha256 = manifestFloorLegacySHA256 ?: return if (
                manifestFloorCompactV2SHA256 == null
            ) {
                null
            } else {
                throw IllegalArgumentException(
                    "Saved compact manifest digest has no legacy digest.",
                )
            }
            val revision = manifestFloorRevision
                ?: throw IllegalArgumentException("Saved manifest content floor has no revision.")
            return ManifestContentFloor(
                revision = revision,
                legacySHA256 = legacySha256,
                compactV2SHA256 = manifestFloorCompactV2SHA256,
            )
        }

        /**
         * True only when every field is null.
         */
        val isEmpty: Boolean
            get() = null == nodesJson &&
                null == adobovsProfileJson &&
                null == sourceUrl &&
                null == subscriptionOriginsJson &&
                null == manifestFloorIdentity &&
                null == manifestFloorRevision &&
                null == manifestFloorLegacySHA256 &&
                null == manifestFloorCompactV2SHA256 &&
                null == serviceClass &&
                null == manifestFormat

        // Adopts the revision kept in older plain preferences when no floor is saved yet.
        fun withLegacyManifestRevision(legacyRevision: Int?): SecretState = if (
            manifestFloorRevision == null &&
            null != legacyRevision
        ) {
            // Without a canonical URL the legacy revision is ignored.
            val identity = SubscriptionIdentity.fromUrl(sourceUrl) ?: return this
            copy(manifestFloorIdentity = identity, manifestFloorRevision = legacyRevision)
        } else {
            this
        }

        /**
         * Uses the same keys as decode, and the manifest format is stored by enum name.
         */
        fun encode(): ByteArray = JSONObject()
            .putNullable("nodes", nodesJson)
            .putNullable("adobovsProfile", adobovsProfileJson)
            .putNullable("sourceUrl", sourceUrl)
            .putNullable("subscriptionOrigins", subscriptionOriginsJson)
            .putNullable("manifestFloorIdentity", manifestFloorIdentity)
            .putNullable("manifestFloorRevision", manifestFloorRevision)
            .putNullable("manifestFloorLegacySHA256", manifestFloorLegacySHA256)
            .putNullable("manifestFloorCompactV2SHA256", manifestFloorCompactV2SHA256)
            .putNullable("serviceClass", serviceClass)
            .putNullable("manifestFormat", manifestFormat?.name)
            .toString()
            .toByteArray(Charsets.UTF_8)

        /**
         * Turns the stored bytes back into a SecretState.
         */
        companion object {
            // Malformed JSON throws here; secretState catches it and fails closed.
            fun decode(data: ByteArray): SecretState = JSONObject(String(data, Charsets.UTF_8)).let {
                SecretState(
                    nodesJson = it.nullableString("nodes"),
                    adobovsProfileJson = it.nullableString("adobovsProfile"),
                    sourceUrl = it.nullableString("sourceUrl"),
                    subscriptionOriginsJson = it.nullableString("subscriptionOrigins"),
                    manifestFloorIdentity = it.nullableString("manifestFloorIdentity"),
                    manifestFloorRevision = it.nullableInt("manifestFloorRevision"),
                    manifestFloorLegacySHA256 = it.nullableString("manifestFloorLegacySHA256"),
                    manifestFloorCompactV2SHA256 = it.nullableString("manifestFloorCompactV2SHA256"),
                    serviceClass = it.nullableString("serviceClass"),
                    // Unknown persisted formats are dropped, which disables reporting.
                    manifestFormat = it.nullableString("manifestFormat")
                        ?.let { value -> runCatching { ManifestFormat.valueOf(value) }.getOrNull() },
                )
            }
        }
    }

    /**
     * Outcome of selectNode: written, id not in the node list, or commit failed.
     */
    enum class SelectionWrite { SAVED, MISSING_ROUTE, STORAGE_FAILURE }
}
