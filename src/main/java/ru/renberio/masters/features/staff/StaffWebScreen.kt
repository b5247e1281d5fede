/*
 * Hosts the staff website in a WebView inside a Compose screen and connects it to the native
 * session, runtime permissions, file picking and back navigation. When a page finishes loading,
 * the WebViewClient writes the stored tokens and a user object built from the access JWT into
 * localStorage, then reloads if it wrote anything. The top-level flags injected and loadedOnce
 * track that progress. They are reset when the composable first enters composition. A main-thread
 * timer polls localStorage and calls Session.logout once loadedOnce is set and the access key is
 * gone. Camera, microphone and file-chooser requests wait in Compose state until their
 * activity-result launchers answer them.
 */
package ru.renberio.masters.features.staff

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.features.push.PushFeature

/**
 * WebView-оболочка staff-сайта ([ADMIN_URL]).
 *
 * После загрузки страницы нативный слой один раз кладёт JWT-сессию из [TokenStore]
 * в localStorage сайта (`ops_access` / `ops_refresh` / `ops_user`) и перезагружает
 * страницу, если сессия там ещё не лежала.
 *
 * Сессия: если `ops_access` пропал из localStorage после загрузки, нативный слой
 * выходит из сессии через [Session].
 *
 * Безопасность: внутри WebView открывается только [ADMIN_HOST] по https; остальные
 * ссылки уходят во внешнее приложение. Файлы — через [onShowFileChooser].
 */
@Composable
fun StaffWebScreen() {
    val context = LocalContext.current
    // The factory fills this in, so the back handler and the polling timer can reach the WebView;
    // both handle the null it holds before then.
    val webRef = remember { mutableStateOf<WebView?>(null) }

    // сбросить флаги инъекции сессии при первом входе в композицию
    remember {
        // The flags are top-level, not per-composition state, so they must be cleared here;
        // otherwise a second visit to the screen would skip session injection. The trailing 0 is
        // just the value remember stores.
        injected = false
        loadedOnce = false
        0
    }

    // Запросить OS-разрешение на пуши, если пользователь ещё не отвечал, и пересинхронизировать.
    LaunchedEffect(Unit) {
        PushFeature.askIfUndeterminedThenResync()
    }

    // выбор файлов из WebView
    val filePathCb = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        filePathCb.value?.onReceiveValue(uris.toTypedArray())
        // Clearing the stored callback keeps a later chooser from answering one that has already
        // finished. An empty selection arrives as an empty array, not null.
        filePathCb.value = null
    }

    // запрос доступа к камере/микрофону из WebView
    val permRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val req = permRequest.value ?: return@rememberLauncherForActivityResult
        permRequest.value = null
        // The grant comes from the permission state at this moment, not from the result map.
        // Example: the page asks for audio and video and the user allows only the microphone, so
        // granted is [audio] and only that is granted.
        val granted = req.resources.filter { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    has(context, Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    has(context, Manifest.permission.CAMERA)
                else -> false
            }
        }
        if (granted.isEmpty()) req.deny() else req.grant(granted.toTypedArray())
    }

    // Системная кнопка «назад» ведёт по истории WebView, а не закрывает экран.
    BackHandler(enabled = true) {
        val wv = webRef.value
        // With no history left, the task moves to the background instead of the activity
        // finishing, so the WebView and its session stay alive.
        if (wv != null && wv.canGoBack()) wv.goBack() else (context as? Activity)?.moveTaskToBack(true)
    }

    // Выйти из сессии, если сайт уронил свою. Опрашиваем localStorage по таймеру:
    // как только `ops_access` пропал после первой загрузки — возвращаем ко входу.
    DisposableEffect(Unit) {
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                // evaluateJavascript returns the script result JSON-encoded, hence the comparison
                // with the quoted "0". Before loadedOnce is set, a missing token is expected and
                // ignored.
                webRef.value?.evaluateJavascript(
                    "(function(){return localStorage.getItem('ops_access')?'1':'0'})()"
                ) { v ->
                    if (v == "\"0\"" && loadedOnce) Session.logout()
                }
                // The tick reschedules itself every 2.5 s even while webRef is null; the first
                // tick runs after 4 s.
                handler.postDelayed(this, 2500)
            }
        }
        handler.postDelayed(tick, 4000)
        // Removing every callback on the handler ends the self-rescheduling loop.
        onDispose { handler.removeCallbacksAndMessages(null) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.allowFileAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.userAgentString = settings.userAgentString + " SoyuzProApp"

                    CookieManager.getInstance().setAcceptCookie(true)

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            val url = request.url
                            // Only an exact host match over https stays in the WebView; subdomains
                            // and plain http are sent out. Returning false lets the WebView load
                            // the page itself.
                            if (url.host == ADMIN_HOST && url.scheme == "https") return false
                            // runCatching absorbs a failed launch, for example when no app handles
                            // the URL. The navigation is cancelled either way.
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            return true
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // выставить сессию строго на ops_* ключи сайта, потом один reload
                            val access = TokenStore.access ?: return
                            val refresh = TokenStore.refresh ?: ""
                            val userJson = staffUserJson(access)
                            // Trace: on the first load localStorage is empty, the script returns
                            // "set" and the page reloads. The second onPageFinished takes the else
                            // branch and sets loadedOnce. If the stored access already matches,
                            // the script returns "same" and loadedOnce is set without a reload.
                            if (!injected) {
                                injected = true
                                // JSONObject.quote turns each value into a quoted, escaped
                                // JavaScript string literal. The script also marks the site's
                                // notification banner as dismissed.
                                val js = (
                                    "(function(){var a=" + JSONObject.quote(access) + ";" +
                                    "if(localStorage.getItem('ops_access')===a){return 'same';}" +
                                    "localStorage.setItem('ops_access',a);" +
                                    "localStorage.setItem('ops_refresh'," + JSONObject.quote(refresh) + ");" +
                                    "localStorage.setItem('ops_user'," + JSONObject.quote(userJson) + ");" +
                                    "localStorage.setItem('ops-notify-banner-dismissed','1');" +
                                    "return 'set';})()"
                                    )
                                view.evaluateJavascript(js) { res ->
                                    if (res == "\"set\"") view.reload() else { loadedOnce = true }
                                }
                            } else {
                                loadedOnce = true
                            }
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // Only OS permissions the app does not hold yet are collected for the
                            // system prompt.
                            val needed = ArrayList<String>()
                            if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                                !has(ctx, Manifest.permission.RECORD_AUDIO)) {
                                needed.add(Manifest.permission.RECORD_AUDIO)
                            }
                            if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                                !has(ctx, Manifest.permission.CAMERA)) {
                                needed.add(Manifest.permission.CAMERA)
                            }
                            if (needed.isEmpty()) {
                                // When nothing is missing, only the audio and video resources of
                                // the request are granted; other resource types are left out.
                                val grantRes = request.resources.filter {
                                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                }.toTypedArray()
                                request.grant(grantRes)
                            } else {
                                // The request is parked so the permLauncher callback can answer it
                                // after the system dialog.
                                permRequest.value = request
                                permLauncher.launch(needed.toTypedArray())
                            }
                        }

                        override fun onShowFileChooser(
                            webView: WebView,
                            filePathCallback: ValueCallback<Array<Uri>>,
                            fileChooserParams: FileChooserParams,
                        ): Boolean {
                            // A still-pending callback is answered with null before being
                            // replaced, so the WebView is not left waiting on it.
                            filePathCb.value?.onReceiveValue(null)
                            filePathCb.value = filePathCallback
                            val accept = fileChooserParams.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
                            val ok = runCatching { pickFiles.launch(accept) }.isSuccess
                            // If launching the picker throws, the callback is answered with null
                            // at once and cleared.
                            if (!ok) {
                                filePathCb.value = null
                                filePathCallback.onReceiveValue(null)
                            }
                            // Returning true tells the WebView that the app has taken over this
                            // chooser.
                            return true
                        }
                    }

                    // загрузки сайта открываем во внешнем приложении
                    setDownloadListener { url, _, _, _, _ ->
                        runCatching {
                            // Download URLs are handed to an external viewer; launch failures are
                            // ignored.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }

                    loadUrl(ADMIN_URL)
                    webRef.value = this
                }
            }
        )
    }
}

private const val ADMIN_URL = "https://admin-panel.example/"
private const val ADMIN_HOST = "admin-panel.example"

// сессия уже выставлена в localStorage сайта
internal var injected = false

// страница загружена с выставленной сессией
internal var loadedOnce = false

/**
 * Checks the current grant state only; it never prompts the user.
 */
internal fun has(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/** Минимальный объект `user` для localStorage сайта из claims access-JWT. */
internal fun staffUserJson(access: String): String = runCatching {
    // The JWT payload is the second dot-separated segment; a token without a dot yields "{}".
    val payload = access.split(".").getOrElse(1) { return@runCatching "{}" }
    // Payloads use URL-safe base64 without padding. Any decode or JSON parse failure falls through
    // to getOrDefault("{}").
    val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    val src = JSONObject(json)
    val out = JSONObject()
    // optInt and optString give 0 and "" for missing claims, so id, role and name are always
    // present, while lastName and email appear only when their claims exist. Example:
    // {"user_id":7,"role":"admin","name":"A"} becomes {"id":7,"role":"admin","name":"A"}.
    out.put("id", src.optInt("user_id"))
    out.put("role", src.optString("role"))
    out.put("name", src.optString("name"))
    if (src.has("last_name")) out.put("lastName", src.optString("last_name"))
    if (src.has("email")) out.put("email", src.optString("email"))
    out.toString()
}.getOrDefault("{}")
