// Stand-in for the platform's kd.bos.isv.ISVInfo: a developer (ISV).
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
