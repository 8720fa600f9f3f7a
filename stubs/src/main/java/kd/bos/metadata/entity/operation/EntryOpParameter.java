// Stand-in for the platform's kd.bos.metadata.entity.operation.EntryOpParameter: the entry an operation works on.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter {

    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
