/*
 * Drives MainActivity under Robolectric through the AppDriver helpers, acting as both the page and
 * the device. The alarm tests go through launchAtHour, which moves the JVM's default time zone so
 * that the launch happens at a chosen local hour, and then puts the zone back. The page-facing
 * tests call the bridge as the page's script would, then read back the javascript: URL the
 * activity loads. Outside apps are installed into the shadow package manager before the calls that
 * should start them, so each test controls whether an intent resolves.
 */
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
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Thirty-two characters long; the rejection test appends one character to make it 33.
     */
    private val entryId = "0123456789abcdef0123456789abcdef"

    /** Launches with the clock's zone set so that it is now the given hour there, checks the daily alarm and hands on its time. */
    private fun launchAtHour(hour: Int, check: (MainActivity, Long) -> Unit) {
        // The default zone is JVM-wide, so it is saved here and restored in finally; otherwise it
        // would leak into later tests.
        val zone = TimeZone.getDefault()
        // This is the wanted hour minus the current UTC hour, wrapped into -12..11. For example,
        // asking for 9 when UTC is 23 gives floorMod(-2, 24) - 12 = 10, and at GMT+10 it is 09.
        val offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12
        // %+d writes the sign even for positive offsets, which gives ids such as GMT+10 or GMT-3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)))
        try {
            val activity = launch()
            // The launch must have scheduled an alarm; otherwise !! throws and the test fails.
            val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
            val operation = shadowOf(alarm.operation)
            assertTrue(operation.isBroadcast)
            // The alarm fires a broadcast at Notifier, which NotifierTest then drives directly.
            assertEquals(Notifier::class.java.name, operation.savedIntent.component!!.className)
            check(activity, alarm.triggerAtMs)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * The time is read in the default zone. Because check runs inside launchAtHour's try, that
     * zone is still the shifted one.
     */
    private fun todayAt10(daysAhead: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, daysAhead)
        set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * At 09:xx local time, today's 10:00 is still ahead, so the first alarm is expected today.
     */
    @Test
    fun launchSchedulesTheDailyAlarmAndLoadsTheSite() = launchAtHour(9) { activity, alarmAt ->
        assertEquals(todayAt10(0), alarmAt)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.bridge.webView === activity.webView)
        assertEquals("https://apps.shopping-street.example/", activity.lastUrl)
    }

    /**
     * At 10:xx, today's 10:00 has already passed, so the first alarm is expected one day later.
     */
    @Test
    fun alarmFrom10IsTomorrow() = launchAtHour(10) { _, alarmAt -> assertEquals(todayAt10(1), alarmAt) }

    @Test
    fun locationIsAskedForUntilGranted() {
        // Without the grant, the launch requests both location permissions. The second launch
        // grants them in the shared application first, so it requests nothing.
        val request = shadowOf(launch(grantLocation = false)).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun lastFixIsKeptTrimmedAndAnEmptyResultResetsIt() {
        val activity = launch()
        // Only the result's last fix is kept, and each coordinate is cut to nine decimals:
        // 35.68123621234 becomes "35.681236212".
        activity.handFix(1.0 to 2.0, 35.68123621234 to 139.7671231234567)
        assertEquals("35.681236212", activity.privateField<String>("latitudeStr"))
        assertEquals("139.767123123", activity.privateField<String>("longitudeStr"))

        // A result with no fixes puts both strings back to "0.0".
        activity.handFix()
        assertEquals("0.0", activity.privateField<String>("latitudeStr"))
        assertEquals("0.0", activity.privateField<String>("longitudeStr"))
    }

    @Test
    fun siteLinksStayAndOtherLinksOpenOnlyWhenAnAppResolvesThem() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // A link on the site's own host stays in the WebView. A link on any other host is
        // overridden, even when nothing can open it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://apps.shopping-street.example/shop/1"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"))
        assertNull(nextStartedActivity())

        // installApp adds CATEGORY_DEFAULT to the filter, and implicit startActivity resolution
        // needs that category.
        installApp(ComponentName("browser.app", "browser.app.Browser"), IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"))
        val opened = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://other.example/"), opened.data)
    }

    @Test
    fun entryIsStoredAndCheckedByThePage() {
        val activity = launch()
        // Before any entry, the page is handed an empty string.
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
        // The 33-character id still moves the page, but the next check shows that nothing was
        // stored.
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

        // The mail app is installed first, so a null here means the mismatched id was refused, not
        // that nothing could resolve the intent.
        activity.bridge.sendMail("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"${entryId.reversed()}\"}")
        assertNull(nextStartedActivity())

        activity.bridge.sendMail("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"$entryId\"}")
        val mail = nextStartedActivity()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The address travels in EXTRA_EMAIL rather than in the mailto: URI, and the body ends
        // with the id between --- lines.
        assertEquals(Uri.parse("mailto:"), mail.data)
        assertArrayEquals(arrayOf("office@shopping-street.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("[サンプル市場] アプリ公開記念プレゼントキャンペーン 当選連絡", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("---\n$entryId\n---"))
    }
}
