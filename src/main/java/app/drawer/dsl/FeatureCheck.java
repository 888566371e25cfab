/*
 * Holds two flags, named for the messaging and map checks, with value equality. The no-argument
 * constructor sets both to false.
 */
package app.drawer.dsl;

public final class FeatureCheck {
    public final boolean messFeatureCheck;
    public final boolean mapFeatureCheck;

    public FeatureCheck() {
        this(false, false);
    }

    public FeatureCheck(boolean messFeatureCheck, boolean mapFeatureCheck) {
        this.messFeatureCheck = messFeatureCheck;
        this.mapFeatureCheck = mapFeatureCheck;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof FeatureCheck) && this.messFeatureCheck == ((FeatureCheck) obj).messFeatureCheck && this.mapFeatureCheck == ((FeatureCheck) obj).mapFeatureCheck;
        }
        return true;
    }

    @Override
    public int hashCode() {
        boolean mess = this.messFeatureCheck;
        // mapBit ends as 1 only when mapFeatureCheck is true: it starts at 1 and is reset to 0 on
        // the false branch.
        int mapBit = 1;
        if (mess) {
            mess = true;
        }
        int messBit = mess ? 1 : 0;
        // Example: (true, false) hashes to 31, (true, true) to 32, and (false, true) to 1.
        int result = messBit * 31;
        boolean map = this.mapFeatureCheck;
        if (!map) {
            mapBit = map ? 1 : 0;
        }
        return result + mapBit;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FeatureCheck(messFeatureCheck=");
        sb.append(this.messFeatureCheck);
        sb.append(", mapFeatureCheck=");
        sb.append(this.mapFeatureCheck);
        sb.append(")");
        return sb.toString();
    }
}
