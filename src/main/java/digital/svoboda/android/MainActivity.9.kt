package digital.svoboda.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus

@Composable
private fun StatusBadgeRow(
    status: VpnStatus,
    language: AppLanguage,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        StatusDot(status.state)
        Text(
            text = language.text("Status", "Статус"),
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // Takes the leftover width, pushing the state label to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // Used as a value with no else branch, so this `when` must cover every VpnState; a new
        // state will not compile until it gets a label here and a colour in tint().
        val label = when (status.state) {
            VpnState.Disconnected -> language.text("Disconnected", "Отключено")
            VpnState.Connecting -> language.text("Connecting", "Подключаем")
            VpnState.Connected -> language.text("Connected", "Подключено")
            VpnState.Disconnecting -> language.text("Disconnecting", "Отключаем")
            VpnState.Interrupted -> language.text("Interrupted", "Соединение прервано")
            VpnState.Failed -> language.text("Failed", "Не удалось подключиться")
        }
        // Uses the same tint as StatusDot, so the dot and the word always match.
        Text(
            text = label,
            color = status.state.tint(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun StatusRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label)
        Spacer(modifier = Modifier.weight(1f))
        // The start padding keeps at least 16dp between label and value when the spacer shrinks to
        // nothing.
        Text(
            text = value,
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // This gap sits outside the Row, so every StatusRow adds 8dp below itself in the parent
    // layout, spacing out consecutive rows.
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
private fun StatusDot(state: VpnState) {
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(state.tint())
    )
}

@Composable
private fun VpnState.tint(): Color {
    return when (this) {
        VpnState.Connected -> Color(0xFF188038)
        // Connecting, Disconnecting and Interrupted share one amber, so they look alike and differ
        // only by label text.
        VpnState.Connecting -> Color(0xFFB26A00)
        VpnState.Disconnecting -> Color(0xFFB26A00)
        VpnState.Interrupted -> Color(0xFFB26A00)
        VpnState.Failed -> Color(0xFFD93025)
        VpnState.Disconnected -> Color(0xFF7A7A7A)
    }
}

@Composable
private fun ManagedProfileSection(
    language: AppLanguage,
    locationName: String,
    countryCode: String,
) {
    SectionCard(title = language.text("Russia route", "Маршрут в Россию")) {
        Text(
            text = "$locationName · $countryCode",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = language.text(
                "Connect for a Russian task, finish it, then disconnect. Non-Russian traffic stays direct in the default mode.",
                "Подключитесь для задачи в России, завершите её и отключитесь. Остальной трафик в обычном режиме идёт напрямую."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
