package ru.renberio.masters.features.profile

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal class ProfileKitSheetHide(
    private val sheetState: SheetState
) : suspend (CoroutineScope) -> Unit {
    /**
     * hide() suspends until the sheet has finished hiding.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        sheetState.hide()
    }
}
