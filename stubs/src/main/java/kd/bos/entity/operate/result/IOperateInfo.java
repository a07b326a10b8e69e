/* Stand-in for the host platform's operation message: the record it is about and the text. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
