/*
 * Plain data holder with public mutable fields for payload, key and address settings; it has no
 * behaviour.
 */
package app.protocol.eptt;

public class SqmState {

    public int version;

    public byte[] payload;

    public int flags;

    public int length;

    public byte[] key;
    public byte[] keyId;

    public int addressType;
    public byte[] address;
    public int port;
    public int protocol;

    public SqmState() {
    }

}
