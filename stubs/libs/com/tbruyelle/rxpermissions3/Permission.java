// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which is not served by any reachable registry.
// One permission's outcome, as emitted by RxPermissions.requestEach.
package com.tbruyelle.rxpermissions3;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
