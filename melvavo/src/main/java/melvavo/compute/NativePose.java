/*
 * Holds a native pose inference session: the constructor creates it from a UTF-8 model path and
 * thread count, each query checks it is open, and close releases it at most once. Every public
 * method synchronizes on the instance, so close cannot release the handle during infer or a shape
 * or name query.
 */
package melvavo.compute;

import java.nio.charset.StandardCharsets;

/** Session backed by a native pose inference handle. */
final class NativePose implements NativeRuntime.Session {
    /** Exact size of the float32 little-endian input buffer. */
    public static final int INPUT_BYTES = 1327104;
    /**
     * Zero means never created or already closed; a nonzero value is owned by this object.
     */
    private long handle;

    /**
     * Arguments are checked before the native call, and a zero handle from nCreate counts as
     * failure.
     */
    NativePose(String modelPath, int threads) {
        if (modelPath == null || modelPath.isBlank()) throw new IllegalArgumentException("Model path is required");
        if (threads < 1 || threads > 16) throw new IllegalArgumentException("Threads must be 1..16");
        handle = nCreate(modelPath.getBytes(StandardCharsets.UTF_8), threads);
        if (handle == 0) throw new IllegalStateException("Native session creation failed");
    }

    /**
     * 1327104 bytes is 331776 float32 values; any other length, or null, is rejected.
     */
    @Override public synchronized byte[][] infer(byte[] planarFloat32LittleEndian) {
        requireOpen();
        if (planarFloat32LittleEndian == null || planarFloat32LittleEndian.length != INPUT_BYTES)
            throw new IllegalArgumentException("Expected 1327104 float32LE input bytes");
        return nInfer(handle, planarFloat32LittleEndian);
    }

    @Override public synchronized long[][] outputShapes() { requireOpen(); return nShapes(handle); }

    @Override public synchronized String[] outputNames() { requireOpen(); return nNames(handle); }

    @Override public synchronized void close() {
        // Zeroing the handle before nClose makes later calls see the session as closed and keeps
        // nClose to one call per handle.
        if (handle != 0) { long old = handle; handle = 0; nClose(old); }
    }

    private void requireOpen() { if (handle == 0) throw new IllegalStateException("Native pose is closed"); }

    private static native long nCreate(byte[] modelPathBytes, int threadCount);
    private static native byte[][] nInfer(long sessionHandle, byte[] inputBytes);
    private static native long[][] nShapes(long sessionHandle);
    private static native String[] nNames(long sessionHandle);
    private static native void nClose(long sessionHandle);
}
