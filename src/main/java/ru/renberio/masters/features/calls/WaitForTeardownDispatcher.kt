/*
 * Suspends until CallEngine's teardown dispatcher runs an empty block, then resumes on the
 * caller's context.
 */
package ru.renberio.masters.features.calls

import kotlinx.coroutines.withContext

internal suspend fun waitForTeardownDispatcher() {
    withContext(CallEngine.teardownDispatcher) {}
}
