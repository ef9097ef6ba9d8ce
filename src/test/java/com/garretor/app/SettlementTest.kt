/*
 * Tests the settlement page of a trip through the UI. Each test seeds one trip, opens it from the
 * list and taps the settlement action. The tests check the transfers listed, the currency symbol
 * shown for SAR, the all-even message, and the text that the share and copy buttons send out.
 * Robolectric shadows capture the started chooser intent and the toast.
 */
package com.garretor.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettlementTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = clearDatabase()

    /** A trip where سارة paid 90 for all three: علي and منى each owe her 30. */
    private fun openSettlement(payerOnly: Boolean = false) {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي", "منى")
        val sara = seeded.participantIds[0]
        // With payerOnly set, سارة is the only beneficiary of her own expense, so nobody owes
        // anything.
        seedExpense(seeded.trip.id, "فندق", 90.0, sara, if (payerOnly) listOf(sara) else seeded.participantIds)
        rule.openTrip("عمان")
        rule.onNodeWithContentDescription("التصفية").performClick()
        rule.waitForText("🔄 التصفية")
    }

    @Test
    fun showsTransfersWithTheTripsCurrencySymbol() {
        openSettlement()
        // Two transfers of 30 each: the total shown is the 60 owed, not the 90 spent.
        rule.waitForText("تحتاج فقط 2 عمليات دفع")
        rule.onNodeWithText("الإجمالي: 60.00 ر.س", useUnmergedTree = true).assertExists()
        // One amount node per transfer, and سارة appears once in each as the person paid.
        assertEquals(2, rule.onAllNodesWithTextCount("30.00 ر.س"))
        assertEquals(2, rule.onAllNodesWithTextCount("سارة"))
    }

    @Test
    fun showsAllEvenWhenNobodyOwes() {
        openSettlement(payerOnly = true)
        rule.waitForText("الجميع متعادل ✅")
    }

    @Test
    fun showsAllEvenForATripWithoutExpenses() {
        // A trip with participants but no expenses has nothing to settle.
        seedTrip("جدة", "SAR", "سارة", "علي")
        rule.openTrip("جدة")
        rule.onNodeWithContentDescription("التصفية").performClick()
        rule.waitForText("الجميع متعادل ✅")
    }

    @Test
    fun shareStartsAChooserWithTheTransfers() {
        openSettlement()
        rule.waitForText("تحتاج فقط 2 عمليات دفع")
        rule.onNodeWithText("📤").performClick()

        // Robolectric records activities started from the activity instead of launching them, and
        // nextStartedActivity takes the next one from that record.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each transfer line names the debtor, then an arrow, then the creditor.
        assertTrue(text, text.contains("علي ← سارة") && text.contains("منى ← سارة"))
        assertTrue(text, text.contains("📊 الإجمالي: 60.00 ر.س"))
    }

    @Test
    fun copyPutsTheTransfersOnTheClipboard() {
        openSettlement()
        rule.waitForText("تحتاج فقط 2 عمليات دفع")
        rule.onNodeWithText("📋").performClick()

        // Under Robolectric the clipboard keeps what the app set, so it can be read back here.
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text, text.contains("📋 عمان") && text.contains("   💵 30.00 ر.س"))
        assertTrue(text, text.contains("📊 الإجمالي: 60.00 ر.س"))
        // A toast confirms the copy, and ShadowToast holds the text of the latest toast shown.
        assertEquals("✅ تم نسخ التصفية!", ShadowToast.getTextOfLatestToast())
    }
}
