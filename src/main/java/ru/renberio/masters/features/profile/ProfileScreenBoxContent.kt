/*
 * Draws the profile as one vertical scrolling column: a body chosen by the view model's state,
 * then settings, a logout button and a bottom spacer. Callbacks never navigate or show dialogs
 * themselves. They only write to the MutableStates passed in: they append route names to the path
 * list or set dialog flags, and the caller that owns those states reacts. Settings and logout are
 * drawn in every state, so they stay reachable while loading or after a failure.
 */
package ru.renberio.masters.features.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.BigButton
import ru.renberio.masters.core.ui.design.BigKind
import ru.renberio.masters.core.ui.design.MColors
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.ui.shell.TabBarInset

/**
 * Box content of the profile's pull-to-refresh box, invoked with its BoxScope; all screen state
 * lives in the injected MutableStates.
 */
internal class ProfileScreenBoxContent(
    private val model: ProfileViewModel,
    private val context: Context,
    private val colors: MColors,
    private val scope: CoroutineScope,
    private val pathState: MutableState<List<String>>,
    private val showTestCallState: MutableState<Boolean>,
    private val showGridState: MutableState<Boolean>,
    private val phonePromptState: MutableState<Boolean>,
    private val showPhoneState: MutableState<Boolean>,
    private val confirmLogoutState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(pullToRefreshBox: BoxScope) {
        // Remembered across recompositions, so the scroll position survives state changes such as
        // Loading turning into Loaded.
        val scroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Binding the state to s smart-casts it, which gives Failed's message and Loaded's
            // profile to each branch. Loading shows only a spinner.
            when (val s = model.state) {
                ProfileViewModel.State.Loading -> Box(
                    Modifier.fillMaxWidth().padding(top = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    MSpinner()
                }

                is ProfileViewModel.State.Failed -> Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                        .padding(top = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        s.message,
                        style = mFont(size = BodySize, color = colors.textSecondary),
                    )
                    // onClick runs outside composition, so the reload is started as a coroutine in
                    // the injected scope.
                    BigButton(
                        text = "Повторить",
                        kind = BigKind.Ghost,
                        onClick = { scope.launch { ReloadProfileBlock(model) } },
                    )
                }

                is ProfileViewModel.State.Loaded -> {
                    // These sections stack top to bottom in the order called. Receipts gets only
                    // the model, not the profile.
                    Head(model = model, profile = s.profile)
                    AdminPreview(model = model, profile = s.profile)
                    ProfileConferencesSection()
                    Balance(model = model, profile = s.profile)
                    Receipts(model = model)
                }
            }

            // Each navigation callback assigns a new list with the route appended and does not
            // mutate the old one, so the MutableState sees a new value. For example, a path of
            // ["schedule"] becomes ["schedule", "keys"] after onOpenKeys.
            Settings(
                model = model,
                context = context,
                onOpenSchedule = { pathState.value = pathState.value + "schedule" },
                onOpenKeys = { pathState.value = pathState.value + "keys" },
                onTestCall = { showTestCallState.value = true },
                onOpenGrid = { showGridState.value = true },
                onOpenDocs = { pathState.value = pathState.value + "docs" },
                onOpenLearn = { pathState.value = pathState.value + "learn" },
                onOpenPhone = { phonePromptState.value = false; showPhoneState.value = true },
            )

            // Logout only raises the confirmation flag. The actual sign-out is left to whoever
            // reads confirmLogoutState.
            BigButton(
                text = "Выйти из аккаунта",
                kind = BigKind.Red,
                modifier = Modifier.padding(horizontal = 12.dp)
                    .padding(top = 8.dp, bottom = 24.dp),
                onClick = { confirmLogoutState.value = true },
            )
            // Adds TabBarInset of empty height at the end of the scroll, so the last content can
            // scroll clear of that inset.
            Spacer(Modifier.height(TabBarInset))
        }
    }

}
