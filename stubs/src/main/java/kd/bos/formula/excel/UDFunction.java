// Stand-in for the platform's kd.bos.formula.excel.UDFunction: a user function handed to the engine.
package kd.bos.formula.excel;

public interface UDFunction {
}
