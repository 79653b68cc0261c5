/*
 * Pure rules for which route stays selected as the node list changes, how older saved selections
 * map to a SelectionOrigin, and when a startup refresh is due.
 */
package digital.svoboda.android.subscription

internal data class RouteSelection(
    val nodeId: String?,
    val origin: SelectionOrigin,
) {
    fun reconciled(nodes: List<ImportedVlessNode>, newManifest: Boolean): RouteSelection {
        // A node still present keeps its selection under a new manifest only when chosen manually.
        // An automatic pick of b resets to the first node, or to null if the list is empty.
        val keepSelection = nodes.any { it.id == nodeId } &&
            (!newManifest || origin == SelectionOrigin.MANUAL)
        return if (keepSelection) {
            this
        } else {
            RouteSelection(nodes.firstOrNull()?.id, SelectionOrigin.AUTOMATIC_DEFAULT)
        }
    }

    /**
     * The connected node never overwrites a manual choice, and an automatic one becomes
     * AUTOMATIC_FALLBACK when a different node connects.
     */
    fun connected(nodeId: String): RouteSelection = when {
        origin == SelectionOrigin.MANUAL -> this
        this.nodeId == nodeId -> this
        else -> RouteSelection(nodeId, SelectionOrigin.AUTOMATIC_FALLBACK)
    }
}

/// Pure routes-screen startup policy.
internal fun migrateRouteSelection(
    oldNodes: List<ImportedVlessNode>,
    selectedId: String?,
    oldAutomatic: Boolean,
    origin: SelectionOrigin?
): RouteSelection {
    if (origin != null) {
        return RouteSelection(selectedId, origin).reconciled(oldNodes, false)
    }
    if (oldAutomatic) {
        return RouteSelection(selectedId, SelectionOrigin.AUTOMATIC_FALLBACK).reconciled(oldNodes, false)
    }
    // A selected id that differs from the legacy default node counts as a manual choice.
    if (selectedId != null && selectedId != oldNodes.legacyDefaultNode()?.id) {
        return RouteSelection(selectedId, SelectionOrigin.MANUAL).reconciled(oldNodes, false)
    }
    return RouteSelection(oldNodes.firstOrNull()?.id, SelectionOrigin.AUTOMATIC_DEFAULT)
}

internal const val STARTUP_REFRESH_INTERVAL_MS = 15L * 60L * 1000L

/**
 * (A,3) to (A,4) counts as new, while (A,3) to (A,3) or (A,null) does not.
 */
internal fun isNewSelectionManifest(
    oldIdentity: String?,
    oldRevision: Int?,
    newIdentity: String?,
    newRevision: Int?
): Boolean =
    oldIdentity != newIdentity || (newRevision != null && (oldRevision == null || newRevision > oldRevision))

internal fun startupRefreshDue(
    now: Long,
    lastAttempt: Long?
): Boolean {
    // A clock that went backwards also makes a refresh due. Otherwise 900,000 ms must have passed.
    return lastAttempt == null || now < lastAttempt || now - lastAttempt >= STARTUP_REFRESH_INTERVAL_MS
}
