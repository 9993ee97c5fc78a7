// Replacement for the shared supply-chain library (kd.scm.common): e-commerce platform codes; requests made on this platform itself carry ECPLATFORM_SELF.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("self");

    private final String val;

    EcPlatformEnum(String val) { this.val = val; }

    public String getVal() { return val; }
}
