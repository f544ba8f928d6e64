package com.telsalor.proxy.lite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import go.Seq
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Embeds Xray-core (libv2ray) and exposes it as a system VPN.
 *
 * It builds a TUN interface via [VpnService.Builder] and hands its file descriptor to
 * `CoreController.startLoop(config, fd)`, so the core reads/writes raw IP packets on that fd.
 */
class LiteVpnService : VpnService() {

    private var controller: CoreController? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                ACTION_START -> {
                    val config = intent.getStringExtra(EXTRA_CONFIG)
                    val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
                    val mode = RoutingMode.kindFromName(intent.getStringExtra(EXTRA_APP_MODE))
                    val custom = CustomRouting(
                        RoutingMode.directionFromName(
                            intent.getStringExtra(EXTRA_CUSTOM_DIRECTION),
                        ),
                        intent.getStringExtra(EXTRA_CUSTOM_PACKAGE)?.takeIf { it.isNotBlank() },
                    )
                    // Must call startForeground() promptly or Android kills the service for
                    // foreground-service timeout. Do it before anything else.
                    ensureForeground(name)
                    if (config == null) {
                        lastError = "缺少节点配置"
                        notifyStatus()
                        stopSelf()
                    } else {
                        lastError = null
                        // Start and stop all run in order on the one executor thread, so a STOP
                        // sent after a START runs after that start finishes.
                        executor.execute { startVpn(config, name, mode, custom) }
                    }
                }
                ACTION_STOP -> executor.execute { stopVpn() }
            }
            // Not sticky: after a kill the system will not restart the service with a null intent.
            return START_NOT_STICKY
        } catch (error: Throwable) {
            // Never let anything here crash the service. Record the failure for the UI instead.
            Log.e(TAG, "onStartCommand failed", error)
            lastError = error.message ?: error.javaClass.simpleName
            notifyStatus()
            stopSelf()
            return START_NOT_STICKY
        }
    }

    override fun onRevoke() {
        // Queued rather than run here so it cannot race a start that is still in progress.
        executor.execute { stopVpn() }
        super.onRevoke()
    }

    override fun onDestroy() {
        // Queued like a stop so that it runs after a start still waiting on the executor;
        // shutdown() still lets already-queued tasks run.
        executor.execute { stopVpn() }
        executor.shutdown()
        super.onDestroy()
    }

    /** Runs on the executor thread. */
    private fun startVpn(config: String, name: String, mode: RoutingModeKind, custom: CustomRouting) {
        try {
            // Make sure any previous core instance is fully down before reusing the
            // controller / re-binding the TUN fd.
            stopCore()
            initCoreEnv()

            // 1. Establish the TUN interface.
            val builder = Builder()
                .setMtu(1500)
                .addAddress(TUN_ADDRESS, PREFIX)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .setSession(name)

            // setMetered exists from API 29; false stops the VPN itself from marking traffic as
            // metered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // Per-app split tunneling according to the routing plan for the chosen mode.
            val plan = VpnAppRouting.plan(
                mode,
                custom,
                packageName,
            )
            // A package that cannot be added, e.g. one that is not installed, is logged and
            // skipped instead of failing the whole tunnel. Android rejects mixing allowed and
            // disallowed apps on one builder; that also ends up logged and skipped.
            for (pkg in plan.allowed) {
                try {
                    builder.addAllowedApplication(pkg)
                } catch (e: Exception) {
                    Log.w(TAG, "addAllowedApplication($pkg) failed", e)
                }
            }
            for (pkg in plan.disallowed) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (e: Exception) {
                    Log.w(TAG, "addDisallowedApplication($pkg) failed", e)
                }
            }

            // Android returns null here when the app is not prepared for VPN or consent was
            // revoked.
            val tun = builder.establish()
                ?: throw RuntimeException("VpnService.Builder.establish() returned null")
            // Stored before the core starts so that any failure below still lets stopCore close
            // this fd.
            tunInterface = tun

            // 2. Start the core with the node config + the TUN fd.
            val core = controller ?: Libv2ray.newCoreController(coreCallback).also {
                controller = it
            }
            core.startLoop(config, tun.fd)

            // startLoop can return without throwing yet leave the core down; treating that as
            // failure sends it through the same teardown.
            if (!core.isRunning) {
                throw RuntimeException("core reported not running after startLoop")
            }

            runningNodeName = name
            lastError = null
            Log.i(TAG, "core started for node: $name")
        } catch (error: Throwable) {
            Log.e(TAG, "failed to start VPN", error)
            runningNodeName = null
            lastError = error.message ?: error.javaClass.simpleName
            stopCore()
            // Bring the service down so the host doesn't sit on a half-open VPN tunnel.
            stopSelf()
        } finally {
            notifyStatus()
        }
    }

    /** Runs on the executor thread. */
    private fun stopVpn() {
        stopCore()
        runningNodeName = null
        notifyStatus()
        stopSelf()
    }

    /**
     * Tear down the core and close the TUN fd, in that order: stop the core first, give its
     * loops a moment to wind down, and only then release the file descriptor.
     */
    private fun stopCore() {
        try {
            // stopLoop is called only on a running core; a throw is logged so the fd still gets
            // closed.
            controller?.takeIf { it.isRunning }?.stopLoop()
        } catch (error: Throwable) {
            Log.w(TAG, "stopLoop failed", error)
        }
        // Let the core's read/write loops observe the shutdown before the fd disappears.
        try {
            // This blocks whichever thread calls stopCore for 100 ms on every call, even when
            // nothing was running.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        try {
            tunInterface?.close()
        } catch (error: Throwable) {
            Log.w(TAG, "closing tun interface failed", error)
        }
        // Cleared so later calls skip the close.
        tunInterface = null
    }

    /**
     * Initializes the core environment (geo asset dir and XUDP base key) via
     * `Libv2ray.initCoreEnv()`. Runs once per process.
     */
    private fun initCoreEnv() {
        // Double-checked: the volatile flag skips the lock once ready, and the check inside the
        // lock stops two threads initializing together. The flag is set only after initCoreEnv
        // returns, so a throw leaves it false and the next start retries.
        if (coreEnvReady) return
        synchronized(coreEnvLock) {
            if (coreEnvReady) return
            Seq.setContext(applicationContext)
            // The writable app dir serves as the geo-asset dir.
            val assetDir = getDir("assets", Context.MODE_PRIVATE)!!
            // Extract the bundled geo asset files there if missing.
            extractGeoAssets(assetDir)
            Libv2ray.initCoreEnv(assetDir.absolutePath, deviceIdForXudpBaseKey())
            coreEnvReady = true
            // A failed version lookup only changes the log line, never readiness.
            val coreVersion = runCatching { Libv2ray.checkVersionX() }.getOrDefault("?")
            Log.i(TAG, "core env initialized, xray version: $coreVersion")
        }
    }

    /** Copy geo asset .dat files bundled in `assets/` out to the writable asset dir. */
    private fun extractGeoAssets(assetDir: File) {
        try {
            // Only files present at the assets root are copied; absent ones are skipped without
            // error.
            val present = assets.list("")?.toSet() ?: emptySet()
            for (file in GEO_FILES) {
                if (file !in present) continue
                val dest = File(assetDir, file)
                // An existing file is never overwritten, so a newer bundled file does not replace
                // an older extracted copy.
                if (dest.exists()) continue
                assets.open(file).use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                }
                Log.i(TAG, "extracted asset ${dest.absolutePath}")
            }
        } catch (error: Throwable) {
            Log.e(TAG, "geo asset extraction failed", error)
        }
    }

    /**
     * Base64 (URL-safe, no padding) encoding of the ANDROID_ID key name bytes,
     * zero-padded/truncated to 32, used as the XUDP base key.
     */
    private fun deviceIdForXudpBaseKey(): String {
        return try {
            val id = android.provider.Settings.Secure.ANDROID_ID
            val raw = id.toByteArray(Charsets.UTF_8)
            // copyOf(32) zero-pads shorter input and truncates longer input, so exactly 32 bytes
            // are encoded; 32 bytes give 43 URL-safe Base64 characters with no padding.
            val padded = raw.copyOf(32)
            Base64.encodeToString(padded, Base64.NO_PADDING or Base64.URL_SAFE)
        } catch (error: Throwable) {
            Log.e(TAG, "failed to derive device id", error)
            ""
        }
    }

    /** Foreground-service notification. Channel + notification live in the service itself. */
    private fun ensureForeground(nodeName: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Channels exist from API 26; re-creating one with the same id on each start leaves
            // the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "VPN",
                    NotificationManager.IMPORTANCE_LOW,
                )
                nm.createNotificationChannel(channel)
            }
            val text = if (nodeName.isEmpty()) "已连接" else "已连接：$nodeName"
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
                .setContentTitle("无限代理 Lite")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build()
            // A failure here is only logged; the service carries on.
            startForeground(NOTIFICATION_ID, notification)
        } catch (error: Throwable) {
            Log.e(TAG, "startForeground failed", error)
        }
    }

    private fun notifyStatus() {
        // The listener is captured once, so clearing it later does not cancel an already posted
        // call; posting keeps UI work on the main thread.
        val listener = statusListener ?: return
        Handler(mainLooper).post { listener.invoke() }
    }

    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long = 0L

        override fun shutdown(): Long = 0L

        override fun onEmitStatus(code: Long, msg: String?): Long {
            Log.i(TAG, "core status $code: $msg")
            return 0L
        }
    }

    companion object {
        private const val TAG = "LiteVpnService"
        private const val CHANNEL_ID = "lite_vpn"
        private const val NOTIFICATION_ID = 1

        const val ACTION_START = "com.telsalor.proxy.lite.action.START"
        const val ACTION_STOP = "com.telsalor.proxy.lite.action.STOP"
        const val EXTRA_CONFIG = "extra_config"
        const val EXTRA_NAME = "extra_name"
        /** See [RoutingModeKind]. */
        const val EXTRA_APP_MODE = "extra_app_mode"
        /** Name of the [CustomDirection] for custom routing. */
        const val EXTRA_CUSTOM_DIRECTION = "extra_custom_direction"
        const val EXTRA_CUSTOM_PACKAGE = "extra_custom_package"

        // TUN interface address: 10.10.10.1/30.
        private const val TUN_ADDRESS = "10.10.10.1"
        private const val PREFIX = 30

        /** Geo asset .dat filenames the core expects on disk. */
        private val GEO_FILES = arrayOf("geosite.dat", "geoip.dat", "geoip-only-cn-private.dat")

        private val coreEnvLock = Any()
        @Volatile
        private var coreEnvReady = false

        @Volatile
        var runningNodeName: String? = null
            private set

        /**
         * True only after a start has passed the isRunning check; cleared by stop or a failed
         * start.
         */
        val isRunning: Boolean
            get() = runningNodeName != null

        /** Human-readable reason the last start attempt failed, or null on success. */
        @Volatile
        var lastError: String? = null
            private set

        /** Listener the activity registers to refresh UI when VPN state changes. */
        @Volatile
        var statusListener: (() -> Unit)? = null
    }
}
