/*
 * Records how far one connection startup got and turns that state into a plain-text failure report
 * in English and Russian. Callers move the attempt forward by setting stage directly, by calling
 * profileLoaded once the profile is read, and by calling beginRoute before each route is tried.
 * report() then reads all of that state. beginRoute clears latestHealth, so a health sample from
 * an earlier route never shows up in a later route's report.
 */
package digital.svoboda.android.diagnostics

import digital.svoboda.android.BuildConfig
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.vpn.TunnelHealth

// One startup attempt. Progress is tracked even before a VPN route exists:
// permission, cleanup and profile reading show up in the report too.
class LocalStartupAttempt {
    // Only a known country code and the transport; no address or node description.
    private var country: String? = null
    private var transport: ImportedNodeTransport? = null
    private var profile: String? = null
    /**
     * Stays 0 until beginRoute runs; report() prints a route line only when this is above 0.
     */
    private var routeNumber: Int = 0
    private var routeCount: Int = 0

    var stage: Stage = Stage.Preparing
    var latestHealth: TunnelHealth? = null

    /**
     * Keeps the class only if, once lowercased, it is free, rescue or paid; any other value, or
     * null, clears the profile, so the report shows it as unknown.
     */
    fun profileLoaded(serviceClass: String?) {
        val normalized = serviceClass?.lowercase()
            ?.takeIf { it in setOf("free", "rescue", "paid") }
        profile = normalized
    }

    companion object {
        fun forPrivateDirect(): LocalStartupAttempt? = null
    }

    fun beginRoute(node: ImportedVlessNode?, number: Int, count: Int) {
        stage = Stage.Configuration
        routeNumber = number
        routeCount = count
        // A code is uppercased before the check, so "de" is kept as "DE", while "US" becomes null
        // and leaves only the transport in the route label.
        country = node?.nodeCode?.uppercase()?.takeIf {
            it in setOf("AT", "DE", "EE", "FI", "IN", "KZ", "NL", "RO", "RU")
        }
        transport = node?.transport
        latestHealth = null
    }

    // Stages of a startup attempt, with English and Russian labels.
    enum class Stage(val english: String, val russian: String) {
        Permission("Requesting Android VPN permission", "Запрос разрешения Android на VPN"),
        Preparing("Preparing the VPN", "Подготовка VPN"),
        Profile("Reading the connection profile", "Чтение профиля подключения"),
        Configuration("Preparing the route", "Подготовка маршрута"),
        Tunnel("Starting the tunnel", "Запуск туннеля"),
        Checking("Checking internet access through the tunnel", "Проверка интернета через туннель"),
        Cleanup("Closing the failed route", "Остановка маршрута после сбоя"),
        Completing("Finishing the connection", "Завершение подключения"),
    }

    /**
     * Builds the same lines twice, once per language. For example, route 2 of 3 with country DE
     * and no transport gives "Route: 2 of 3 · DE".
     */
    fun report(): LocalStartupFailure {
        fun report(ru: Boolean): String = buildList {
            add(
                if (ru) "SVOBODA Android · Сбой подключения"
                else "SVOBODA Android · Connection failed"
            )
            add("${if (ru) "Этап: " else "Stage: "}${if (ru) stage.russian else stage.english}")
            add(
                "${if (ru) "Профиль: " else "Profile: "}${
                profile ?: if (ru) "неизвестен" else "unknown"}"
            )
            if (routeNumber > 0) {
                val label = listOf(country, transport?.wireValue).filterNotNull().joinToString(" · ")
                add(
                    "${if (ru) "Маршрут: " else "Route: "}$routeNumber${
                    if (ru) " из " else " of "}$routeCount${
                    if (label.isEmpty()) "" else " · $label"}")
            }
            if (stage == Stage.Checking) {
                // A sample counts only when it was taken on the app's own network; otherwise the
                // report says that no measurement is confirmed.
                val health = latestHealth?.takeIf { it.sampledOwnedNetwork }
                if (health == null) {
                    add(
                        if (ru) "Замер через VPN приложения не подтверждён."
                        else "No confirmed measurement on the app’s VPN."
                    )
                } else {
                    add("IP ${health.ipRouteAvailable.reportMark()} · DNS ${
                        health.dnsAvailable.reportMark()} · HTTPS ${
                        health.httpsAvailable.reportMark()}")
                }
            }
            add("${if (ru) "Сборка: " else "Build: "}${BuildConfig.SOURCE_REVISION.take(12)}")
        }.joinToString("\n")
        return LocalStartupFailure(english = report(false), russian = report(true))
    }

    /**
     * Uses a minus sign, not a hyphen, to mark a failed check.
     */
    private fun Boolean.reportMark(): String = if (this) "+" else "−"
}
