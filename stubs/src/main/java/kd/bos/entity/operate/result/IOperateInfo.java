// Stand-in for the platform's kd.bos.entity.operate.result.IOperateInfo: a message about one row of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
