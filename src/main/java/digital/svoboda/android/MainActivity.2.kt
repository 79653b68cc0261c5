package digital.svoboda.android

import android.content.Context
import androidx.compose.runtime.State
import digital.svoboda.android.subscription.CanonicalDownloadFailure
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import java.util.Locale

private const val REPLACEMENT_INTERRUPTED_KEY = "digital.svoboda.android.REPLACEMENT_INTERRUPTED"

private const val SCREENSHOT_FIXTURE_EXTRA = "digital.svoboda.android.SCREENSHOT_FIXTURE"

/**
 * A stored "ru" or "en" wins; a missing or unrecognised value falls back to the device locale,
 * choosing Russian only when its language is "ru".
 */
internal fun loadAppLanguage(context: Context): AppLanguage =
    when (context.getSharedPreferences("svoboda-ui", Context.MODE_PRIVATE).getString("language", null)) {
        "ru" -> AppLanguage.Russian
        "en" -> AppLanguage.English
        else -> if (Locale.getDefault().language.equals("ru", ignoreCase = true)) {
            AppLanguage.Russian
        } else {
            AppLanguage.English
        }
    }

/**
 * Uses the same preferences file and key that loadAppLanguage reads, so a code other than "ru" or
 * "en" reads back as the locale default. apply() writes asynchronously.
 */
private fun saveAppLanguage(context: Context, language: AppLanguage) {
    context.getSharedPreferences("svoboda-ui", Context.MODE_PRIVATE).edit().putString("language", language.code).apply()
}

// Maps a failed subscription import to a user-facing message.
// NotFound has its own message, separate from the TimedOut/Unavailable retry hints.
internal fun canonicalImportError(
    language: AppLanguage,
    failure: ProcessCanonicalSubscriptionImport.State.Failed,
): String = when (failure.problem) {
    CanonicalDownloadFailure.Problem.Gone -> language.text(
        "Subscription expired",
        "Подписка закончилась",
    )
    CanonicalDownloadFailure.Problem.NotFound -> language.text(
        "Subscription link not found. Check your access in your account.",
        "Ссылка подписки не найдена. Проверьте доступ в кабинете.",
    )
    CanonicalDownloadFailure.Problem.TimedOut,
    CanonicalDownloadFailure.Problem.Unavailable -> {
        val cause = if (failure.problem == CanonicalDownloadFailure.Problem.TimedOut) {
            language.text("The subscription server did not respond.", "Сервер подписок не ответил.")
        } else {
            language.text("Could not reach the subscription server.", "Не удалось связаться с сервером подписок.")
        }
        // The hint starts with a space because it is appended to the cause. For example, TimedOut
        // with canRetry gives "The subscription server did not respond. Check your internet and
        // try again."
        val hint = if (failure.canRetry) {
            language.text(" Check your internet and try again.", " Проверьте интернет и повторите попытку.")
        } else {
            language.text(" Open your account or contact support.", " Откройте кабинет или напишите в поддержку.")
        }
        cause + hint
    }
    CanonicalDownloadFailure.Problem.Unverified -> language.text(
        "Could not verify this subscription. Get a new link from your account or contact support.",
        "Не удалось проверить подписку. Получите новую ссылку в кабинете или напишите в поддержку.",
    )
}
