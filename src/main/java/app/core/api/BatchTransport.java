/*
 * Extends Transport with one call that sends count frames of buffers from offset.
 */
package app.core.api;

public interface BatchTransport extends Transport {

    boolean sendBatch(PlatformContext.FrameData[] buffers, int offset, int count);

}
