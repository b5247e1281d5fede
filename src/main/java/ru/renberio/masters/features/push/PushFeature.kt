package ru.renberio.masters.features.push

import android.Manifest

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import kotlinx.coroutines.CompletableDeferred

/**
 * While mounted, registers the notification permission launcher as
 * [PushFeature]'s permission requester, and on first composition asks
 * for the permission if it is still undetermined.
 */
@Composable
fun PushPermissionPrompt() {
    // Holds the result awaited by the request currently in flight, if any.
    val holder = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        holder[0]?.complete(granted)
        // Cleared so a later request does not try to complete a deferred that is already finished.
        holder[0] = null
    }

    DisposableEffect(launcher) {
        val requester: suspend () -> Boolean = {
            val deferred = CompletableDeferred<Boolean>()

            // A newer request supersedes the pending one.
            holder[0]?.complete(false)
            holder[0] = deferred

            runCatching {
                // If the launch throws, the deferred completes with false, so await below does not
                // hang.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }.onFailure {
                deferred.complete(false)
            }

            deferred.await()
        }

        PushFeature.permissionRequester = requester

        onDispose {
            // Cleared only if this requester is still registered, so a newer registration made by
            // another mounted prompt stays in place.
            if (PushFeature.permissionRequester === requester) {
                PushFeature.permissionRequester = null
            }
        }
    }

    // Runs once each time this prompt enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        PushFeature.askIfUndeterminedThenResync()
    }
}
