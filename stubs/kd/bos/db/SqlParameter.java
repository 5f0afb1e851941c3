// Stand-in for the host platform's API (kd.bos.db): a typed SQL parameter (type is a java.sql.Types code).
package kd.bos.db;

public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
