// Stand-in for the host platform (kd.bos), plain and in memory: client proxy marker.
package kd.bos.form;

public interface IClientViewProxy {
}
