/*
 * Draws the registration password input: each keystroke is written straight back into the view
 * model's password, the shared focus requester lets other code move focus here, and the keyboard's
 * Go action runs the submit callback.
 */
package ru.renberio.masters.features.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ru.renberio.masters.features.profile.PlainField

private class RegisterPasswordField(
    private val vm: RegisterViewModel,
    private val password: FocusRequester,
    private val submit: () -> Unit,
) {
    /**
     * As a ColumnScope extension operator, an instance is called inside a Column's content lambda.
     */
    @Composable operator fun ColumnScope.invoke() {
        // The Password keyboard type plus isPassword asks PlainField for hidden entry.
        PlainField(
            value = vm.password,
            onChange = { vm.password = it },
            placeholder = "минимум 6 символов",
            modifier = Modifier.fillMaxWidth().focusRequester(password),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            isPassword = true,
        )
    }
}
