package ru.renberio.masters.features.chat

import android.net.Uri

/** A media item selected for a chat attachment. */
data class PickedChatMedia(val uri: Uri, val kind: ChatAttachmentType, val name: String = "")
