// Stand-in for the platform's kd.bos.metadata.AbstractElement: one item of designer metadata.
package kd.bos.metadata;

public class AbstractElement {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
