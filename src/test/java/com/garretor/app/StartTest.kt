/*
 * Launches MainActivity on an empty database and checks that the window is laid out right to left
 * and that the trips list shows its title, the new-trip button and no trip rows.
 */
package com.garretor.app

import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = clearDatabase()

    @Test
    fun startsRightToLeftOnAnEmptyTripsList() {
        assertEquals(View.LAYOUT_DIRECTION_RTL, rule.activity.window.decorView.layoutDirection)
        rule.onNodeWithText("رحلاتي").assertExists()
        rule.onNodeWithText("رحلة جديدة", useUnmergedTree = true).assertExists()
        // Every trip row shows a total, so finding no total text means the list has no rows.
        rule.onAllNodesWithText("الإجمالي", substring = true).assertCountEquals(0)
    }
}
