package ru.renberio.masters.features.home

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.renberio.masters.features.game.GameApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.renberio.masters.core.state.PendingNavigation
import ru.renberio.masters.core.state.Tab
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.MIconWord
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

// Each request runs on its own; a failed one leaves its state unchanged.
internal suspend fun loadExtras(
    statsState: MutableState<WeekStatsDTO?>,
    stockState: MutableState<Int?>,
    context: Context,
    coinsState: MutableState<Int?>,
    roomState: MutableState<HomeChatRoom?>
) {
    runCatching { WeekStatsAPI.load() }.getOrNull()?.let { statsState.value = it }
    // Counts products, not units: two of three products in stock gives 2.
    runCatching { KeyShopAPI.catalog() }.getOrNull()?.let { cat ->
        stockState.value = cat.products.count { it.inStock }
    }
    runCatching { GameApi.wallet() }.getOrNull()?.let { wallet ->
        coinsState.value = wallet.coins
        // Not inside runCatching, so if remember throws, the room request below never runs.
        GameApi.remember(context, wallet.coins)
    }
    runCatching { HomeChatAPI.dispatchRoom() }.getOrNull()?.let { room ->
        roomState.value = room
    }
}

// HomeHeader composable: the header row with avatar, greeting and the bell and theme buttons.
@Composable
internal fun HomeHeader(
    data: HomeData,
    onBellClick: () -> Unit,
    onThemeChange: (Boolean) -> Unit,
) {
    val c = M.c
    // LocalView is read here, during composition, because composition locals cannot be read inside
    // the click lambda. The toggle below then uses this captured view.
    val view = LocalView.current

    // The header uses the tab bar background (`c.tabbarBg`); `.statusBarsPadding` clears the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.tabbarBg)
            .statusBarsPadding()
            .padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Avatar capsule; tap → Profile tab.
        val profile = data.profile
        // The 46dp box around the 38dp avatar leaves a 4dp ring on each side for the outline. It
        // matches the 46dp height of the other two capsules, so all three line up.
        Box(
            modifier = Modifier
                .size(46.dp)
                .pressable { PendingNavigation.requestNavigation(Tab.Profile) }
                .outlineCapsule(),
            contentAlignment = Alignment.Center,
        ) {
            // The profile may still be null, in which case the URL is null and the id falls back
            // to 0. The initials are passed either way.
            MyAvatar(
                size = 38.dp,
                avatarUrl = profile?.avatarUrl,
                id = profile?.id ?: 0,
                initials = data.initials,
            )
        }

        // Middle capsule — fills the space between the avatar and the right-hand buttons, at least
        // 46dp tall. Text is vertically centred and leading-aligned; one line each, trailing-ellipsis.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 46.dp)
                .outlineCapsule()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty firstName falls back to "мастер", so the line never ends with a bare ", ".
            // For example, an empty name gives greeting + ", мастер".
            Text(
                text = "${data.greeting}, ${data.firstName.ifEmpty { "мастер" }}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = mFont(15f, FontWeight.SemiBold, c.textPrimary),
            )
            Text(
                text = data.subtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = mFont(12f, color = c.textSecondary),
            )
        }

        // Right pill — bell + theme toggle grouped in one capsule.
        Row(
            modifier = Modifier
                .height(46.dp)
                .outlineCapsule()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each 38dp-high button leaves 4dp above and below inside the 46dp pill; a button is as
            // wide as its word under the icon, and at least 38dp.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .widthIn(min = 38.dp)
                    .pressable(scaleDown = 0.92f) { onBellClick() },
                contentAlignment = Alignment.Center,
            ) {
                MIconWord("bell", "Уведомления", 18.dp, c.textPrimary, 1.7f)
            }
            // Theme toggle: shows "sun" in dark mode and "moon" in light mode.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .widthIn(min = 38.dp)
                    .pressable(scaleDown = 0.92f) {
                        // This passes the same palette `c` that chooses the sun or moon icon.
                        homeHeaderToggle(view, onThemeChange, c)
                    },
                contentAlignment = Alignment.Center,
            ) {
                MIconWord(if (c.dark) "sun" else "moon", "Тема", 18.dp, c.textPrimary, 1.7f)
            }
        }
    }
}

// Setters for the home screen's state holders.

private fun setWeekStats(state: MutableState<WeekStatsDTO>, dto: WeekStatsDTO) {
    // Writing value notifies Compose, so composables reading this state recompose.
    state.value = dto
}
private fun setIntStateA(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
private fun setIntStateB(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
/**
 * Internal, unlike its neighbours, so other files in the module can switch rooms.
 */
internal fun setChatRoom(state: MutableState<HomeChatRoom>, room: HomeChatRoom) {
    state.value = room
}
private fun setRoute(state: MutableState<HomeRoute>, route: HomeRoute) {
    state.value = route
}

// Theme button: a tick, then the opposite of the palette on screen (dark shown → light asked).
internal fun homeHeaderToggle(view: View, onThemeChange: (Boolean) -> Unit, c: MColors) {
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    onThemeChange(c.dark)
}
