/*
 * Returns the cabinet URL when the source URL is null, empty or blank, otherwise a claim URL built
 * from it.
 */
package digital.svoboda.android

import digital.svoboda.android.account.AccountPortal

internal suspend fun accountUrlLoader(sourceUrl: String?, clientChannel: String): String {
    return if (sourceUrl.isNullOrBlank()) {
        AccountPortal.cabinetUrl(clientChannel)
    } else {
        AccountPortal.createClaimUrl(sourceUrl, clientChannel)
    }
}
