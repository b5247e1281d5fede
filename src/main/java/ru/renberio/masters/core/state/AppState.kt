package ru.renberio.masters.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Общий scope приложения (Main.immediate) на SupervisorJob: падение одной
 * корутины не отменяет остальные.
 */
internal val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
