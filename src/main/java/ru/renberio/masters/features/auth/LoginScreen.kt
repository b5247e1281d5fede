/*
 * Renders the sign-in form and forwards what the user types straight into the LoginViewModel's
 * email and password fields. The same fields are read back on every recomposition to decide
 * whether submitting is allowed. Submitting launches vm.submit() in the screen's coroutine scope,
 * and the view model's isSubmitting and errorMessage drive the spinner and the error text. Whether
 * the registration sheet is open is kept only in local UI state, not in the view model.
 */
package ru.renberio.masters.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import ru.renberio.masters.core.ui.design.M
import ru.renberio.masters.core.ui.design.MIcon
import ru.renberio.masters.core.ui.design.glassCard
import ru.renberio.masters.core.ui.design.mFont
import ru.renberio.masters.core.ui.design.pressable
import ru.renberio.masters.features.profile.MSheet
import ru.renberio.masters.features.profile.MSpinner
import ru.renberio.masters.features.profile.PlainField

@Composable
fun LoginScreen() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the form's
    // values survive recompositions; LoginScreenContent takes the model as a parameter and can be
    // given any instance.
    LoginScreenContent(viewModel<LoginViewModel>())
}

@Composable
fun LoginScreenContent(vm: LoginViewModel, initialSheetOpen: Boolean = false) {
    val c = M.c
    val scope = rememberCoroutineScope()
    // initialSheetOpen is read only on the first composition; remember keeps later changes to the
    // argument from reopening or closing the sheet.
    var sheetOpen by remember { mutableStateOf(initialSheetOpen) }
    // One requester is shared by both fields: the email field's Next action calls requestFocus,
    // and the password field attaches it through focusRequester.
    val focusPassword = remember { FocusRequester() }
    // Any empty field blocks submitting, and a field holding only spaces still counts as filled;
    // for example, email "a@b" with an empty password gives disabled = true.
    val disabled = vm.isSubmitting || vm.email.isEmpty() || vm.password.isEmpty()

    // Both the button and the keyboard Go action use this guard, so Go on an incomplete form does
    // nothing; the launched coroutine belongs to the composition's scope and is cancelled when the
    // screen leaves composition.
    val submit = { if (!disabled) scope.launch { vm.submit() } }

    // The background comes before statusBarsPadding, so the colour fills behind the status bar;
    // imePadding comes before verticalScroll, so the form can still be scrolled above the
    // keyboard.
    Column(
        modifier = Modifier.fillMaxSize().background(c.bgBase).statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(modifier = Modifier.padding(top = 48.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(72.dp).clip(RoundedCornerShape(22.dp)).background(c.accent1), contentAlignment = Alignment.Center) {
                MIcon("wrench", 32.dp, c.onAccent, 2.2f)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Союз Про", style = mFont(22f, FontWeight.Bold, c.textPrimary))
                Text("Войдите, чтобы увидеть свои заказы", style = mFont(15f, color = c.textSecondary), textAlign = TextAlign.Center)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AuthField("Email") {
                // Capitalization and autocorrect are turned off so the address is kept as typed.
                PlainField(value = vm.email, onChange = { vm.email = it }, placeholder = "master@example.com", modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Next), keyboardActions = KeyboardActions(onNext = { focusPassword.requestFocus() }))
            }
            AuthField("Пароль") {
                PlainField(value = vm.password, onChange = { vm.password = it }, placeholder = "••••••••", modifier = Modifier.fillMaxWidth().focusRequester(focusPassword), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go), keyboardActions = KeyboardActions(onGo = { submit() }), isPassword = true)
            }
        }
        // Error text appears only while errorMessage is non-null.
        vm.errorMessage?.let { Text(it, style = mFont(13f, color = c.statusCancel), textAlign = TextAlign.Center) }

        AuthPrimaryButton("Войти", vm.isSubmitting, disabled, submit)
        Text("Нет аккаунта? Зарегистрироваться", style = mFont(13f, color = c.textSecondary), modifier = Modifier.pressable(scaleDown = 0.97f) { sheetOpen = true })
    }

    // The sheet is drawn outside the scrolling Column, and dismissing it only resets the local
    // flag.
    if (sheetOpen) {
        MSheet(onDismiss = { sheetOpen = false }) {
            Text("Регистрация — в следующем релизе.")
        }
    }
}

@Composable
fun AuthField(label: String, field: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().glassCard(cornerRadius = 16.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = mFont(12f, color = M.c.textSecondary))
        field()
    }
}

@Composable
fun AuthPrimaryButton(text: String, isLoading: Boolean, disabled: Boolean, onClick: () -> Unit) {
    val c = M.c
    // The alpha dims the whole button, spinner included, and pressable gets enabled = !disabled,
    // so a dimmed button does not react to taps.
    Box(modifier = Modifier.fillMaxWidth().alpha(if (disabled) 0.5f else 1f).pressable(enabled = !disabled, onClick = onClick).clip(RoundedCornerShape(16.dp)).background(c.accent1).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        // While loading, the 18dp spinner is centred in a box fixed at 19dp high instead of the
        // text label.
        if (isLoading) Box(modifier = Modifier.height(19.dp), contentAlignment = Alignment.Center) { MSpinner(color = c.onAccent, size = 18.dp) }
        else Text(text, style = mFont(15.5f, FontWeight.SemiBold, c.onAccent))
    }
}
