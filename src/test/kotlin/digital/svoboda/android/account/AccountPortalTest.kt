/*
 * Pins AccountPortal's URL rules: which client channel a package name maps to, the account page
 * address built for a channel, which main-frame URLs and resource URLs are allowed, and the exact
 * shape a handoff link must have. Every case is one call with literal inputs, so the tests share
 * no state and can run in any order.
 */
package digital.svoboda.android.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Only rules that end before a blanked literal of AccountPortal are checked here.
@RunWith(RobolectricTestRunner::class)
class AccountPortalTest {
    @Test
    fun channelAndCabinetUrl() {
        // The .vpn package and its .debug variant both map to the Play channel, and the other
        // package maps to direct.
        assertEquals("android-play", AccountPortal.clientChannel("digital.svoboda.vpn"))
        assertEquals("android-play", AccountPortal.clientChannel("digital.svoboda.vpn.debug"))
        assertEquals("android-direct", AccountPortal.clientChannel("digital.svoboda.android"))
        assertEquals(
            "https://portal.example/account/?channel=android-direct",
            AccountPortal.cabinetUrl("android-direct"),
        )
        // An unknown channel makes cabinetUrl throw instead of building an address.
        assertTrue(runCatching { AccountPortal.cabinetUrl("ios") }.isFailure)
    }

    @Test
    fun firstPartyNavigationAndPlayResources() {
        // The host match ignores case, and any path and query on the portal host is allowed.
        assertTrue(AccountPortal.isAllowedMainFrameUrl("https://PORTAL.example/any/page?x=1", "android-direct"))
        // Each refused URL differs by one thing: plain http, an explicit port even when it is the
        // default 443, user info, or a host that only begins with the portal's name.
        listOf(
            "http://portal.example/account/",
            "https://portal.example:443/account/",
            "https://user@portal.example/account/",
            "https://portal.example.evil/account/",
        ).forEach { assertFalse(it, AccountPortal.isAllowedMainFrameUrl(it, "android-direct")) }
        // An unknown channel is refused even the portal's own account page.
        assertFalse(AccountPortal.isAllowedMainFrameUrl("https://portal.example/account/", "android-tv"))

        // With false as the second argument, the account read endpoint and the assets path are
        // allowed.
        assertTrue(AccountPortal.isAllowedPlayResource("https://portal.example/api/account/me", false))
        assertTrue(AccountPortal.isAllowedPlayResource("https://portal.example/assets/app.js", false))
        // Refused: another API path, dot segments whether literal or percent-encoded, and the
        // assets path on another host.
        listOf(
            "https://portal.example/api/account/delete",
            "https://portal.example/assets/../api/admin",
            "https://portal.example/assets/%2e%2e/x.js",
            "https://cdn.example/assets/app.js",
        ).forEach { assertFalse(it, AccountPortal.isAllowedPlayResource(it, false)) }
    }

    @Test
    fun handoffLinksOffTheFixedShapeAreRefused() {
        // A handoff link must use https on the portal host, name the caller's own channel, and
        // have no query before the fragment.
        listOf(
            "http://portal.example/account/handoff/android-direct#token=x",
            "https://portal.example/account/handoff/android-play#token=x",
            "https://portal.example/account/handoff/android-direct?a=1#token=x",
            "https://other.example/account/handoff/android-direct#token=x",
        ).forEach { assertFalse(it, AccountPortal.isHandoffUrl(it, "android-direct")) }
        // ios is refused even when it is also the channel passed in, which matches cabinetUrl
        // refusing it.
        assertFalse(AccountPortal.isHandoffUrl("https://portal.example/account/handoff/ios#token=x", "ios"))
    }
}
