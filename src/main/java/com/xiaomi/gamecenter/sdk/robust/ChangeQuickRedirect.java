/*
 * isSupported tells whether the patch handles a numbered method for these arguments;
 * accessDispatch then runs it on the given instance.
 */
package com.xiaomi.gamecenter.sdk.robust;

// An installed hot patch. Whoever installs it sets it into a class's static changeQuickRedirect field.
public interface ChangeQuickRedirect {
    boolean isSupported(int methodNumber, Object[] args);

    Object accessDispatch(int methodNumber, Object[] args, Object current);
}
