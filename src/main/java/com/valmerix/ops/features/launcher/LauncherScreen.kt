package com.valmerix.ops.features.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valmerix.ops.R

/**
 * The launcher route: the logo with a spinner while the entry mini-app opens, or the failure's
 * message with a retry.
 */
@Composable
fun LauncherScreen(launch: MainLauncher.State, signedIn: Boolean, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.brand_logo), null, Modifier.size(96.dp))
            if (launch is MainLauncher.State.Failed) {
                Text(launch.message, textAlign = TextAlign.Center)
                Button(onClick = onRetry, content = retryLabel)
            } else {
                CircularProgressIndicator()
            }
        }
    }
}
