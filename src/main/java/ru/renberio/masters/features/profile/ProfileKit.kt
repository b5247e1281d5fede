/*
 * Shared Compose building blocks for the profile tab's screens: navigation bars for pushed screens
 * and sheets, a modal bottom-sheet wrapper, a bottom confirmation dialog, a switch, a bare text
 * field, a text that shrinks to fit, order-number capsules, and avatar and authenticated image
 * loading. Every component reads its colors from M.c during composition, so flipping M.c.dark
 * restyles them on the next recomposition. MyAvatar reads the signed-in profile from MasterContext
 * and hands URLs to AuthImage, which attaches the TokenStore access token when it builds the image
 * request. MSheet gives its content a close callback that first animates the sheet away and only
 * then calls onDismiss, while ConfirmActionSheet calls onDismiss before onAction.
 */
package ru.renberio.masters.features.profile

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import ru.renberio.masters.core.api.ApiConfig
import ru.renberio.masters.core.api.TokenStore
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.core.ui.dismissKeyboardOnTapAndScroll
import ru.renberio.masters.core.ui.rememberSyncedText
import ru.renberio.masters.core.ui.design.AvatarGradient
import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.Motion
import ru.renberio.masters.core.ui.design.hex
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable

// Общие примитивы вкладки «Профиль» и её под-экранов.
// Импортируйте с `ru.renberio.masters.features.profile.*`.

internal val BodySize = 17f

/// Цвет плейсхолдера в полях ввода.
internal val placeholderColor: Color
    @Composable get() = hex(if (M.c.dark) 0xEBEBF5 else 0x3C3C43, 0.3f)

/// Шапка пушнутого экрана: «‹ Назад» слева, заголовок и подзаголовок по центру,
/// снизу разделитель на всю ширину.
@Composable
internal fun PushNavBar(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = M.c
    // The background is applied before statusBarsPadding, so the bar color runs up under the
    // status bar while the 44dp content starts below it.
    Column(
        modifier
            .fillMaxWidth()
            .background(c.tabbarBg)
            .statusBarsPadding(),
    ) {
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            // Левая часть шапки — «‹ Назад»
            Row(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp)
                    .pressable(scaleDown = 0.96f, onClick = onBack),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon tint matches the "Назад" text, so the arrow and the label read as one
                // accent-colored control inside a single pressable Row.
                MIcon("back", 24.dp, tint = c.accent1, strokeWidth = 2.6f)
                Text(
                    "Назад", style = mFont(17f, color = c.accent1),
                )
            }
            // Заголовок + подзаголовок по центру
            Column(
                Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The centered column has 96dp of horizontal padding, which keeps the title clear
                // of the back control. Because maxLines is 1, a long title is cut off rather than
                // wrapped onto a second line.
                Text(
                    title, maxLines = 1,
                    style = mFont(17f, color = c.textPrimary, weight = FontWeight.SemiBold),
                )
                // A null subtitle emits no second Text, so the title alone is centered vertically
                // in the fixed 44dp box.
                if (subtitle != null) {
                    Text(
                        subtitle, maxLines = 1,
                        style = mFont(13f, color = c.textSecondary),
                    )
                }
            }
        }
        // Нижняя граница на всю ширину
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
    }
}

/// Панель навигации листа: полоса 44dp с необязательными левой и правой
/// кнопками и заголовком по центру.
@Composable
internal fun SheetNavBar(
    title: String,
    leftLabel: String? = null, onBack: () -> Unit = {},
    rightLabel: String? = null, onRight: () -> Unit = {},
) {
    val c = M.c
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // All three texts share one Box and are placed only by alignment. The title therefore
        // stays centered whether or not either label is present, and nothing reserves width for
        // the side labels.
        Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp)) {
            // When leftLabel is null, nothing is drawn and onBack is never reachable. Its default
            // is a no-op, so callers can omit both.
            if (leftLabel != null) Text(
                leftLabel,
                modifier = Modifier.align(Alignment.CenterStart)
                    .pressable(scaleDown = 0.96f, onClick = onBack),
                style = mFont(17f, color = c.accent1),
            )
            Text(
                title, maxLines = 1, modifier = Modifier.align(Alignment.Center),
                style = mFont(17f, color = c.textPrimary, weight = FontWeight.SemiBold),
            )
            // The right label is SemiBold, unlike the left one, which sets the confirming action
            // apart from the dismissing one.
            if (rightLabel != null) Text(
                rightLabel,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .pressable(scaleDown = 0.96f, onClick = onRight),
                style = mFont(17f, color = c.accent1, weight = FontWeight.SemiBold),
            )
        }
    }
}

/// Шапка листа: grabber, кнопка «Отмена» (если onCancel не null) и заголовок
/// по центру.
@Composable
internal fun SheetHeader(title: String, onCancel: (() -> Unit)?) {
    val c = M.c
    Column(Modifier.fillMaxWidth()) {
        // grabber
        Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
            // A 36×5dp pill, clipped to a circle, at 45% of textSecondary. MSheet passes
            // dragHandle = null, so this is the only grabber shown.
            Box(
                Modifier.size(36.dp, 5.dp).clip(CircleShape)
                    .background(c.textSecondary.copy(alpha = 0.45f)),
            )
        }
        // The row's horizontal padding is 14dp per side. On a 360dp-wide sheet, the title gets 360
        // − 28 − 76 − 76 = 180dp.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // одинаковая фиксированная ширина слева и справа — заголовок остаётся по центру
            Box(Modifier.width(76.dp)) {
                // The 76dp box stays in place even when onCancel is null, so the title does not
                // shift when there is no cancel button.
                if (onCancel != null) Text(
                    "Отмена",
                    modifier = Modifier.pressable(scaleDown = 0.96f, onClick = onCancel),
                    style = mFont(17f, color = c.accent1),
                )
            }
            // weight(1f) gives the title all the width the two 76dp sides leave over.
            // TextAlign.Center then centers the text inside that span.
            Text(
                title, maxLines = 1, modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = mFont(17f, color = c.textPrimary, weight = FontWeight.SemiBold),
            )
            // An empty mirror of the left 76dp box keeps the title's span symmetric about the
            // row's center.
            Spacer(Modifier.width(76.dp))
        }
    }
}

/// Подпись секции над группой в листе: верхний регистр, 13pt, secondary.
@Composable
internal fun SheetLabel(text: String) = Text(
    text.uppercase(),
    style = mFont(13f, color = M.c.textSecondary),
    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 4.dp),
)

/// Фон группы в листе: на всю ширину, скругление 12dp, цвет surface.
@Composable
internal fun Modifier.sheetGroup(): Modifier = fillMaxWidth()
    .clip(RoundedCornerShape(12.dp))
    .background(M.c.surface)

/// Модальный нижний лист. При `large` занимает 94% высоты, иначе — по контенту
/// с отступом от навигационной панели. `content` получает `onClose`: скрытие
/// листа с анимацией и затем `onDismiss`.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MSheet(
    onDismiss: () -> Unit,
    large: Boolean = true,
    content: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    // skipPartiallyExpanded = true means the sheet has no half-open stop; it is either fully shown
    // or hidden.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // анимированное скрытие → onDismiss
    val close: () -> Unit = remember(scope, state, onDismiss) {
        {
            // state.hide() suspends while the hide animation plays, so it runs in a coroutine from
            // the composition's scope.
            val hide = scope.launch { state.hide() }
            // invokeOnCompletion fires both on normal completion and on cancellation, so onDismiss
            // is reached even if the hide is interrupted, for example when the scope leaves
            // composition.
            hide.invokeOnCompletion { onDismiss() }
            // Yields Unit instead of the DisposableHandle that invokeOnCompletion returns.
            Unit
        }
    }
    val material = M.c
    // Swipe-down and scrim taps go straight to onDismiss, because the sheet has already animated
    // itself away in those cases. With large = true, the content column fills 94% of the window
    // height. Otherwise it wraps its content and adds navigation-bar padding, since the window
    // insets here are zeroed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = material.sheetBg,
        contentColor = material.textPrimary,
        scrimColor = Color.Black.copy(alpha = 0.30f),
        dragHandle = null,
        // отступы от системных панелей контент задаёт сам
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Тап или прокрутка вне поля прячет клавиатуру.
        Column(
            (
                if (large) Modifier.fillMaxWidth().fillMaxHeight(0.94f)
                else Modifier.fillMaxWidth().navigationBarsPadding()
                ).dismissKeyboardOnTapAndScroll(),
        ) { content(close) }
    }
}

/// Кольцевой индикатор загрузки.
@Composable
internal fun MSpinner(
    modifier: Modifier = Modifier,
    color: Color = M.c.textSecondary,
    size: Dp = 20.dp,
) {
    // size(size) is appended after the caller's modifier. A size already set in modifier therefore
    // constrains first, and the size argument is fitted within it.
    CircularProgressIndicator(
        color = color,
        strokeWidth = 2.dp,
        modifier = modifier.size(size),
    )
}

/// `AuthImage` — асинхронная загрузка картинки по пути (через
/// `ApiConfig.mediaUrl`) с Bearer-токеном из TokenStore.
@Composable
internal fun AuthImage(path: String, modifier: Modifier = Modifier) {
    // В режиме превью вместо загрузки — заглушка-фон.
    if (LocalInspectionMode.current) {
        // In preview, only a field-colored box is drawn, with no network request and no token
        // lookup.
        Box(modifier.background(M.c.field))
        return
    }
    val context = LocalContext.current
    // The request is rebuilt only when path changes. TokenStore.access is therefore read once per
    // path, and a later token change does not reach this request until path changes or this
    // composable leaves composition.
    val request = remember(path) {
        // When TokenStore.access is null, no Authorization header is added and the image is
        // requested without one. size(1600) bounds decoding, and crossfade(250) fades the image in
        // over 250ms.
        ImageRequest.Builder(context)
            .data(ApiConfig.mediaUrl(path))
            .crossfade(250)
            // ограничение размера декодируемой картинки
            .size(1600)
            .apply { TokenStore.access?.let { addHeader("Authorization", "Bearer $it") } }
            .build()
    }
    // The loading and error slots draw the same field-colored box, so a failed load looks the same
    // as one still in progress. ContentScale.Crop fills the clipped bounds.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        loading = { Box(Modifier.fillMaxSize().background(M.c.field)) },
        error = { Box(Modifier.fillMaxSize().background(M.c.field)) },
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}

/// Аватар вошедшего мастера: картинка по URL либо инициалы на градиенте.
/// При `useGivenUrl` берётся `url`, иначе — аватар из профиля.
@Composable
internal fun MyAvatar(size: Dp, url: String? = null, useGivenUrl: Boolean = false) {
    val profile = MasterContext.profile
    // With useGivenUrl = true, url is used even when it is null, so the initials are shown even if
    // the profile has an avatar.
    val avatarUrl = if (useGivenUrl) url else profile?.avatarUrl
    Box(Modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        // isNullOrEmpty also treats an empty string as having no avatar.
        if (!avatarUrl.isNullOrEmpty()) {
            AuthImage(avatarUrl, Modifier.fillMaxSize())
        } else {
            // The gradient is chosen from the profile id and falls back to 0 when there is no
            // profile.
            Box(
                Modifier.fillMaxSize().background(AvatarGradient.brush(profile?.id ?: 0)),
                contentAlignment = Alignment.Center,
            ) {
                // The font size is 36% of the diameter. For example, size = 40.dp gives
                // mFont(14.4f).
                Text(
                    MasterContext.initials,
                    style = mFont(size.value * 0.36f, color = Color.White, weight = FontWeight.Bold),
                )
            }
        }
    }
}

/// Переключатель 51×31 с анимированными цветом трека и положением ползунка;
/// нажатие по всему переключателю меняет состояние.
@Composable
internal fun MSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    onColor: Color = hex(0x34c759),
) {
    // The off-track color is more opaque in dark mode (0.32) than in light mode (0.16).
    val offColor = hex(0x787880, if (M.c.dark) 0.32f else 0.16f)
    val track by animateColorAsState(
        if (checked) onColor else offColor,
        animationSpec = Motion.micro(),
        label = "track",
    )
    // The thumb's x offset is 2dp when off and 22dp when on. Since 51 − 27 − 2 = 22, the 27dp
    // thumb keeps a 2dp margin at both ends. The y offset of 2dp centers it in the 31dp height,
    // because (31 − 27) / 2 = 2.
    val thumb by animateDpAsState(
        if (checked) 22.dp else 2.dp,
        animationSpec = Motion.spring(),
        label = "thumb",
    )
    // The switch holds no state of its own. A press only reports !checked, and the thumb moves
    // only after the caller passes the new checked value. scaleDown = 1f turns off the press
    // shrink while keeping haptic feedback.
    Box(
        Modifier
            .size(51.dp, 31.dp)
            .clip(CircleShape)
            .background(track)
            .pressable(scaleDown = 1f, haptic = true) { onChange(!checked) },
        contentAlignment = Alignment.TopStart,
    ) {
        // shadow comes before clip, so the shadow is drawn outside the thumb's circle instead of
        // being clipped away.
        Box(
            Modifier
                .offset(thumb, 2.dp)
                .size(27.dp)
                .shadow(
                    3.dp, CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.2f),
                    spotColor = Color.Black.copy(alpha = 0.2f),
                )
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/// `ConfirmActionSheet` — лист подтверждения у низа экрана: карточка с
/// заголовком и красной кнопкой действия, ниже — отдельная плашка «Отмена».
/// Тап вне карточки и «Назад» закрывают лист.
@Composable
internal fun ConfirmActionSheet(
    title: String,
    action: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = M.c
    // Back presses also go to onDismiss via the Dialog's onDismissRequest. The BackHandler covers
    // back events delivered to the host while this composable is shown.
    BackHandler(onBack = onDismiss)
    // usePlatformDefaultWidth = false lets the dialog window span the full screen, so the outer
    // Box can cover it and catch taps anywhere.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Taps that reach this full-screen layer dismiss the sheet. The card below consumes its
        // own taps so they never get here.
        Box(
            Modifier
                .fillMaxSize()
                .pressable(scaleDown = 1f, onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The card is 94% opaque, so content behind it shows through slightly.
            val cardColor = hex(if (c.dark) 0x252525 else 0xF9F9F9, 0.94f)
            Column(
                Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Карточка: заголовок + действие
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(cardColor)
                        .pointerInput(Unit) { detectTapGestures { } },
                ) {
                    // The title is rendered small and secondary, as a caption for the action row
                    // rather than as a heading.
                    Text(
                        title,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                        style = mFont(13f, color = c.textSecondary, weight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                    )
                    Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
                    // The action row is 57dp tall, the same height as the separate cancel plate
                    // below it.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(57.dp)
                            .pressable(scaleDown = 1f) {
                                // onDismiss runs before onAction, so the dismissal is requested
                                // first and still happens even if onAction throws.
                                onDismiss()
                                onAction()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The action text uses statusCancel, the color OrderNumberCapsule uses for
                        // cancelled orders.
                        Text(action, style = mFont(20f, color = c.statusCancel))
                    }
                }
                // Кнопка Отмена — отдельной закруглённой плашкой.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(57.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (c.dark) hex(0x2C2C2E) else Color.White)
                        .pressable(scaleDown = 1f, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    // The cancel plate sits in a separate rounded block, 8dp below the card
                    // through spacedBy.
                    Text("Отмена", style = mFont(20f, color = c.accent1, weight = FontWeight.SemiBold))
                }
            }
        }
    }
}

/// Однострочный текст: пока строка выходит за границы, размер шрифта
/// уменьшается шагами по 0.05, но не ниже доли [minScale] от исходного.
@Composable
internal fun ShrinkText(
    text: String,
    style: TextStyle,
    minScale: Float = 0.6f,
    modifier: Modifier = Modifier,
) {
    // scale is keyed by text, so new text starts again at full size. A width change alone does not
    // reset it.
    var scale by remember(text) { mutableFloatStateOf(1f) }
    // Each layout that overflows lowers scale by 0.05, which triggers another layout, until the
    // text fits or scale reaches minScale. With minScale 0.6, that is at most about eight steps
    // (1.0, 0.95, …, 0.6), and coerceAtLeast stops float drift from going below 0.6. letterSpacing
    // is carried over unscaled.
    Text(
        text,
        style = style.copy(
            fontSize = (style.fontSize.value * scale).sp,
            letterSpacing = style.letterSpacing,
        ),
        maxLines = 1,
        softWrap = false,
        modifier = modifier,
        onTextLayout = { r ->
            if (r.hasVisualOverflow && scale > minScale) scale = (scale - 0.05f).coerceAtLeast(minScale)
        },
    )
}

/// Голое однострочное текстовое поле: без контейнера и рамки, с плейсхолдером,
/// выравниванием и необязательным скрытием ввода.
@Composable
internal fun PlainField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    fontSize: Float = BodySize,
    textAlign: TextAlign = TextAlign.Start,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    isPassword: Boolean = false,
) {
    val c = M.c
    // The field edits text.value through text.onValueChange rather than reading value and onChange
    // directly.
    val text = rememberSyncedText(value, onChange)
    val textStyle = mFont(fontSize, color = c.textPrimary).copy(textAlign = textAlign)
    BasicTextField(
        text.value, text.onValueChange,
        modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation('\u2022') else VisualTransformation.None,
        cursorBrush = SolidColor(c.accent1),
        decorationBox = { inner ->
            Box(contentAlignment = if (textAlign == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart) {
                // The placeholder is shown based on the caller's value, not the local text state.
                // It is drawn first so the inner field and its cursor paint on top in the same
                // Box.
                if (value.isEmpty()) Text(
                    placeholder,
                    style = mFont(fontSize, color = placeholderColor).copy(textAlign = textAlign),
                    maxLines = 1, modifier = Modifier.fillMaxWidth(),
                )
                // With TextAlign.End the box aligns to CenterEnd; every other alignment uses
                // CenterStart, and the placeholder's fillMaxWidth plus textAlign handles
                // centering.
                inner()
            }
        },
    )
}

/// Шеврон строки-ссылки.
@Composable
internal fun RowChevron() = MIcon("chev", 20.dp, M.c.textSecondary.copy(alpha = 0.60f), strokeWidth = 2.6f)

/// Капсула `№NNN` с номером заказа; у отменённого заказа — красноватая кайма.
@Composable
internal fun OrderNumberCapsule(number: String, cancelled: Boolean = false) {
    val c = M.c
    // The clip comes before the border, and the 8dp padding comes after it, so the text sits
    // inside the outline.
    Box(
        Modifier.height(24.dp).clip(CircleShape)
            .then(Modifier.background(Color.Transparent))
            .border(
                1.dp,
                if (cancelled) c.statusCancel.copy(alpha = 0.45f) else c.outline,
                CircleShape,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The "№" prefix is added here, so callers pass only the number. The "tnum" font feature
        // gives all digits equal width, which keeps capsules with the same digit count the same
        // width.
        Text(
            "№$number", maxLines = 1,
            style = mFont(13f, color = c.textPrimary).copy(fontFeatureSettings = "tnum"),
        )
    }
}
