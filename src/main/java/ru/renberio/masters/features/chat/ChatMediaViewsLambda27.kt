package ru.renberio.masters.features.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

class ChatMediaViewsLambda27(
    private val `$openingMedia$delegate`: MutableState<Long>,
    private val `$mediaFile`: File,
    private val `$cameraLauncher`: ManagedActivityResultLauncher<Uri?, Boolean>,
    private val `$permissionLauncher`: ManagedActivityResultLauncher<String, Boolean>,
    private val `$context`: Context,
    private val `$cameraUri$delegate`: MutableState<Uri?>,
) : Function1<Boolean, Any?> {
    /**
     * Receives the permission launcher's Boolean result and forwards it, after the captured file,
     * launchers, context and state holders, to onCameraPermissionResult.
     */
    override operator fun invoke(result: Boolean): Any? = onCameraPermissionResult(
        `$openingMedia$delegate`,
        `$mediaFile`,
        `$cameraLauncher`,
        `$permissionLauncher`,
        `$context`,
        `$cameraUri$delegate`,
        result
    )
}
