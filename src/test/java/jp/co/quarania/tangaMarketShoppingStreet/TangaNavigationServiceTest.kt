/*
 * Expects the service to be declared in the manifest, since getServiceInfo throws
 * NameNotFoundException otherwise. It also expects onBind to throw UnsupportedOperationException,
 * so nothing can bind to it.
 */
package jp.co.quarania.tangaMarketShoppingStreet

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TangaNavigationServiceTest {
    @Test
    fun declaredServiceRefusesBinding() {
        val context = RuntimeEnvironment.getApplication()
        context.packageManager.getServiceInfo(ComponentName(context, TangaNavigationService::class.java), 0)
        val service = Robolectric.setupService(TangaNavigationService::class.java)
        assertThrows(UnsupportedOperationException::class.java) { service.onBind(Intent()) }
    }
}
