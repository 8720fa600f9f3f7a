// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.CompareType: one compare type of the filter.
package kd.bos.nocode.ext.metadata.entity.filter;

public class CompareType {

    private final String id;

    private final String name;

    private final String operate;

    private final String className;

    private String wfFieldType;

    public CompareType(String id, String name, String operate, String className) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The operator code of the REST filter string (EQ, NQ, CS, IN, ...). */
    public String getOperate() {
        return operate;
    }

    /** The processor that writes this compare type's condition, or null for a plain one. */
    public String getClassName() {
        return className;
    }

    public String getWfFieldType() {
        return wfFieldType;
    }

    public void setWfFieldType(String wfFieldType) {
        this.wfFieldType = wfFieldType;
    }
}
