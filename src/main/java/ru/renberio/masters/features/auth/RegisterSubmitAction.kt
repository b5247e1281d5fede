/*
 * Wraps the view model's suspending submit, so callers need a coroutine.
 */
package ru.renberio.masters.features.auth

private class RegisterSubmitAction(private val vm: RegisterViewModel) {
    suspend operator fun invoke() {
        vm.submit()
    }
}
