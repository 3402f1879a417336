// Stand-in for the system's VPN device: a Robolectric shadow of VpnService.Builder, whose real
// code Robolectric cannot run. It records what the app configures, and establish() gives a
// descriptor of /dev/null for the tun device once VpnService.prepare no longer asks for consent.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        /** The builder that established last. */
        var established: ShadowVpnBuilder? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    @Implementation
    fun addAllowedApplication(packageName: String) = builder.also { allowedApps += installed(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { disallowedApps += installed(packageName) }

    private fun installed(packageName: String): String {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return packageName
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            println("VPN not established: no consent")
            return null
        }
        established = this
        println("VPN established: addresses $addresses, routes $routes, DNS $dnsServers, " +
            "allowed $allowedApps, disallowed $disallowedApps")
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
