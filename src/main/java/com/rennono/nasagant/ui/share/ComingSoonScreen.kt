/*
 * Shows a full-screen placeholder: an hourglass icon and a centered message in the secondary text
 * color, stacked in the middle of a Scaffold, with an optional back button below.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.ui.theme.textSecondary

@Composable
fun ComingSoonScreen(
    title: String,
    message: String,
    showBack: Boolean,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Column, not the Scaffold. The Column first fills the
    // screen, then adds the Scaffold insets and a 40 dp side margin.
    Scaffold { padding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.HourglassEmpty,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = textSecondary,
            )
            // There is a 16 dp gap between the icon and the message, and a 24 dp gap above the
            // button when the button is shown.
            Spacer(Modifier.height(16.dp))
            Text(
                text = message,
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // Both conditions must hold. If showBack is true but onBack is null, no button is
            // drawn, and onBack is ignored while showBack is false.
            if (showBack && onBack != null) {
                Spacer(Modifier.height(24.dp))
                Button(onClick = onBack) {
                    Text("返回")
                }
            }
        }
    }
}
