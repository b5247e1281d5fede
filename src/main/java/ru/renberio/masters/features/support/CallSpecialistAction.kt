package ru.renberio.masters.features.support

/** Calls a specialist for the given support view model. */
internal class CallSpecialistAction(
    private val model: SupportViewModel,
) : () -> Unit {
    override fun invoke() {
        // Holding the model lets this run as a callback with no arguments.
        callSpecialist(model)
    }
}
