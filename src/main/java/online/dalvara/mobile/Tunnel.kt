/*
 * Brings up the VPN tunnel and reports on it. TunnelRunner builds the TUN interface, hands its
 * descriptor to Xray through a JSON request to LibXray.invoke, and on success sets the service's
 * shared flags and shows the connected notification. It compares the generation it was launched
 * with against the service's after building the interface and after starting Xray. If that number
 * changed in between, it undoes its own work rather than mark the tunnel up. The other objects
 * wrap the notification channel, the foreground start and the interface's byte counters.
 */
package online.dalvara.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface

import libXray.DialerController
import libXray.LibXray

import org.json.JSONObject

object OreoCompat {
  private const val CHANNEL_ID = "vpn"

  fun startForegroundCompat(context: Context, intent: Intent) {
    // From here on, the service must call startForeground within the system's time limit, or
    // Android ends the app.
    context.startForegroundService(intent)
  }

  // The caller registers the tunnel's one channel right after this; there is nothing else to do.
  fun ensureChannelsRegistered() = Unit

  fun createChannel() = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)

  fun configureChannel(channel: NotificationChannel) {
    channel.setShowBadge(false)
  }

  fun newBuilder(context: Context) = Notification.Builder(context, CHANNEL_ID)
}

object ForegroundTypes {
  // The manifest's type: VPN apps are among those Android 14 exempts.
  fun startForegroundWithType(service: Service, notification: Notification) {
    service.startForeground(
      XrayTunnelService.NOTIFICATION_ID,
      notification,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
    )
  }
}

/** Keeps the sockets that Xray opens out of the VPN, so its own traffic doesn't loop back. */
class TunnelController(private val service: XrayTunnelService) : DialerController {
  /**
   * VpnService.protect takes an int descriptor, so the Long from Xray is narrowed; false reports
   * that the socket could not be kept out.
   */
  override fun protectFd(fd: Long): Boolean = service.protect(fd.toInt())
}

/** Brings the tunnel up: the TUN interface first, then Xray on it. */
class TunnelRunner(
  private val generation: Int,
  private val service: XrayTunnelService,
  private val config: String
) : Runnable {
  override fun run() {
    // A /30 prefix gives the interface's network four addresses, and the /0 route sends every IPv4
    // destination into the tunnel.
    val tun = service.Builder()
      .setSession("DalvaRa")
      .addAddress(InetAddress.getByName("172.19.0.1"), 30)
      .addRoute(InetAddress.getByName("0.0.0.0"), 0)
      .addDnsServer(InetAddress.getByName("1.1.1.1"))
      .setMtu(1500)
      .establish()
    // establish() gives null when the app lacks VPN consent, so the start ends with a stored
    // message.
    if (tun == null) {
      XrayTunnelService.lastError = "VPN interface was not created"
      service.stopTunnel()
      return
    }
    if (generation != service.generation) {
      tun.close()
      return
    }
    // After detachFd the descriptor no longer belongs to tun, which can't close it; the service
    // keeps it in tunFd.
    val fd = tun.detachFd()
    service.tunFd = fd
    val answer = JSONObject(
      LibXray.invoke(
        JSONObject()
          .put("apiVersion", 3)
          .put("method", "runXray")
          .put("payload", JSONObject().put("config", config).put("tunFd", fd))
          .toString()
      )
    )
    // A missing success key reads as false, and a missing error key as the fallback message.
    if (!answer.optBoolean("success")) {
      XrayTunnelService.lastError = answer.optString("error", "Xray did not start")
      service.stopTunnel()
      return
    }
    // A stop while Xray was starting has already torn the tunnel down; Xray goes with it.
    if (generation != service.generation) {
      XrayTunnelService.stopXray()
      return
    }
    XrayTunnelService.startedAt = System.currentTimeMillis()
    XrayTunnelService.running = true
    XrayTunnelService.starting = false
    service.showConnectedNotification()
  }
}

object TunnelNetStats {
  fun interfaceName(): String? =
    NetworkInterface.getNetworkInterfaces()?.toList()?.firstOrNull { it.name.startsWith("tun") }?.name

  // Linux's counters of the interface, as /sys/class/net keeps them.
  fun bytes(iface: String, rx: Boolean): Long = runCatching {
    // For tun0 and rx this reads /sys/class/net/tun0/statistics/rx_bytes; a missing file or text
    // that won't parse gives 0.
    File("/sys/class/net/$iface/statistics/${if (rx) "rx" else "tx"}_bytes").readText().trim().toLong()
  }.getOrDefault(0)
}
