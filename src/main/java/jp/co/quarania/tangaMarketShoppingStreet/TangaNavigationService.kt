/*
 * Declares a service that refuses binding by throwing from onBind.
 */
package jp.co.quarania.tangaMarketShoppingStreet

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TangaNavigationService : Service() {
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }
}
