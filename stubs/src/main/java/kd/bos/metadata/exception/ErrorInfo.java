// Stand-in for the platform's kd.bos.metadata.exception.ErrorInfo: a problem found when designer metadata is saved.
package kd.bos.metadata.exception;

public class ErrorInfo {

    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /** Every problem the stand-in's save finds stops the save: an error (level 2), no warning. */
    public int getLevel() {
        return 2;
    }
}
