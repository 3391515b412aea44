package jp.co.quarania.tangaMarketShoppingStreet

import android.content.Intent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.UUID

/** Bridge calls that reach the app's server, played by stubs/ShoppingStreetServer.java. */
@RunWith(RobolectricTestRunner::class)
class PointTest {
    companion object {
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            // Runs the single-file Java program with this JVM's own launcher. Paths are relative
            // to the working directory, and the output goes to target/stub.log.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ShoppingStreetServer.java").redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
            val deadline = System.currentTimeMillis() + 60000
            while (true) {
                try {
                    // A successful connect only shows that the port is open. The loop gives up
                    // when the 60-second deadline passes or the process has exited.
                    Socket("127.0.0.1", 443).close()
                    return
                } catch (e: IOException) {
                    if (System.currentTimeMillis() > deadline || !server.isAlive) throw e
                    Thread.sleep(200)
                }
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    /**
     * A UUID without its dashes is 32 hex characters, and JUnit makes a new instance, and so a new
     * id, for each test.
     */
    private val entryId = UUID.randomUUID().toString().replace("-", "")
    /**
     * This is the centre the server stub measures its 500 m radius from.
     */
    private val market = 35.681236 to 139.767125

    private fun enter(): MainActivity = launch().apply { bridge.doEntry(entryJson(entryId)) }

    private fun pointCheckAt(fix: Pair<Double, Double>): String = enter().run {
        handFix(fix)
        bridge.doCheckPoint(entryJson(entryId))
        awaitServer()
        lastUrl
    }

    @Test
    fun pointCheckInsideTheMarket() = assertEquals("javascript:showPoint(2, \"\");", pointCheckAt(market))

    /**
     * This fix lies hundreds of kilometres from the centre, far outside the radius.
     */
    @Test
    fun pointCheckOutsideTheMarket() = assertEquals("javascript:showPoint(3, \"サンプル市場の範囲外です\");", pointCheckAt(34.0 to 135.0))

    @Test
    fun pointGetMovesThePageOnceADay() {
        val activity = enter()
        activity.handFix(market)
        activity.bridge.doGetPoint(entryJson(entryId))
        activity.awaitServer()
        assertEquals("javascript:movePage();", activity.lastUrl)

        // A second get on the same day is expected to be refused, because the server recorded the
        // first one.
        activity.bridge.doGetPoint(entryJson(entryId))
        activity.awaitServer()
        assertEquals("javascript:showPoint(3, \"本日はすでに取得済みです\");", activity.lastUrl)
    }

    @Test
    fun giftExchangeMailsOnlyListedGifts() {
        val activity = enter()
        installMailApp()
        // The stub answers 404 for gift 99, so no mail should start.
        activity.bridge.doExchange("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"$entryId\",\"gift_id\":99}")
        activity.awaitServer()
        assertNull(nextStartedActivity())

        activity.bridge.doExchange("{\"to\":\"office@shopping-street.example\",\"entry_id\":\"$entryId\",\"gift_id\":2}")
        activity.awaitServer()
        val mail = nextStartedActivity()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("[サンプル市場] 景品交換依頼", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("---\n${entryId}_2\n---"))
    }
}
