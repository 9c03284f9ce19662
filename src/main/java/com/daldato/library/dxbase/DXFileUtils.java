/*
 * Small file and stream helpers: quiet close, full stream read, directory creation and free space.
 */
package com.daldato.library.dxbase;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DXFileUtils {
    /**
     * Accepts null and ignores a failing close, so it can be used in finally blocks.
     */
    public static void silentlyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream, holding the whole content in memory. The
     * stream is left open.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** True when the directory exists or could be made. */
    public static boolean ensureDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static long getAvailableBytes(File root) {
        // Bytes this process may use on root's partition.
        return root.getUsableSpace();
    }
}
