/*
 * A text field that tidies what is typed before it reaches the state.
 */
package org.zalvotix.vpn.core

import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation

/**
 * One line of input: each edit goes through [sanitize] before [onValueChange], and
 * [transformation] only changes how the value is shown.
 */
@Composable
fun TidyField(
    value: String,
    onValueChange: (String) -> Unit,
    sanitize: (String) -> String,
    label: String,
    placeholder: String,
    transformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: ImageVector? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(sanitize(it)) },
        modifier = Modifier.fillMaxWidth(),
        label = label.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        placeholder = { Text(placeholder) },
        leadingIcon = leadingIcon?.let { { Icon(it, null) } },
        visualTransformation = transformation,
        singleLine = true,
    )
}
