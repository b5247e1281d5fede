/*
 * Wraps the profile-extras click as a no-argument function object, so it fits wherever a () ->
 * Unit callback is expected. Each call passes all eight held values, in constructor order, to
 * handleProfileExtrasClick.
 */
package ru.renberio.masters.features.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileExtrasClick(
    private val profile: Boolean,
    private val scope: CoroutineScope,

    private val sheetOpen: MutableState<Boolean?>,
    private val type: MutableState<String?>,
    private val isCustom: MutableState<Boolean?>,
    private val customTypeName: MutableState<String?>,
    private val saveWithType: (String?) -> Unit,
    private val save: () -> Unit
) : Function0<Unit> {
    /**
     * The MutableState fields are held by reference, so the handler works on the caller's live
     * values at click time.
     */
    override fun invoke() {
        handleProfileExtrasClick(
            profile,


            scope,


            sheetOpen,


            type,


            isCustom,


            customTypeName,


            saveWithType,


            save
        )
    }
}
