// Stand-in for the platform's kd.bos.entity.function.BOSUDFunction: a user function of the platform's library.
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {
}
