// Stand-in for the Xray core library (libv2ray, a gomobile AAR): the core is a whole engine and is
// not rebuilt here. It checks the config's shape and keeps the running state; it forwards no traffic.
package libv2ray

object Libv2ray {
    /** The real core reads its geo files from assetPath; the stand-in routes nothing, so it keeps none. */
    @JvmStatic
    fun initCoreEnv(assetPath: String, xudpBaseKey: String) {
    }

    @JvmStatic
    fun newCoreController(callback: CoreCallbackHandler): CoreController = CoreController(callback)

    @JvmStatic
    fun checkVersionX(): String = "stand-in"
}
