// Replacement for the shared supply-chain library (kd.scm.common): result of a manual scene run against joined systems.
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {
    private final String message;

    MultiDataHandleResult(String message) {
        this.message = message;
    }

    /** The reply {"success":bool,"message":text}, JSON-encoded twice. */
    public String getMessage() {
        return message;
    }
}
