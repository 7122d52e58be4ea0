/*
 * Replaces one method of Android's hidden MemoryMappedFileDataSource under Robolectric, so APK
 * signature verification can hash file ranges. It reads the requested range from the source's file
 * descriptor into a heap buffer with positional channel reads. It then hands the filled part to
 * the digester's consume method through reflection.
 */
package ec.occean.occean_tv;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Reads the APK's bytes for the signature check: the real one fails on the host's mapped buffer. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
                                        int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(this.real, "mFd");
        // mFilePosition is where this source starts in the file; for example, with 1000 there and
        // an offset of 24, reading begins at byte 1024.
        long position = ReflectionHelpers.<Long>getField(this.real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Left open: closing the stream would close the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        // Positional reads leave the channel's own position untouched; each pass continues after
        // the bytes already read, and the loop stops when the buffer is full or a read returns 0
        // or -1.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
        }
        // flip limits the buffer to the bytes actually read, so a short read at end of file passes
        // fewer than size bytes.
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer.flip()));
    }
}
