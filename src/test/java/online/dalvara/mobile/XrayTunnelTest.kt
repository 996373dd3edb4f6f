/*
 * Drives the tunnel module as a React Native app would, with Robolectric standing in for Android.
 * A proxy Promise turns each answer into a list of its method name and arguments. Whenever the
 * module starts the service, the test builds one XrayTunnelService and delivers the intent to it,
 * as Android would. The service's state lives in static fields shared across tests, so
 * stopTunnel() tears down any tunnel that a test leaves running.
 */
package online.dalvara.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo

import com.facebook.react.PackageList
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The module as React Native gets it from the app's packages; the test plays Android's part. */
@RunWith(RobolectricTestRunner::class)
class XrayTunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = BridgeReactContext(app)
    /**
     * single() throws unless the list holds exactly one tunnel package and that package makes
     * exactly one module.
     */
    private val module = PackageList(app).packages.filterIsInstance<XrayTunnelPackage>().single()
        .createNativeModules(context).single() as XrayTunnelModule
    /**
     * Built on the first started intent and then kept, so a later stop intent reaches the same
     * instance.
     */
    private var service: XrayTunnelService? = null

    /**
     * get throws TimeoutException when no answer arrives within 15 seconds.
     */
    private fun call(method: (Promise) -> Unit) = answer(method).get(15, TimeUnit.SECONDS)

    /** Calls the module and delivers the intent it started, if any: the answer may come later. */
    private fun answer(method: (Promise) -> Unit): CompletableFuture<List<Any?>> {
        val answer = CompletableFuture<List<Any?>>()
        // Any Promise method settles the future: resolve(true) gives [resolve, true] and
        // reject(code, message) gives [reject, code, message]. Later calls are ignored, and a call
        // with no arguments gives only the name.
        method(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            answer.complete(listOf(m.name) + args.orEmpty())
        } as Promise)
        // This is null when the module started no service; the answer then comes from the module
        // alone.
        shadowOf(app).nextStartedService?.let { intent ->
            val running = service ?: Robolectric.buildService(XrayTunnelService::class.java).create().get()
            service = running
            running.onStartCommand(intent, 0, 1)
        }
        return answer
    }

    /**
     * Index 0 is the method name, so the status map sits at index 1.
     */
    private fun status() = call(module::status)[1] as ReadableMap

    /**
     * Null when no notification with that ID is posted.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(XrayTunnelService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * With a null prepare result, VpnService.prepare reports that consent has already been given.
     */
    private fun permit() = ShadowVpnService.setPrepareResult(null)

    @After
    fun stopTunnel() {
        if (XrayTunnelService.running) service?.stopTunnel()
    }

    @Test
    fun prepareResolvesAtOnceWithPermissionAndIsRejectedWithoutActivity() {
        // Without consent, and with no current activity to show the dialog from, prepare rejects
        // at once.
        assertEquals(listOf("reject", "no_activity", "Open the app before enabling VPN"), call(module::prepare))
        permit()
        assertEquals(listOf("resolve", true), call(module::prepare))
    }

    @Test
    fun prepareAsksTheSystemDialogAndResolvesItsResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The resumed activity becomes the current one, so prepare can start the consent dialog
        // from it.
        context.onHostResume(activity)
        for ((result, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val answer = answer(module::prepare)
            val dialog = shadowOf(activity).nextStartedActivityForResult
            // The dialog's request code routes the result back to the prepare call that is
            // waiting.
            context.onActivityResult(activity, dialog.requestCode, result, null)
            assertEquals(listOf("resolve", granted), answer.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun startBringsTheTunnelUpInTheForegroundAndRefusesASecondStart() {
        permit()
        assertEquals(listOf("resolve", true), call { module.start(VALID, it) })
        assertTrue(XrayTunnelService.running)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, service!!.foregroundServiceType)
        assertEquals("Подключено", notificationText())
        assertEquals(listOf("reject", "tunnel_busy", "VPN is already running"), call { module.start(VALID, it) })
    }

    @Test
    fun startReportsWhyTheTunnelDidNotComeUp() {
        assertEquals("permission_required", call { module.start(VALID, it) }[1])
        permit()
        assertEquals(listOf("reject", "tunnel_failed", "empty Xray config"), call { module.start("", it) })
        // Started with startForegroundService, the service must go to the foreground even to refuse.
        assertEquals(XrayTunnelService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        // Here outbounds is an object, so the stub's list check fails and its message follows the
        // invalid Xray config prefix.
        val refused = call { module.start("""{"outbounds": {"protocol": "vless"}}""", it) }
        assertEquals(listOf("reject", "tunnel_failed", "invalid Xray config: outbounds is not a list"), refused)
        assertFalse(XrayTunnelService.running)
    }

    @Test
    fun statusReportsTheRunningTunnelAndItsByteCounters() {
        assertEquals(false, status().getBoolean("running"))
        permit()
        call { module.start(VALID, it) }
        // The loopback interface stands for the TUN one; a baseline above the counter reads as 0.
        XrayTunnelService.tunName = "lo"
        XrayTunnelService.rxBaseline = Long.MAX_VALUE
        // Counters only grow, so txBytes must fall between the readings taken before and after the
        // status call.
        val sent = File("/sys/class/net/lo/statistics/tx_bytes")
        val before = sent.readText().trim().toDouble()
        val status = status()
        assertTrue(status.getBoolean("running"))
        assertNull(status.getString("error"))
        assertEquals(XrayTunnelService.startedAt.toDouble(), status.getDouble("startedAt"), 0.0)
        assertEquals(0.0, status.getDouble("rxBytes"), 0.0)
        assertTrue(status.getDouble("txBytes") in before..sent.readText().trim().toDouble())
    }

    @Test
    fun stopTearsTheTunnelDownAndRemovesItsNotification() {
        permit()
        call { module.start(VALID, it) }
        assertEquals(listOf("resolve", true), call(module::stop))
        assertFalse(XrayTunnelService.running || XrayTunnelService.starting || XrayTunnelService.stopping)
        assertNull(notificationText())
    }

    @Test
    fun revokeTearsARunningTunnelDown() {
        permit()
        call { module.start(VALID, it) }
        // Called directly, as Android calls it when VPN consent is withdrawn.
        service!!.onRevoke()
        assertFalse(XrayTunnelService.running)
        assertNull(service!!.tunFd)
    }

    private companion object {
        /**
         * Both keys are lists and every entry names a protocol, so the stub accepts this config.
         */
        const val VALID = """{"inbounds": [], "outbounds": [{"protocol": "freedom"}]}"""
    }
}
