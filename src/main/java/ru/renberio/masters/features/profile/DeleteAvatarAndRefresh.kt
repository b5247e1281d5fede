package ru.renberio.masters.features.profile

import ru.renberio.masters.core.state.MasterContext

/** Deletes the avatar, then refreshes MasterContext. */
internal suspend fun deleteAvatarAndRefresh(vm: ProfileViewModel) {
    vm.deleteAvatar()
    // Runs after deleteAvatar returns, whatever its outcome; nothing is checked first.
    MasterContext.refresh()
}
