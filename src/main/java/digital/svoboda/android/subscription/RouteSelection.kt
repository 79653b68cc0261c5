package digital.svoboda.android.subscription

internal data class RouteSelection(
    val nodeId: String?,
    val origin: SelectionOrigin,
) {
    /**
     * A node that is still listed survives a new manifest only if it was picked manually. An empty
     * list gives a null nodeId.
     */
    fun reconciled(nodes: List<ImportedVlessNode>, newManifest: Boolean): RouteSelection {
        val keepSelection = nodes.any { it.id == nodeId } &&
            (!newManifest || origin == SelectionOrigin.MANUAL)
        return if (keepSelection) {
            this
        } else {
            RouteSelection(nodes.firstOrNull()?.id, SelectionOrigin.AUTOMATIC_DEFAULT)
        }
    }

    /**
     * A manual choice is never replaced by whichever node actually connected.
     */
    fun connected(nodeId: String): RouteSelection = when {
        origin == SelectionOrigin.MANUAL -> this
        this.nodeId == nodeId -> this
        else -> RouteSelection(nodeId, SelectionOrigin.AUTOMATIC_FALLBACK)
    }
}
