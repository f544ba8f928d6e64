// Stand-in for the Xray core library's (libv2ray) controller; see Libv2ray.kt. startLoop accepts a
// config that is a JSON object with inbounds and outbounds, then counts as running; it moves no packets.
package libv2ray

import org.json.JSONObject

class CoreController(private val callback: CoreCallbackHandler) {
    @Volatile
    var isRunning: Boolean = false
        private set

    fun startLoop(configContent: String, tunFd: Int) {
        val root = JSONObject(configContent)
        require(root.optJSONArray("inbounds")?.length() ?: 0 > 0) { "config has no inbounds" }
        require(root.optJSONArray("outbounds")?.length() ?: 0 > 0) { "config has no outbounds" }
        isRunning = true
        callback.startup()
        callback.onEmitStatus(0, "started, tun fd $tunFd")
    }

    fun stopLoop() {
        isRunning = false
        callback.shutdown()
    }
}
