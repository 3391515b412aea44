/*
 * Hosts the market's web app in a WebView and gives its pages a JavaScript bridge named android
 * for registering an entry, drafting mails, requesting points and exchanging gifts. The page
 * passes each bridge method a JSON string. The bridge checks it against the entry id kept in the
 * default shared preferences, may call the server with OkHttp or open a mail app, and then answers
 * by running a page function such as movePage or showPoint on the UI thread. The activity supplies
 * the bridge with location strings that it refreshes only between onResume and onPause. onCreate
 * also arms a daily 10:00 alarm whose broadcast goes to Notifier.
 */
package jp.co.quarania.tangaMarketShoppingStreet

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.eclipsesource.json.Json

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.io.IOException
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * onCreate must run before onResume and onPause, because it fills the three lateinit location
 * fields that those two callbacks use.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The bridge object exposed to page scripts. It holds the activity only to read latitudeStr
     * and longitudeStr when a point request is sent. Every entry point runs on a WebView
     * background thread, so each reply to the page is posted to the WebView rather than run
     * directly.
     */
    class TangaJavaScriptInterface(private val mainActivity: MainActivity, val webView: WebView, private val applicationContext: Context, private val packageManager: PackageManager) {

        /**
         * One client serves every point and gift request, so all calls share its connection pool
         * and dispatcher threads.
         */
        private val httpClientInstance = OkHttpClient()

        init {
            Log.println(Log.INFO, "constructor", "constructor")
        }

        @JavascriptInterface
        fun checkEntry(str: String?) {
            // The argument is only logged, and the answer depends entirely on the stored entry id.
            Log.println(Log.INFO, "checkEntry", str)
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            var entryId = pref.getString("entryId", "none")
            // A missing entry id (null, or the "none" default) becomes an empty string, so the
            // page always gets a string argument. For example, a fresh install calls movePage("").
            if (entryId == null || entryId == "none") {
                entryId = ""
            }
            Log.println(Log.INFO, "checkEntry", entryId)
            // The WebView must be driven from the UI thread, so the call is posted there instead
            // of being made on the bridge thread.
            webView.post(object : Runnable {
                override fun run() {
                    webView.loadUrl("javascript:movePage(\"$entryId\");")
                }
            })
        }

        @JavascriptInterface
        fun doEntry(str: String?) {
            Log.println(Log.INFO, "doEntry", str)
            // A null or empty payload skips storage but still reaches the movePage call below. A
            // payload without entry_id makes getString throw JSONException before that call.
            if (str != null && str.length > 0) {
                val jsonObject = JSONObject(str)
                val entryId = jsonObject.getString("entry_id")
                // Only a 32-character id is stored. Any other length is ignored silently, and the
                // page still navigates.
                if (entryId != null && entryId.length == 32) {
                    Log.println(Log.INFO, "doEntry", entryId)
					val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
					val editor = pref.edit()
                    editor.putString("entryId", entryId)
                    // commit writes synchronously, so a checkEntry call that follows at once reads
                    // the new id.
                    editor.commit()
                }
            }
            // Called with no argument, whether or not an id was saved.
            webView.post(object : Runnable {
                override fun run() {
                    webView.loadUrl("javascript:movePage();")
                }
            })
        }

        @JavascriptInterface
        fun sendMail(str: String?) {
            Log.println(Log.INFO, "sendMail", str)
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val entryId = pref.getString("entryId", "none")
            // All three conditions must hold before a mail is drafted: an entry id is already
            // stored, the payload is non-empty, and its entry_id equals the stored one (32
            // characters). If any check fails, the method returns without telling the page.
            if (entryId != null && entryId != "none") {
                if (str != null && str.length > 0) {

                    val jsonObject = JSONObject(str)
                    val to = jsonObject.getString("to")
                    val jsonEntryId = jsonObject.getString("entry_id")
                    if (to != null && to.length > 0 && jsonEntryId != null && jsonEntryId.length == 32 && entryId == jsonEntryId) {
                        Log.println(Log.INFO, "sendMail", to)
                        Log.println(Log.INFO, "sendMail", entryId)

                        val intent = Intent(Intent.ACTION_SENDTO)

						// The stored entry id is placed last, between "---" lines, so the reply
						// mail carries the entry it belongs to.
						val emailBody =
                            "当選おめでとうございます\nプレゼント発送のため次の情報をメールにて送信してください。\n\n" +
                            "名前：\n" +
                            "郵便番号：\n" +
                            "住所：\n" +
                            "電話番号：\n\n\n" +
                            "□□□□□□□□□□□□□□□□□□□□\n" +
                            "□サンプル市場商店街　GoTo商店街事業事務局\n" +
                            "□東京都サンプル区見本町１丁目２−３\n" +
                            "□お問合せ：support@shopping-street.example\n" +
                            "□（※お問合せはEメールのみ受付）\n" +
                            "□□□□□□□□□□□□□□□□□□□□\n\n\n" +
                            "以下の情報はエントリー確認のため消さないようお願いします。\n" +
                            "---\n" +
                            entryId + "\n---"

                        // ACTION_SENDTO with a mailto: URI narrows the chooser to mail apps. The
                        // recipient comes from EXTRA_EMAIL and not from the URI.
                        intent.data = Uri.parse("mailto:")
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(to))
                        intent.putExtra(Intent.EXTRA_SUBJECT, "[サンプル市場] アプリ公開記念プレゼントキャンペーン 当選連絡")
                        intent.putExtra(Intent.EXTRA_TEXT, emailBody)

                        // The activity is started from the application context, which is not an
                        // activity, so a new task flag is required.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If no app can take the intent, the result is only logged and no feedback
                        // reaches the page.
                        if (intent.resolveActivity(packageManager) != null) {
                            applicationContext.startActivity(intent)
                        } else {
                            Log.println(Log.INFO, "sendMail", "intent null")
                        }

                    }
                }

            }

        }

        @JavascriptInterface
        fun doCheckPoint(str: String?) {
            Log.println(Log.INFO, "doCheckPoint", str)
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val entryId = pref.getString("entryId", "none")
            // The gatekeeping here matches sendMail: a stored id, a non-empty payload and a
            // matching 32-character entry_id. Failing any check returns without a reply to the
            // page.
            if (entryId != null && entryId != "none") {
                if (str != null && str.length > 0) {
                    val jsonObject = JSONObject(str)
                    val jsonEntryId = jsonObject.getString("entry_id")
                    if (jsonEntryId != null && jsonEntryId.length == 32 && entryId == jsonEntryId) {
                        Log.println(Log.INFO, "doCheckPoint", entryId)
                        // Nested classes can read the outer class's private fields, so the bridge
                        // reads the latest coordinates from the activity. These are "0.0" until the
                        // first fix arrives.
                        Log.println(Log.INFO, "doCheckPoint:latitude", mainActivity.latitudeStr)
                        // Until the first location fix, the request sends "0.0" for both
                        // coordinates.
                        Log.println(Log.INFO, "doCheckPoint:longitude", mainActivity.longitudeStr)
                        // The body is a JSON object with entry_id, longitude and latitude, each
                        // sent as a string.
                        val jsonPostObject = JSONObject()
                        jsonPostObject.put("entry_id", entryId)
                        jsonPostObject.put("longitude", mainActivity.longitudeStr)
                        jsonPostObject.put("latitude", mainActivity.latitudeStr)
                        var url = "https://apps.shopping-street.example/api/point/check"
                        Log.println(Log.INFO, "doCheckPoint:url", url)
						Log.println(Log.INFO, "doCheckPoint:json", jsonPostObject.toString())
                        val request = Request.Builder()
                        .url(url)
                        .post(jsonPostObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()

                        // enqueue returns at once and runs the callbacks on an OkHttp worker
                        // thread. A network failure only prints the stack trace, and the page is
                        // not told.
                        httpClientInstance.newCall(request)
                        .enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    e.printStackTrace()
                                }
                                override fun onResponse(call: Call, response: Response) {
                                    // use closes the response on every path. A non-2xx status
                                    // falls through with no reply to the page.
                                    response.use {
                                        if (response.isSuccessful) {
										var postResultString = response.body?.string()
										Log.println(Log.INFO, "doCheckPoint", postResultString)
										// The body is expected to hold a boolean "data" and a
										// string "message". A body that does not parse throws
										// inside this callback.
										val responseJson = Json.parse(postResultString).asObject()
										// Parse
                                        var result = responseJson.get("data").asBoolean()
										var message = responseJson.get("message").asString()
										var point = 1
										var messageString = ""
                                        // The page receives point code 2 with an empty message on
                                        // success, or 3 with a reason on failure. For example,
                                        // data=false with message "gps" yields showPoint(3,
                                        // "<outside-area text>").
                                        if (result) {
                                            // get point success
                                            point = 2
                                        } else {
                                            // get point failed
                                            point = 3
                                            // The server's message code picks the text shown to
                                            // the user: "day" means points were already taken
                                            // today, "gps" means the position is outside the
                                            // market, and anything else means points cannot be
                                            // taken now.
                                            var errorString: String = when(message) {
                                                "day" -> {
                                                    "本日はすでに取得済みです"
                                                }
                                                "gps" -> {
                                                    "サンプル市場の範囲外です"
                                                }
                                                else -> {
                                                    "現在取得できません"
                                                }
                                            }
                                            messageString = errorString
                                        }
                                        // The reply is posted to the UI thread because this
                                        // callback runs on an OkHttp thread.
                                        webView.post(object : Runnable {
                                            override fun run() {
                                                webView.loadUrl("javascript:showPoint(" + point + ", \"" + messageString + "\");")
                                            }
                                        })
                                        }
                                    }
                                }
                            })
                    }
                }
            }
        }

        @JavascriptInterface
        fun doGetPoint(str: String?) {
            Log.println(Log.INFO, "doGetPoint", str)
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val entryId = pref.getString("entryId", "none")
            // The checks are the same as in doCheckPoint. Only the endpoint and the way the reply
            // reaches the page differ.
            if (entryId != null && entryId != "none") {
                if (str != null && str.length > 0) {
                    val jsonObject = JSONObject(str)
                    val jsonEntryId = jsonObject.getString("entry_id")
                    if (jsonEntryId != null && jsonEntryId.length == 32 && entryId == jsonEntryId) {
                        Log.println(Log.INFO, "doGetPoint", entryId)
                        Log.println(Log.INFO, "doGetPoint:latitude", mainActivity.latitudeStr)
                        Log.println(Log.INFO, "doGetPoint:longitude", mainActivity.longitudeStr)
                        val jsonPostObject = JSONObject()
                        jsonPostObject.put("entry_id", entryId)
                        jsonPostObject.put("longitude", mainActivity.longitudeStr)
                        jsonPostObject.put("latitude", mainActivity.latitudeStr)
                        // The body format matches the check request, so the server receives the
                        // same entry_id and coordinate strings.
                        var url = "https://apps.shopping-street.example/api/point/get"
                        Log.println(Log.INFO, "doGetPoint:url", url)
						Log.println(Log.INFO, "doGetPoint:json", jsonPostObject.toString())
                        val request = Request.Builder()
                        .url(url)
                        .post(jsonPostObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()

                        httpClientInstance.newCall(request)
                            .enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    e.printStackTrace()
                                }
                                override fun onResponse(call: Call, response: Response) {
                                    response.use {
                                        // A non-2xx status or a network failure leaves the page
                                        // without a reply.
                                        if (response.isSuccessful) {
										var postResultString = response.body?.string()
										Log.println(Log.INFO, "doCheckPoint", postResultString)
										val responseJson = Json.parse(postResultString).asObject()
										// Parse
                                        var result = responseJson.get("data").asBoolean()
										var message = responseJson.get("message").asString()
                                        // On success the page is told to navigate with movePage()
                                        // instead of showing a point code. On failure it gets
                                        // showPoint with the fixed code 3 and the mapped text.
                                        if (result) {
                                            // get point success
                                            webView.post(object : Runnable {
                                                override fun run() {
                                                    webView.loadUrl("javascript:movePage();")
                                                }
                                            })
                                        } else {
                                            // get point failed
                                            var errorString: String = when(message) {
                                                "day" -> {
                                                    "本日はすでに取得済みです"
                                                }
                                                "gps" -> {
                                                    "サンプル市場の範囲外です"
                                                }
                                                else -> {
                                                    "現在取得できません"
                                                }
                                            }
                                            webView.post(object : Runnable {
                                                override fun run() {
                                                    webView.loadUrl("javascript:showPoint(3, \"" + errorString + "\");")
                                                }
                                            })
                                        }
                                        }
                                    }
                                }
                            })
                    }
                }
            }
        }

        @JavascriptInterface
        fun doExchange(str: String?) {
            Log.println(Log.INFO, "doExchange", str)
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val entryId = pref.getString("entryId", "none")
            // Besides the checks made in sendMail, this also requires a positive gift_id. getInt
            // throws if gift_id is missing or not numeric, so the request is never sent.
            if (entryId != null && entryId != "none") {
                if (str != null && str.length > 0) {

                    val jsonObject = JSONObject(str)
                    val to = jsonObject.getString("to")
                    val jsonEntryId = jsonObject.getString("entry_id")
                    val jsonGiftId = jsonObject.getInt("gift_id")
                    if (to != null && to.length > 0 && jsonEntryId != null && jsonEntryId.length == 32 && entryId == jsonEntryId && jsonGiftId > 0) {
                        Log.println(Log.INFO, "sendMail", to)
                        Log.println(Log.INFO, "sendMail", entryId)
                        Log.println(Log.INFO, "sendMail", jsonGiftId.toString())

                        // The gift id becomes the last path segment. For example, gift_id 5
                        // requests .../api/gift/5.
                        var url = "https://apps.shopping-street.example/api/gift/" + jsonGiftId.toString()
                        val request = Request.Builder().url(url).build()
                        // This is a GET whose body is never read. Only a 2xx status matters, and
                        // it is what allows the mail draft.
                        httpClientInstance.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                e.printStackTrace()
                            }
                            override fun onResponse(call: Call, response: Response) {
                                response.use {
                                    // The mail intent is built inside the network callback, so it
                                    // opens only after the server accepts the gift id. A failure
                                    // or non-2xx status does nothing visible.
                                    if (response.isSuccessful) {
                                        val intent = Intent(Intent.ACTION_SENDTO)

                                        // The reference line joins the entry id and gift id with
                                        // an underscore. For example, gift 5 ends the body with
                                        // "<entryId>_5".
                                        val emailBody = "景品交換依頼のため次の情報をメールにて送信してください。\n\n" +
                                        "名前：\n" +
                                        "電話番号：\n\n\n" +
                                        "□□□□□□□□□□□□□□□□□□□□\n" +
                                        "□サンプル市場商店街　GoTo商店街事業事務局\n" +
                                        "□東京都サンプル区見本町１丁目２−３\n" +
                                        "□お問合せ：support@shopping-street.example\n" +
                                        "□（※お問合せはEメールのみ受付）\n" +
                                        "□□□□□□□□□□□□□□□□□□□□\n\n\n" +
                                        "以下の情報は景品交換依頼確認のため消さないようお願いします。\n" +
                                        "---\n" +
                                        entryId + "_" + jsonGiftId.toString() + "\n---"

                                        intent.data = Uri.parse("mailto:")
                                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(to))
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "[サンプル市場] 景品交換依頼")
                                        intent.putExtra(Intent.EXTRA_TEXT, emailBody)

                                        // The new task flag is needed because the activity is
                                        // launched from the application context off the UI thread.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        if (intent.resolveActivity(packageManager) != null) {
                                            applicationContext.startActivity(intent)
                                        } else {
                                            Log.println(Log.INFO, "doExchange", "intent null")
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }

    }

    /**
     * Location updates run only while the activity is in the foreground. Both fine and coarse
     * permission must already be granted.
     */
    override fun onResume() {
        super.onResume()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // Passing the main looper makes onLocationResult run on the UI thread, and that thread
            // writes latitudeStr and longitudeStr.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } else {
            // If either permission is missing, both are requested with code 1000 and no updates
            // start in this call.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1000);
        }
    }
    override fun onPause() {
        super.onPause()
        // Stops updates while paused, so the coordinate strings keep their last values until the
        // next onResume.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    /**
     * Coordinates are kept as truncated strings because they are posted as JSON string values.
     * "0.0" means no fix has arrived yet, or the last result had no locations.
     */
    private var latitudeStr: String = "0.0"
    private var longitudeStr: String = "0.0"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.println(Log.INFO, "onCreate", "onCreate")

        // Finds the next 10:00 for the daily alarm.
        val cal: Calendar = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        // Hours 0 to 9 keep today's date, and 10 or later move to tomorrow. For example, 14:30
        // schedules tomorrow at 10:00:00.000.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 10) {
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        cal.set(Calendar.HOUR_OF_DAY, 10)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        val context = applicationContext
        val intent = Intent(context, Notifier::class.java)
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so each
        // onCreate re-arms a single alarm and does not stack another one.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP fires at wall-clock time even if the device is asleep, and the alarm then
        // repeats every 24 hours from the computed 10:00 start.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                // A result with no locations resets both strings to "0.0", so later point requests
                // send the placeholder again.
                if (locationResult.locations.size > 0) {
                    // Keep the most recent location, trimmed to a fixed number of characters
                    var location = locationResult.locations[locationResult.locations.size - 1]
					val latitude = location?.latitude.toString()
					// Latitude is cut to at most 12 characters and longitude to 13, leaving room
					// for a three-digit longitude. For example, 35.68123456789 becomes
					// "35.681234567" and 139.76712345678 becomes "139.767123456". This cuts
					// characters and does not round.
					val latitudeLength = if (latitude.length < 12) {
						latitude.length
					} else {
						12
					}
					val longitude = location?.longitude.toString()
					val longitudeLength = if (longitude.length < 13) {
						longitude.length
					} else {
						13
					}
                    latitudeStr = latitude.substring(0, latitudeLength)
                    longitudeStr = longitude.substring(0, longitudeLength)
                } else {
                    latitudeStr = "0.0"
                    longitudeStr = "0.0"
                }
            }
        }


        // Asks for high-accuracy fixes about every 10 seconds, accepting them as often as every 5
        // seconds.
        locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val myWebView: WebView = findViewById(R.id.webView)
        // Passing true also clears the disk cache, so every launch fetches the site's pages again.
        myWebView.clearCache(true)
        val webSettings = myWebView.settings
        // Scripts must run because the page talks to the app only through the bridge added below.
        webSettings.javaScriptEnabled = true

        myWebView.webChromeClient = WebChromeClient();

        // Page scripts reach the bridge as window.android.<method>(json). It is given the activity
        // so point requests can read the current coordinates.
        myWebView.addJavascriptInterface(TangaJavaScriptInterface(this, myWebView, applicationContext, packageManager), "android")

        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.println(Log.INFO, "URL", url)
                if (url.startsWith("https://apps.shopping-street.example/")) {
                    return false;
                }
                // Open links outside the app's site in an external app
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When no app can open the URL, the method still returns true, so the navigation
                // is dropped without notice.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
                return true
            }

        }
        // Loads the site's root page, which starts the page-side flow that calls the bridge.
        myWebView.loadUrl("https://apps.shopping-street.example/")

    }
}
