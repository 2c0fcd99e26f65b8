/*
 * Static factory helpers: one builds an Android TracingConfig.Builder, one wraps a path string in
 * a FileSystemException, and one does nothing.
 */
package com.google.common.base;

import android.webkit.TracingConfig;

import java.nio.file.FileSystemException;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * The string becomes the exception's file argument; the other file and the reason stay null.
     */
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ void m_2() {
    }
}
