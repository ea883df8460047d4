/*
 * Single entry point every patchable method calls first; the caller skips its own body when the
 * result's isSupported is true.
 */
package com.xiaomi.gamecenter.sdk.robust;

public class PatchProxy {
    // Asks the installed patch, if any, whether it takes over the numbered method; current is null for
    // a static method.
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect, boolean isStatic,
                                         int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult proxyResult = new PatchProxyResult();
        // With no patch, or one that declines, isSupported stays false and result null; callers
        // cast result to their own return type.
        if (redirect != null && redirect.isSupported(methodNumber, args)) {
            proxyResult.isSupported = true;
            proxyResult.result = redirect.accessDispatch(methodNumber, args, current);
        }
        return proxyResult;
    }
}
