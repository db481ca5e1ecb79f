/*
 * Keeps the soft keyboard hidden while a barcode field has focus, so keystrokes from a hardware
 * scanner land in a text field without the IME opening. QuickScanBarcodeField picks one of two
 * fields: a Compose OutlinedTextField, or ScannerBarcodeOutlineField, which wraps a native
 * EditText in the outlined-field decoration and mirrors its focus and taps through a shared
 * MutableInteractionSource. Text reaches callers in two ways: every edit goes to onValueChange,
 * and a trailing newline, an Enter key-down or the Done action clears the EditText and passes the
 * text to onSubmit. The free functions hide or show the IME through InputMethodManager, and
 * refocusQuickScanField runs a timed sequence of clear focus, clear input, refocus and hide again.
 */
package com.lanlavo.fastpos.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * If the composing view's parent is a dialog window, the effect forces that window's soft input
 * mode to always-hidden with no resizing and restores the old mode on disposal. Outside a dialog
 * the cast yields null, so only the one-time hide in LaunchedEffect runs.
 */
@Composable
fun SuppressDialogKeyboardEffect() {
    val view = LocalView.current
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    DisposableEffect(view) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // The mode is read before it is overwritten so onDispose can restore it; if it is null,
        // nothing is restored.
        val previousMode = dialogWindow?.attributes?.softInputMode
        dialogWindow?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        onDispose {
            if (dialogWindow != null && previousMode != null) {
                dialogWindow.setSoftInputMode(previousMode)
            }
        }
    }
    // Runs once per view and hides through both the Compose controller and InputMethodManager.
    LaunchedEffect(view) {
        keyboardController?.hide()
        hideIme(context, view)
    }
}

/**
 * Uses the view's window token; if the service lookup does not return an InputMethodManager, the
 * call does nothing.
 */
fun hideIme(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * SHOW_IMPLICIT asks for the keyboard without forcing it, unlike SHOW_FORCED.
 */
fun showIme(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun refocusHardwareScanField(context: Context, editText: EditText?) {
    editText ?: return
    // The flag is cleared before requestFocus so that gaining focus does not open the IME; the
    // hideIme call afterwards closes a keyboard that was already up.
    editText.showSoftInputOnFocus = false
    editText.requestFocus()
    hideIme(context, editText)
}

/**
 * Walks the ContextWrapper chain until it reaches an Activity, then hides using the focused view
 * or the decor view as the token source. If the chain ends without an Activity, nothing is hidden.
 */
fun hideImeForActivity(context: Context) {
    var ctx: Context? = context
    while (ctx != null) {
        if (ctx is Activity) {
            val focusedView = ctx.currentFocus ?: ctx.window.decorView
            hideIme(context, focusedView)
            return
        }
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
}

/**
 * Order matters: focus is dropped and the IME hidden first, the input is cleared only after a 120
 * ms pause, and then focus moves to the hardware EditText or the Compose field. A second 80 ms
 * pause is followed by another round of hiding.
 */
suspend fun refocusQuickScanField(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    hardwareScanEditText: EditText?,
    composeFocusRequester: FocusRequester,
    useHardwareScanField: Boolean,
    clearInput: () -> Unit
) {
    keyboardController?.hide()
    focusManager.clearFocus(force = true)
    hideImeForActivity(context)
    // This pause keeps the refocus from being handled in the same pass as clearFocus.
    delay(120)
    clearInput()
    if (useHardwareScanField) {
        hardwareScanEditText?.let { edit ->
            edit.showSoftInputOnFocus = false
            edit.requestFocus()
            hideIme(context, edit)
        }
    } else {
        // Swallows the IllegalStateException that requestFocus throws when the FocusRequester is
        // not attached to any composed node.
        runCatching {
            composeFocusRequester.requestFocus()
        }
    }
    // Hide the IME again once the new focus has settled.
    delay(80)
    keyboardController?.hide()
    hideImeForActivity(context)
    // This runs on the Compose branch as well, so the hardware EditText never keeps
    // showSoftInputOnFocus enabled.
    hardwareScanEditText?.let { edit ->
        edit.showSoftInputOnFocus = false
        hideIme(context, edit)
    }
}

@Composable
fun QuickScanBarcodeField(
    useHardwareScannerInput: Boolean,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Баркод / бързо добавяне",
    placeholder: String = "",
    composeFocusRequester: FocusRequester,
    onHardwareEditTextReady: (EditText) -> Unit = {},
    trailingIcon: @Composable (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    // In the hardware branch composeFocusRequester and onFocusChanged are not applied. Each raw
    // string is rewrapped with the cursor at its end, so "123" becomes selection TextRange(3).
    if (useHardwareScannerInput) {
        ScannerBarcodeOutlineField(
            value = value,
            onValueChange = { raw ->
                onValueChange(
                    TextFieldValue(raw, selection = TextRange(raw.length))
                )
            },
            onSubmit = onSubmit,
            modifier = modifier,
            label = label,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            onEditTextReady = onHardwareEditTextReady,
        )
        return
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    // On the Compose path, the Search IME action submits value.text as of the last composition.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(composeFocusRequester)
            .onFocusChanged { state -> onFocusChanged(state.isFocused) },
        label = { Text(label, maxLines = 1) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        trailingIcon = trailingIcon,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                onSubmit(value.text)
            }
        ),
    )
}

/**
 * Treats a trailing CR or LF, the usual scanner suffix, as end of a scan. onValueChange always
 * fires first with the raw text. setText("") then re-enters afterTextChanged with "", which
 * reports onValueChange("") before onSubmit receives the cleaned code.
 */
private class ScanTextWatcher(
    private val editText: EditText,
    private val onSubmit: (String) -> Unit,
    private val onValueChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val newText = s?.toString() ?: return
        onValueChange(newText)
        if (newText.endsWith("\n") || newText.endsWith("\r")) {
            // For example "4006381333931\r\n" is trimmed to "4006381333931". A lone "\n" clears
            // the field without submitting anything.
            val cleaned = newText.trimEnd('\n', '\r')
            editText.setText("")
            if (cleaned.isNotEmpty()) {
                onSubmit(cleaned)
            }
        }
    }
}

/**
 * Outlined field hosting a native EditText for hardware barcode scanners. The soft keyboard
 * stays hidden unless the field is tapped while [allowSoftKeyboardOnTap] is set.
 */
@Composable
fun ScannerBarcodeOutlineField(
    value: TextFieldValue,
    onValueChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    placeholder: String,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    onEditTextReady: (EditText) -> Unit = {},
    interactionSource: MutableInteractionSource? = null,
    allowSoftKeyboardOnTap: Boolean = false,
    keyboardSuppressKey: Int = 0,
) {
    // This is set once the AndroidView factory has built the EditText, and it keys the effect
    // below.
    var scanEditText by remember { mutableStateOf<EditText?>(null) }
    // Starts false, so the keyboard appears only after a tap enables it.
    var softKeyboardEnabled by remember { mutableStateOf(false) }
    // Holds the emitted Focus so the matching Unfocus can reference the same instance.
    var lastFocus by remember { mutableStateOf<FocusInteraction.Focus?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val defaultSource = remember { MutableInteractionSource() }
    val baseSource = interactionSource ?: defaultSource
    val scope = rememberCoroutineScope()
    val colors = OutlinedTextFieldDefaults.colors()
    val textStyle = MaterialTheme.typography.bodyLarge
    val density = LocalDensity.current
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val primaryColor = MaterialTheme.colorScheme.primary.toArgb()
    val strokeWidthPx = with(density) { 2.dp.roundToPx() }
    val cursorHeightPx = with(density) { 20.dp.roundToPx() }

    // Changing keyboardSuppressKey turns the soft keyboard off again, and that change re-runs the
    // next effect, which hides it.
    LaunchedEffect(keyboardSuppressKey) {
        softKeyboardEnabled = false
    }
    // Runs when the EditText first appears and on every toggle. In the hidden case it hides both
    // before and after requestFocus, so the keyboard stays down whichever state the focus change
    // leaves.
    LaunchedEffect(scanEditText, softKeyboardEnabled) {
        val edit = scanEditText ?: return@LaunchedEffect
        if (softKeyboardEnabled) {
            edit.showSoftInputOnFocus = true
        } else {
            edit.showSoftInputOnFocus = false
            keyboardController?.hide()
            hideIme(context, edit)
            edit.requestFocus()
            keyboardController?.hide()
            hideIme(context, edit)
        }
    }
    // The state is set before showing so that the effect above and the update block do not turn
    // showSoftInputOnFocus back off.
    fun requestSoftKeyboard(edit: EditText) {
        softKeyboardEnabled = true
        edit.showSoftInputOnFocus = true
        edit.requestFocus()
        showIme(context, edit)
        keyboardController?.show()
    }
    // Emits a press/release pair so the outlined container reacts to the tap.
    fun emitTapForKeyboard() {
        scope.launch {
            val press = PressInteraction.Press(Offset.Zero)
            baseSource.emit(press)
            baseSource.emit(PressInteraction.Release(press))
        }
    }
    // Called only from the AndroidView factory, so the colours, sizes, onSubmit and
    // allowSoftKeyboardOnTap it captures are those of the composition that created the EditText.
    // Later recompositions reapply only the keyboard flag and text colour, through update.
    fun styleScanEditText(edit: EditText) {
        edit.showSoftInputOnFocus = softKeyboardEnabled
        edit.isSingleLine = true
        // A transparent background and zero padding let the DecorationBox container draw the
        // outline and spacing.
        edit.setBackgroundColor(0)
        edit.setPadding(0, 0, 0, 0)
        edit.setTextColor(onSurfaceColor)
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.value)
        edit.imeOptions = EditorInfo.IME_ACTION_DONE
        // The textCursorDrawable setter needs API 29, which is Q. Older devices keep the default
        // cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cursorDrawable = GradientDrawable().apply {
                setSize(strokeWidthPx, cursorHeightPx)
                setColor(primaryColor)
            }
            edit.textCursorDrawable = cursorDrawable
        }
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // setText("") fires the watcher first, so onValueChange("") reaches the caller
                // before onSubmit.
                val cleaned = edit.text?.toString().orEmpty().trimEnd(*charArrayOf())
                edit.setText("")
                if (cleaned.isNotEmpty()) {
                    onSubmit(cleaned)
                }
                true
            } else {
                false
            }
        }
        // Only ACTION_DOWN submits, so the matching key-up does not submit a second time on an
        // already empty field.
        edit.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                val cleaned =
                    edit.text?.toString().orEmpty().trimEnd(*charArrayOf())
                edit.setText("")
                if (cleaned.isNotEmpty()) {
                    onSubmit(cleaned)
                }
                true
            } else {
                false
            }
        }
        // Bridges native focus into Compose interactions so the outlined container draws its
        // focused state. Emission runs in a coroutine because emit suspends.
        edit.setOnFocusChangeListener { _, hasFocus ->
            scope.launch {
                if (hasFocus) {
                    lastFocus = FocusInteraction.Focus()
                        .also { baseSource.emit(it) }
                } else {
                    lastFocus?.let { baseSource.emit(FocusInteraction.Unfocus(it)) }
                    lastFocus = null
                }
            }
        }
        // The tap handler is installed only if the flag was true when the EditText was created.
        if (allowSoftKeyboardOnTap) {
            edit.setOnClickListener {
                emitTapForKeyboard()
                requestSoftKeyboard(edit)
            }
        }
    }
    // DecorationBox draws the label, placeholder and icons around the native view. value.text
    // decides whether the placeholder shows and whether the label floats.
    Box(modifier = modifier) {
        OutlinedTextFieldDefaults.DecorationBox(
            value = value.text,
            innerTextField = {
                AndroidView(
                    factory = { ctx ->
                        EditText(ctx).apply {
                            styleScanEditText(this)
                            addTextChangedListener(
                                ScanTextWatcher(
                                    editText = this,
                                    onSubmit = onSubmit,
                                    onValueChange = onValueChange
                                )
                            )
                            scanEditText = this
                            onEditTextReady(this)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 24.dp),
                    update = { editText ->
                        editText.showSoftInputOnFocus = softKeyboardEnabled
                        editText.setTextColor(onSurfaceColor)
                        val expected = value.text
                        val actual = editText.text?.toString().orEmpty()
                        if (actual != expected) {
                            editText.setText(expected)
                            // coerceIn keeps the cursor within 0..length. For example, a caller
                            // clearing value to "" gives selection 0.
                            editText.setSelection(value.selection.end.coerceIn(0, expected.length))
                        }
                    }
                )
            },
            enabled = true,
            singleLine = true,
            visualTransformation = VisualTransformation.None,
            interactionSource = baseSource,
            isError = false,
            label = { Text(label, maxLines = 1) },
            placeholder = { Text(placeholder) },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = colors,
            contentPadding = OutlinedTextFieldDefaults.contentPadding(),
            container = {
                OutlinedTextFieldDefaults.Container(
                    enabled = true,
                    isError = false,
                    interactionSource = baseSource,
                    colors = colors,
                    shape = OutlinedTextFieldDefaults.shape,
                )
            },
        )
    }
}
