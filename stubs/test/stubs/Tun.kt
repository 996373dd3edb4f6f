/*
 * Stand-in for the TUN device, which this JVM can't create: establish() hands out one end of a
 * pipe, a real descriptor, as the interface (a Robolectric shadow, listed in
 * robolectric.properties).
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @Implementation
  fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
