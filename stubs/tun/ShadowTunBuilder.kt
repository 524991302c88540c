/*
 * Stand-in for the TUN device, for the start example and the tests alone: under Robolectric
 * VpnService.Builder.establish() has no device and returns null; this shadow returns a real descriptor
 * (a fresh temporary file) in its place. The app itself still treats a null TUN as a failure.
 */
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
