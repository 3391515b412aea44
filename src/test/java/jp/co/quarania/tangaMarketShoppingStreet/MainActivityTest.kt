package jp.co.quarania.tangaMarketShoppingStreet

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val entryId = "0123456789abcdef0123456789abcdef"

    @Test
    fun launchSchedulesTheDailyAlarmAndLoadsTheSite() {
        val activity = launch()

        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val expected = Calendar.getInstance()
        if (expected.get(Calendar.HOUR_OF_DAY) > 10) expected.add(Calendar.DAY_OF_MONTH, 1)
        expected.set(Calendar.HOUR_OF_DAY, 10); expected.set(Calendar.MINUTE, 0); expected.set(Calendar.SECOND, 0); expected.set(Calendar.MILLISECOND, 0)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(expected.timeInMillis, alarm.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        val operation = shadowOf(alarm.operation)
        assertTrue(operation.isBroadcast)
        assertEquals(Notifier::class.java.name, operation.savedIntent.component!!.className)

        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.bridge.webView === activity.webView)
        assertEquals("https://apps.shopping-street.example/", activity.lastUrl)
    }

    @Test
    fun locationIsAskedForUntilGranted() {
        val request = shadowOf(launch(grantLocation = false)).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun lastFixIsKeptTrimmedAndAnEmptyResultResetsIt() {
        val activity = launch()
        activity.handFix(1.0 to 2.0, 35.68123621234 to 139.7671231234567)
        assertEquals("35.681236212", activity.privateField<String>("latitudeStr"))
        assertEquals("139.767123123", activity.privateField<String>("longitudeStr"))

        activity.handFix()
        assertEquals("0.0", activity.privateField<String>("latitudeStr"))
        assertEquals("0.0", activity.privateField<String>("longitudeStr"))
    }

    @Test
    fun siteLinksStayAndOtherLinksOpenOnlyWhenAnAppResolvesThem() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://apps.shopping-street.example/shop/1"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"))
        assertNull(nextStartedActivity())

        installApp(ComponentName("browser.app", "browser.app.Browser"), IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"))
        val opened = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://other.example/"), opened.data)
    }

    @Test
    fun entryIsStoredAndCheckedByThePage() {
        val activity = launch()
        activity.bridge.checkEntry(null)
        assertEquals("javascript:movePage(\"\");", activity.lastUrl)

        activity.bridge.doEntry(entryJson(entryId))
        assertEquals("javascript:movePage();", activity.lastUrl)
        activity.bridge.checkEntry(null)
        assertEquals("javascript:movePage(\"$entryId\");", activity.lastUrl)
    }

    @Test
    fun entryIdThatIsNot32CharactersIsNotStored() {
        val activity = launch()
        activity.bridge.doEntry(entryJson(entryId + "0"))
        assertEquals("javascript:movePage();", activity.lastUrl)
        activity.bridge.checkEntry(null)
        assertEquals("javascript:movePage(\"\");", activity.lastUrl)
    }

    @Test
    fun winnerMailOpensOnlyForTheStoredEntry() {
        val activity = launch()
        installMailApp()
        activity.bridge.doEntry(entryJson(entryId))

        activity.bridge.sendMail("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"${entryId.reversed()}\"}")
        assertNull(nextStartedActivity())

        activity.bridge.sendMail("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"$entryId\"}")
        val mail = nextStartedActivity()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:"), mail.data)
        assertArrayEquals(arrayOf("office@shopping-street.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("[サンプル市場] アプリ公開記念プレゼントキャンペーン 当選連絡", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("---\n$entryId\n---"))
    }
}
