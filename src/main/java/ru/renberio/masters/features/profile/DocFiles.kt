package ru.renberio.masters.features.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.ui.design.MasterToast

/** PDF-документы мастера: скачивание в файлы приложения, открытие, отправка и печать. */
internal object DocFiles {

    /** Скачивает документ (с Bearer-токеном) в filesDir/docs; null — не удалось. */
    suspend fun download(ctx: Context, doc: MasterDocument): File? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(ApiConfig.mediaUrl(doc.url))
                .apply { TokenStore.access?.let { header("Authorization", "Bearer $it") } }
                .build()
            Api.http.newCall(request).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) return@use null
                val dir = File(ctx.filesDir, "docs").apply { mkdirs() }
                val file = File(dir, doc.url.substringAfterLast('/').ifEmpty { "document.pdf" })
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                file
            }
        }.getOrNull()
    }

    fun open(ctx: Context, file: File) = start(ctx) {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri(ctx, file), "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun share(ctx: Context, file: File) = start(ctx) {
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri(ctx, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            null,
        )
    }

    /** Системный диалог печати; PDF уходит принтеру как есть. */
    fun print(ctx: Context, file: File, title: String) {
        val manager = ctx.getSystemService(PrintManager::class.java) ?: return
        manager.print(title, object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?,
            ) {
                if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                    true,
                )
            }

            override fun onWrite(
                pages: Array<out PageRange>?, destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?, callback: WriteResultCallback,
            ) {
                runCatching {
                    file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
                }.onSuccess { callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                    .onFailure { callback.onWriteFailed(it.message) }
            }
        }, null)
    }

    private fun uri(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

    private fun start(ctx: Context, intent: () -> Intent) {
        runCatching { ctx.startActivity(intent()) }
            .onFailure { MasterToast.show("Нет приложения для открытия PDF", false) }
    }
}
