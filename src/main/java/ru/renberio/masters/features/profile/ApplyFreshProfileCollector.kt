package ru.renberio.masters.features.profile

import kotlinx.coroutines.flow.FlowCollector
import ru.renberio.masters.core.model.MasterProfile

// "Profile was re-read" signal -> hand the fresh profile to the view model.
internal class ApplyFreshProfileCollector(private val vm: ProfileViewModel) : FlowCollector<MasterProfile?> {
    override suspend fun emit(value: MasterProfile?) {
        // Null emissions are skipped, so applyFresh only ever receives a non-null profile.
        value?.let { vm.applyFresh(it) }
    }
}
