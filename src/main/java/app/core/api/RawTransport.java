package app.core.api;

public interface RawTransport extends Transport {

    /**
     * Sends count bytes of b from index start, with i passed along.
     */
    boolean sendRaw(int i, byte[] b, int start, int count);

}
