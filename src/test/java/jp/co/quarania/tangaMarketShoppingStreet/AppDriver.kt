package jp.co.quarania.tangaMarketShoppingStreet

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Looper
import android.webkit.WebView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does, and plays the page's and the device's parts in tests. */

fun launch(grantLocation: Boolean = true): MainActivity {
    if (grantLocation) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** The object the page reaches as window.android. */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("android") as MainActivity.TangaJavaScriptInterface

/** The last URL sent to the page, once the main looper has run what was posted to it. */
val MainActivity.lastUrl: String get() {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(webView).lastLoadedUrl
}

fun <T> Any.privateField(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

/** The device hands the activity's registered LocationCallback a result with these fixes. */
fun MainActivity.handFix(vararg fixes: Pair<Double, Double>) {
    val locations = fixes.map { Location("fused").apply { latitude = it.first; longitude = it.second } }
    privateField<LocationCallback>("locationCallback").onLocationResult(LocationResult.create(locations))
}

/** Waits until the bridge's requests have had their answers, then runs what they posted. */
fun MainActivity.awaitServer() {
    val dispatcher = bridge.privateField<OkHttpClient>("httpClientInstance").dispatcher
    val deadline = System.currentTimeMillis() + 20000
    while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Installs an outside app whose activity resolves intents that match the filter. */
fun installApp(activity: ComponentName, filter: IntentFilter) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

fun installMailApp() = installApp(ComponentName("mail.app", "mail.app.Compose"), IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })

fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun entryJson(entryId: String) = "{\"entry_id\":\"$entryId\"}"
