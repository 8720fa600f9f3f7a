// Stand-in for the platform's kd.bos.workflow.exception.WFTaskException: a workflow task error with its code.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFTaskException extends KDException {

    private static final long serialVersionUID = 1L;

    public WFTaskException(ErrorCode errorCode) {
        super(errorCode);
    }
}
