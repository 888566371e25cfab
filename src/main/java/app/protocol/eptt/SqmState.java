package app.protocol.eptt;

public class SqmState {

    public int version;

    public byte[] payload;

    public int flags;

    public int length;

    public byte[] key;
    public byte[] iv;

    public SqmState() {
    }

}
