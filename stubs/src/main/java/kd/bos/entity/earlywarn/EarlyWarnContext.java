// Stand-in for the host platform (kd.bos): plain in-memory early-warning context (no members are used).
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
}
