// Stand-in for gomobile's go.Seq, which the Xray core library (libv2ray) needs; it keeps the context.
package go

object Seq {
    @Volatile
    private var appContext: Any? = null

    @JvmStatic
    fun setContext(ctx: Any?) {
        appContext = ctx
    }
}
