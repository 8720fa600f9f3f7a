// Stand-in for the platform's kd.bos.entity.function.FunctionManage: the function library (the stand-in has none).
package kd.bos.entity.function;

public class FunctionManage {
}
