package ru.renberio.masters.features.chat

import java.io.File

/** A chat media item backed by a local file, with its MIME type, filename and attachment type. */
class PreparedChatMedia(val file: File, val mime: String, val filename: String, val type: ChatAttachmentType)
