package com.dravalor.jpos.JNativePort;

/**
 * Marks the native library file that a Linux port backend installed and deletes again in close().
 */
public class DeleteInstalledDll {
}
