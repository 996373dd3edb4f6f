/*
 * Stand-in for the TUN device, which this JVM can't create: establish() hands out one end of a
 * pipe as the interface, and its descriptor can be detached as Android's can (Robolectric shadows,
 * listed in robolectric.properties).
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @Implementation
  fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
  @Implementation
  fun detachFd(): Int = getFd()
}
