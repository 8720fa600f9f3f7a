// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto: a compare type as the front end sees it.
package kd.bos.nocode.ext.metadata.entity.filter;

public class CompareTypeDto {

    private final String id;

    private final String name;

    private final boolean needValue;

    public CompareTypeDto(String id, String name, boolean needValue) {
        this.id = id;
        this.name = name;
        this.needValue = needValue;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNeedValue() {
        return needValue;
    }
}
