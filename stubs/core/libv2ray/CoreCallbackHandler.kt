// Stand-in for the Xray core library's (libv2ray) callback interface; see Libv2ray.kt.
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}
