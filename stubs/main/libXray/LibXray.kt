/*
 * Stand-in for libXray, the gomobile build of Xray-core, which no registry here serves. It keeps
 * the registered controllers and answers invoke() from the request: "runXray" checks that the
 * config is Xray JSON and takes the TUN descriptor, "stopXray" stops what runs. It routes no
 * traffic and resolves no names.
 */
package libXray

import org.json.JSONArray
import org.json.JSONObject

/** What Xray calls for each socket it opens, before the socket is used. */
interface DialerController {
  fun protectFd(fd: Long): Boolean
}

object LibXray {
  private var dialer: DialerController? = null
  private var listener: DialerController? = null
  private var tunFd: Int? = null

  /**
   * The controller is only stored here: nothing is dialed, so protectFd is never called, whereas
   * Xray calls it for each socket it opens.
   */
  fun registerDialerController(controller: DialerController) {
    dialer = controller
  }

  fun registerListenerController(controller: DialerController) {
    listener = controller
  }

  fun resetDNS() = Unit

  @Synchronized
  fun invoke(request: String): String {
    val call = JSONObject(request)
    val payload = call.getJSONObject("payload")
    val error = when (call.getString("method")) {
      "runXray" -> if (tunFd != null) "Xray is already running" else runCatching {
        val config = JSONObject(payload.getString("config"))
        for (key in listOf("inbounds", "outbounds")) {
          val list = config.opt(key) ?: continue
          require(list is JSONArray) { "$key is not a list" }
          for (i in 0 until list.length()) {
            require(list.getJSONObject(i).has("protocol")) { "$key[$i] names no protocol" }
          }
        }
        tunFd = payload.getInt("tunFd")
      }.exceptionOrNull()?.let { "invalid Xray config: ${it.message}" }
      "stopXray" -> if (tunFd == null) "Xray is not running" else null.also { tunFd = null }
      else -> "unknown method"
    }
    return JSONObject().put("success", error == null).putOpt("error", error).toString()
  }
}
