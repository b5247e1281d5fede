/*
 * Adapts a Material 3 SheetState into a suspending function object that hides that sheet.
 */
package ru.renberio.masters.features.profile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class ProfileKitSheetHide(
    private val sheetState: SheetState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // hide() suspends while the sheet animates away, so invoke this only from a coroutine.
        sheetState.hide()
    }
}
