// Stand-in for the platform's kd.bos.entity.operate.result.OperateErrorInfo.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /** The index of the data entity in the operation's input, -1 when not known. */
    private int dataEntityIndex = -1;

    public OperateErrorInfo(Object pkValue, String message, int dataEntityIndex) {
        this(pkValue, message);
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
