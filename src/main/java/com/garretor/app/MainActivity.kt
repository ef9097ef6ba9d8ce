/*
 * Starts the app's single Compose screen. On creation the activity turns on edge-to-edge drawing
 * and sets its window to a right-to-left layout. It then shows TripsListScreen inside
 * GarretorTheme, on a full-size Surface that uses the theme's background color.
 */
package com.garretor.app

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.garretor.app.ui.screens.TripsListScreen
import com.garretor.app.ui.theme.GarretorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is set on the window's root view, so child views that inherit their layout
        // direction are laid out right to left.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        setContent {
            GarretorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    TripsListScreen()
                }
            }
        }
    }
}
