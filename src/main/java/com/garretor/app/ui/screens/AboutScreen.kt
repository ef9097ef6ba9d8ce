/*
 * Composable about page. A top bar with a back arrow calls onNavigateBack, and a centered column
 * shows the app name from string resources.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garretor.app.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onNavigateBack: () -> Unit) {
    // Scaffold passes the top bar's insets to its content as padding. The column applies them
    // before its own 24dp margin, so the text stays below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("حول التطبيق") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The AutoMirrored icon flips in right-to-left layouts, so the arrow
                        // points the way back there too.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The name comes from resources, while the title and the back label are literal text.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        }
    }
}
