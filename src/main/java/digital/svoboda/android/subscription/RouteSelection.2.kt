package digital.svoboda.android.subscription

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
    // A selected id equal to the legacy default counts as never chosen by the user, so it falls
    // through to the automatic default.
    if (selectedId != null && selectedId != legacyDefaultNode(oldNodes)?.id) {
        return RouteSelection(selectedId, SelectionOrigin.MANUAL).reconciled(oldNodes, false)
    }
    return RouteSelection(oldNodes.firstOrNull()?.id, SelectionOrigin.AUTOMATIC_DEFAULT)
}

internal const val STARTUP_REFRESH_INTERVAL_MS = 15L * 60L * 1000L

/**
 * An identity change always counts as new. With the same identity, only a strictly higher revision
 * counts, and a null new revision never does.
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
    // A clock earlier than the last attempt counts as due, so a backwards clock change cannot
    // block refreshing. The interval is 900000 ms.
    return lastAttempt == null || now < lastAttempt || now - lastAttempt >= STARTUP_REFRESH_INTERVAL_MS
}
