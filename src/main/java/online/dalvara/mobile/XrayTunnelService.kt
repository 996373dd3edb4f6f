/*
 * Runs the VPN tunnel as a foreground service. A start intent shows a connecting notification,
 * checks the config and that no tunnel is active, then hands the config to a TunnelRunner thread.
 * A stop intent, a revoke or destruction of the current instance tears everything down in
 * stopTunnel. Status lives in companion fields that XrayTunnelModule reads from other threads.
 */
package online.dalvara.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import java.util.concurrent.atomic.AtomicBoolean

import libXray.LibXray

import org.json.JSONObject

class XrayTunnelService : VpnService() {

    // Raw file descriptor of the TUN interface while the tunnel is up.
    var tunFd: Int? = null

    /**
     * Raised by each start and each stop. A runner keeps the value it was started with, and after
     * a stop that value no longer equals this field.
     */
    @Volatile
    var generation = 0

    /**
     * Set from false to true by the one start that wins compareAndSet, and back to false near the
     * end of stopTunnel.
     */
    val active = AtomicBoolean(false)

    val controller = TunnelController(this)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The same controller serves as both the dialer and the listener controller for LibXray.
        LibXray.registerDialerController(controller)
        LibXray.registerListenerController(controller)
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val config = intent.getStringExtra(EXTRA_CONFIG)
                val manager = getSystemService(NotificationManager::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    OreoCompat.ensureChannelsRegistered()
                    val channel = OreoCompat.createChannel()
                    OreoCompat.configureChannel(channel)
                    manager.createNotificationChannel(channel)
                }
                val launchIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    OreoCompat.newBuilder(this)
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(this)
                }
                val notification = builder
                    .setContentTitle("DalvaRa")
                    .setContentText("Подключение…")
                    .setSmallIcon(applicationInfo.icon)
                    .setContentIntent(launchIntent)
                    .setOngoing(true)
                    .build()
                // The service goes to the foreground before the config and duplicate checks, so a
                // start sent with startForegroundService is always answered with startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundTypes.startForegroundWithType(this, notification)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }

                // A blank config clears starting and sets lastError, which the module's start wait
                // reports as tunnel_failed.
                if (config.isNullOrBlank()) {
                    starting = false
                    lastError = "empty Xray config"
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Only one tunnel runs at a time: a second start while active sets lastError and
                // leaves the running tunnel alone.
                if (!active.compareAndSet(false, true)) {
                    lastError = "tunnel already active"
                    return START_NOT_STICKY
                }
                val generation = ++this.generation
                lastError = null
                starting = true
                Thread(TunnelRunner(generation, this, config)).start()
            }
            ACTION_STOP -> stopTunnel()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Only the current instance tears down and clears instance, so destroying an older
        // instance leaves a newer one intact.
        if (instance === this) {
            if (running || starting || stopping) stopTunnel()
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Called when the system withdraws VPN rights, for example when another VPN app is prepared.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    fun stopTunnel() {
        generation++
        stopping = true
        starting = false
        running = false
        startedAt = 0
        tunName = null
        rxBaseline = 0
        txBaseline = 0
        stopXray()
        runCatching { LibXray.resetDNS() }
        val fd = tunFd
        if (fd != null) {
            // adoptFd takes ownership of the raw descriptor so that closing it releases the TUN
            // interface.
            runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
        }
        tunFd = null
        active.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Cleared last, so awaitStop in the module sees all three flags false only after the whole
        // teardown.
        stopping = false
    }

    fun showConnectedNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoCompat.newBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle("DalvaRa")
            .setContentText("Подключено")
            .setSmallIcon(applicationInfo.icon)
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .build()
        // Uses the same NOTIFICATION_ID as the foreground notification, so it replaces the
        // connecting text.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val ACTION_START = "online.dalvara.mobile.START"
        const val ACTION_STOP = "online.dalvara.mobile.STOP"
        const val EXTRA_CONFIG = "config"

        /**
         * Sends a version 3 stopXray request with an empty payload through LibXray.invoke, and any
         * exception is swallowed.
         */
        fun stopXray() {
            runCatching {
                LibXray.invoke(
                    JSONObject()
                        .put("apiVersion", 3)
                        .put("method", "stopXray")
                        .put("payload", JSONObject())
                        .toString()
                )
            }
        }

        const val NOTIFICATION_ID = 4107

        /**
         * Shared with XrayTunnelModule, which reads and writes them from other threads, hence
         * Volatile.
         */
        @Volatile var running = false
        @Volatile var starting = false
        @Volatile var stopping = false
        @Volatile var lastError: String? = null
        @Volatile var instance: XrayTunnelService? = null
        /**
         * stopTunnel sets these back to zero or null, and the module's status call fills tunName
         * and the baselines.
         */
        @Volatile var startedAt: Long = 0L
        @Volatile var tunName: String? = null
        @Volatile var rxBaseline: Long = 0
        @Volatile var txBaseline: Long = 0
    }
}
