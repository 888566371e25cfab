package app.core.api;

public interface PlatformContext {

    interface FrameMarker {

    }

    /**
     * length is kept apart from payload, so it need not equal payload.length.
     */
    final class FrameData {
        public byte[] payload;
        public int length;
    }

}
