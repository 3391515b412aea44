/*
 * Calls Notifier.onReceive directly, as the daily alarm's broadcast would. It then expects the
 * channel to exist and notification id 0 to carry the day's text, with a content intent that opens
 * MainActivity.
 */
package jp.co.quarania.tangaMarketShoppingStreet

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    @Test
    fun alarmPostsTheDailyNotificationThatOpensTheApp() {
        val context = RuntimeEnvironment.getApplication()
        Notifier().onReceive(context, Intent(context, Notifier::class.java))

        val notifications = context.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("jp.co.quarania.tangaMarketShoppingStreet.notifi"))
        val notification = shadowOf(notifications).getNotification(0)
        assertEquals("本日の新着情報です", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
