/*
 * Posts a notification whenever this receiver gets a broadcast, and tapping it brings MainActivity
 * forward. onReceive reads the request code from the incoming intent and wraps a MainActivity
 * intent in a PendingIntent keyed by that code. It then registers the notification channel and
 * builds a notification on that channel.
 */
package jp.co.quarania.tangaMarketShoppingStreet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log

/**
 * 受け取ったintentをきっかけに通知を出してくれる
 * 待機しているintent
 * 引数 RequestCode は通知タップ時のPendingIntentのリクエストコードに使う
 */
class Notifier : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.println(Log.INFO, "onReceive", "onReceive")
        // The non-null assertion throws if the intent is null. A missing extra gives 0, so
        // broadcasts without a code reuse the same PendingIntent.
        var requestCode: Int = intent?.getIntExtra("RequestCode",0)!!
        val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
            flags = (
                    //1. すでに起動済みだが、最前面にない時、起動中のアプリを最前面に
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    //2. すでに最前面にある時は、新しく画面を作らずそのまま使う
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        /*
        第一引数はcontext
        第二引数はリクエストコード（受け取ったintentの"RequestCode"）
        第三引数はどのintentで次の画面を開くのか
        PendingIntentの生成フラグ FLAG_UPDATE_CURRENT: すでに生成されている場合は最新のExtraデータを保持するよう更新することを意味します。
         */
        val pendingIntent = PendingIntent.getActivity(context, requestCode, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        //通知周りの初期化
        //デフォルトの通知音をこの変数に取得
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // If context is null, the safe call yields null and the cast throws, so a non-null context
        // is required.
        var notificationManager: NotificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // This runs on every broadcast; the channel id must equal the one given to
        // Notification.Builder below, or the notification has no channel.
        val channel = NotificationChannel(
            "jp.co.quarania.tangaMarketShoppingStreet.notifi",
            "新着情報",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Configure the notification channel.
        channel.description = "本日の新着情報です"
        channel.enableVibration(true)
        channel.canShowBadge()
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setSound(defaultSoundUri, null)
        channel.setShowBadge(true)

        notificationManager.createNotificationChannel(channel)

        val builder = Notification.Builder(context, "jp.co.quarania.tangaMarketShoppingStreet.notifi")
            .setContentTitle("さくら横丁 〜アプリで便利なお買い物〜")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentText("本日の新着情報です")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
        // Each post uses id 0, so a new notification replaces any earlier one still showing
        // instead of stacking.
        notificationManager.notify(0, builder.build())

    }
}
