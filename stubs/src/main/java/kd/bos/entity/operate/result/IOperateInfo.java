// Stand-in for the host platform (kd.bos): plain in-memory operation message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
