/*
 * Copies one token's current TOTP code to the clipboard and shows a short toast, using the shared
 * clock state.
 */
package com.rennono.nasagant.ui.totp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.rennono.nasagant.net.TotpRepo
import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpCopyAction(
    private val token: TotpToken,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val nowSec: MutableLongState,
) : () -> Unit {
    override operator fun invoke() {
        // The clock is read at tap time, not when the action was built; a null code ends the
        // action with no copy and no toast.
        val code = TotpRepo.generateCode(token, nowSec.longValue) ?: return
        // Codes containing '-' are not copied.
        if ('-' in code) return
        clipboard.setText(AnnotatedString(code))
        Toast.makeText(context, "验证码已复制", Toast.LENGTH_SHORT).show()
    }
}
