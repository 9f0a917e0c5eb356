/*
 * Tests the analytics events that App sends while starting, checked as the local AnalyticsServer
 * decoded them from form bodies. For the whole class the analytics.url property points at that
 * server, and afterwards its earlier value is restored.
 */
package ai.magnifier

import ai.magnifier.analytics.Analytics
import analytics.AnalyticsServer
import android.content.pm.Signature
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        private lateinit var server: AnalyticsServer
        /**
         * Earlier property value, kept so stopServer can put it back.
         */
        private var address: String? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AnalyticsServer()
            address = System.getProperty("analytics.url")
            System.setProperty("analytics.url", server.url())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
            System.setProperty("analytics.url", address!!)
        }
    }

    @Test
    fun startSendsLaunchAndMissingLibraryEventsWithEveryField() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, Globals.context)
        // await returns null when no matching event came within 5000 ms, which assertNotNull then
        // reports.
        val launch = server.await({ it.name == "launch" }, 5000)
        assertNotNull("no launch event", launch)
        val common = listOf("identifier", "model", "system_version", "app_version", "language", "timestamp")
        // Compared as lists, so field order is checked too: the six common fields first, then the
        // event's own field.
        assertEquals(common + "extra", launch!!.fields.keys.toList())
        assertEquals("1.1.0", launch.fields["app_version"])
        assertEquals("{\"channel\":\"AnZhuoYuan\"}", launch.fields["extra"])
        assertTrue(launch.fields["timestamp"]!!.matches(Regex("\\d{14}")))
        // the native library's absence, its text carried through the form encoding unchanged
        val info = server.events().map { it.fields["info"] }.first { it != null && it.startsWith("java.lang.UnsatisfiedLinkError") }
        assertTrue(info!!.contains(": "))
        assertEquals(common + "info", server.events().first { it.name == "exception" }.fields.keys.toList())
    }

    /**
     * True when an exception event carrying exactly this info arrives within 5000 ms.
     */
    private fun awaitInfo(info: String) = server.await({ it.name == "exception" && it.fields["info"] == info }, 5000) != null

    @Test
    fun foreignSigningCertificateIsReportedAsE0() {
        val app = RuntimeEnvironment.getApplication()
        // Replaces the package's signatures with one unknown certificate, then runs onCreate again
        // so the start-up check sees it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        app.onCreate()
        assertTrue(awaitInfo("E0"))
    }

    @Test
    fun eventFieldsSurviveTheFormEncoding() {
        // &, =, +, % and space mean something in form encoding, and ü is not ASCII; all must come
        // back unchanged.
        Analytics.companion.sendException(RuntimeEnvironment.getApplication(), "a&b=c+d %e ü")
        assertTrue(awaitInfo("a&b=c+d %e ü"))
    }
}
