/*
 * Exposes VPN control to JavaScript under the name XrayTunnel. prepare asks for VPN consent, start
 * and stop send intents to XrayTunnelService, and status reports uptime and traffic. Module and
 * service share state only through the service's companion fields, which start and stop poll on
 * background threads until the wanted state or a deadline. Consent results reach the activity
 * listener registered in init, which settles the promise saved by prepare.
 */
package online.dalvara.mobile

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class XrayTunnelModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "XrayTunnel"

    @ReactMethod
    fun prepare(promise: Promise) {
        // VpnService.prepare returns null when consent is already held, so the promise resolves at
        // once; otherwise it returns the system consent intent.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            promise.resolve(true)
            return
        }

        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("no_activity", "Open the app before enabling VPN")
            return
        }

        // Settled by the activity-result listener in init with whether the user accepted.
        pending = promise
        activity.startActivityForResult(intent, REQUEST_VPN)
    }

    @ReactMethod
    fun start(config: String, promise: Promise) {
        // Any of the three flags means a tunnel is up or changing state, so a new start is
        // refused.
        if (XrayTunnelService.running ||
            XrayTunnelService.starting ||
            XrayTunnelService.stopping
        ) {
            promise.reject("tunnel_busy", "VPN is already running")
            return
        }

        // Cleared so the poll in awaitStart cannot fail on an error left by an earlier run.
        XrayTunnelService.lastError = null
        if (VpnService.prepare(context) != null) {
            promise.reject("permission_required", "VPN permission was not granted")
            return
        }
        val intent = Intent(context, XrayTunnelService::class.java).apply {
            action = XrayTunnelService.ACTION_START
            putExtra(XrayTunnelService.EXTRA_CONFIG, config)
        }

        // Marked here, before the service sees the intent, so a second start is refused as busy.
        XrayTunnelService.starting = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoCompat.startForegroundCompat(context, intent)
        } else {
            context.startService(intent)
        }
        // Polling runs on its own thread so the bridge call returns without blocking for up to 12
        // seconds.
        Thread { awaitStart(promise) }.start()
    }

    @ReactMethod
    fun status(promise: Promise) {
        val map = Arguments.createMap()
        // The array holds startedAt, received bytes and sent bytes, and it is all zeros while the
        // tunnel is not running.
        val net = if (!XrayTunnelService.running) longArrayOf(0, 0, 0) else {
            var iface = XrayTunnelService.tunName
            if (iface == null) {
                // The interface name is looked up once per tunnel and cached in tunName, with both
                // baselines reset to zero, so later calls read its counters directly.
                iface = TunnelNetStats.interfaceName()?.also {
                    XrayTunnelService.tunName = it
                    XrayTunnelService.rxBaseline = 0
                    XrayTunnelService.txBaseline = 0
                }
            }
            if (iface == null) {
                longArrayOf(XrayTunnelService.startedAt, 0, 0)
            } else {
                // Counters are reduced by their baselines and clamped at zero; for example a
                // reading of 4096 with baseline 0 reports 4096, and any reading below its baseline
                // reports 0.
                val rx = TunnelNetStats.bytes(iface, rx = true) - XrayTunnelService.rxBaseline
                val tx = TunnelNetStats.bytes(iface, rx = false) - XrayTunnelService.txBaseline
                longArrayOf(
                    XrayTunnelService.startedAt,
                    if (rx < 0) 0 else rx,
                    if (tx < 0) 0 else tx
                )
            }
        }
        map.putBoolean("running", XrayTunnelService.running)
        map.putString("error", XrayTunnelService.lastError)
        map.putDouble("startedAt", net[0].toDouble())
        map.putDouble("rxBytes", net[1].toDouble())
        map.putDouble("txBytes", net[2].toDouble())
        promise.resolve(map)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        if (!XrayTunnelService.running &&
            !XrayTunnelService.starting &&
            !XrayTunnelService.stopping
        ) {
            promise.resolve(true)
            return
        }
        // When a stop is already under way no second stop intent is sent, and this call only
        // waits.
        if (!XrayTunnelService.stopping) {
            val intent = Intent(context, XrayTunnelService::class.java).apply {
                action = XrayTunnelService.ACTION_STOP
            }
            context.startService(intent)
        }
        Thread { awaitStop(promise) }.start()
    }

    companion object {
        /**
         * Request code that lets the activity listener ignore results of other activities.
         */
        private const val REQUEST_VPN = 20558

        /**
         * Checks every 200 ms for up to 12000 ms, about 60 checks. Running wins over an error seen
         * in the same pass, and an interrupt ends the wait as a timeout.
         */
        private fun awaitStart(promise: Promise) {
            val deadline = System.currentTimeMillis() + 12000
            while (System.currentTimeMillis() < deadline) {
                if (XrayTunnelService.running) {
                    promise.resolve(true)
                    return
                }
                val error = XrayTunnelService.lastError
                if (!error.isNullOrBlank()) {
                    promise.reject("tunnel_failed", error)
                    return
                }
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    break
                }
            }
            promise.reject("tunnel_timeout", "VPN did not start within 12 seconds")
        }

        /**
         * Waits until all three flags are false, checking every 50 ms for up to 3000 ms.
         */
        private fun awaitStop(promise: Promise) {
            val deadline = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < deadline) {
                if (!XrayTunnelService.running &&
                    !XrayTunnelService.starting &&
                    !XrayTunnelService.stopping
                ) {
                    promise.resolve(true)
                    return
                }
                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                }
            }
            promise.reject("tunnel_stop_timeout", "VPN did not stop within 3 seconds")
        }
    }

    var pending: Promise? = null

    init {
        context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                if (requestCode != REQUEST_VPN) return
                pending?.resolve(resultCode == Activity.RESULT_OK)
                pending = null
            }
        })
    }

}
