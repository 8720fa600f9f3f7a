// Stand-in for the platform's kd.bos.db.DBRoute: the database a statement runs on (one store in the stand-in).
package kd.bos.db;

public final class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }

    /** The metadata database. */
    public static final DBRoute meta = of("meta");
}
