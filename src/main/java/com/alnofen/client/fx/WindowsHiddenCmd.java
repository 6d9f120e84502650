/*
 * Runs a batch file through cmd.exe with no console window, calling the Win32 CreateProcessW
 * function via JNA, and returns without waiting for the child to finish. It also asks for the
 * child to run outside the caller's job object. Both handles it gets back are closed at once, and
 * the child keeps running.
 */
package com.alnofen.client.fx;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;

import java.io.IOException;
import java.nio.file.Path;

final class WindowsHiddenCmd {
    private WindowsHiddenCmd() {}

    static void runBatch(Path batFile) throws IOException {
        String batPath = batFile.toAbsolutePath().normalize().toString();
        // A quote inside the path would end the quoted argument early in the command line built
        // below, so such paths are refused rather than escaped.
        if (batPath.indexOf('"') >= 0) {
            throw new IOException("Invalid batch path");
        }

        char[] cmd = Native.toCharArray("cmd.exe /c call \"" + batPath + "\"");
        WinBase.STARTUPINFO si = new WinBase.STARTUPINFO();
        // CreateProcessW requires cb to hold the structure's size in bytes.
        si.cb = new WinDef.DWORD(si.size());

        WinBase.PROCESS_INFORMATION pi = new WinBase.PROCESS_INFORMATION();

        // CREATE_NO_WINDOW (0x08000000) | CREATE_BREAKAWAY_FROM_JOB (0x01000000)
        WinDef.DWORD flags = new WinDef.DWORD(0x08000000 | 0x01000000);

        boolean ok = Kernel32.INSTANCE.CreateProcessW(
                null,
                cmd,
                null,
                null,
                false,
                flags,
                null,
                null,
                si,
                pi
        );

        if (!ok) {
            // The error code is read right after the failed call, before any other Win32 call can
            // overwrite it.
            int err = Kernel32.INSTANCE.GetLastError();
            throw new IOException("CreateProcessW failed, GetLastError=" + err);
        }

        // Closing these handles only releases this process's references and does not stop the
        // child.
        Kernel32.INSTANCE.CloseHandle(pi.hThread);
        Kernel32.INSTANCE.CloseHandle(pi.hProcess);
    }
}
