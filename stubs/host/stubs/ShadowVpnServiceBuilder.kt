// Host stand-in: a Robolectric shadow of android.net.VpnService.Builder. Under Robolectric the real
// builder cannot parse addresses (it calls Android-only InetAddress methods) and establish() has no
// system behind it. Addresses, routes and DNS servers are taken as given; the apps allowed or
// disallowed are kept for a run to read; establish() returns a real ParcelFileDescriptor.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder
    private val allowed = linkedSetOf<String>()
    private val disallowed = linkedSetOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowed.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        allowed.add(packageName)
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowed.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        disallowed.add(packageName)
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        allowedApps = allowed.toSet()
        disallowedApps = disallowed.toSet()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The apps of the last established tunnel. */
        @Volatile
        var allowedApps: Set<String> = emptySet()

        @Volatile
        var disallowedApps: Set<String> = emptySet()
    }
}
