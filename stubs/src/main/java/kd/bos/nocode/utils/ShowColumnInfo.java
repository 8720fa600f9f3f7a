// Stand-in for the platform's kd.bos.nocode.utils.ShowColumnInfo: a column a reference can show and match by.
package kd.bos.nocode.utils;

public class ShowColumnInfo {

    private final String id;

    private final String caption;

    public ShowColumnInfo(String id, String caption) {
        this.id = id;
        this.caption = caption;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }
}
