/*
 * Creates an unnamed Windows job object through JNA and sets its kill-on-close limit in the
 * constructor. Processes passed to attach become members that the system terminates once the job's
 * last handle is closed. close releases the handle held here and clears the field, so repeated
 * calls do nothing more. Any native failure becomes an IllegalStateException that carries the
 * Windows error code.
 */
package com.alnofen.client.chat.nativechat;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/** Windows job object that kills the attached processes when it is closed. */
final class NativeChatJob implements AutoCloseable {

    interface Jobs extends StdCallLibrary {
        /**
         * Loads kernel32 with the default Win32 options. The declarations below bind by name, so
         * their spelling must match the exported functions.
         */
        Jobs INSTANCE = Native.load("kernel32", Jobs.class, W32APIOptions.DEFAULT_OPTIONS);

        WinNT.HANDLE CreateJobObjectW(Pointer attributes, String name);
        boolean SetInformationJobObject(WinNT.HANDLE job, int infoClass, Pointer info, int length);
        boolean AssignProcessToJobObject(WinNT.HANDLE job, WinNT.HANDLE process);
    }

    /**
     * Field order mirrors the native basic limit structure. SIZE_T and ULONG_PTR are
     * pointer-sized, so the layout follows a 32- or 64-bit process.
     */
    @Structure.FieldOrder({"processTime", "jobTime", "flags", "minWorkingSet", "maxWorkingSet",
        "activeProcesses", "affinity", "priority", "scheduling"})
    public static class BasicLimits extends Structure {
        public long processTime;
        public long jobTime;
        public int flags;
        public BaseTSD.SIZE_T minWorkingSet = new BaseTSD.SIZE_T();
        public BaseTSD.SIZE_T maxWorkingSet = new BaseTSD.SIZE_T();
        public int activeProcesses;
        public BaseTSD.ULONG_PTR affinity = new BaseTSD.ULONG_PTR();
        public int priority;
        public int scheduling;
    }

    @Structure.FieldOrder({"basic", "ioCounters", "processMemory", "jobMemory", "peakProcess", "peakJob"})
    public static class ExtendedLimits extends Structure {
        public BasicLimits basic = new BasicLimits();
        // Six 64-bit values occupying the place of the native IO counters block, which stays zero
        // here.
        public long[] ioCounters = new long[6];
        public BaseTSD.SIZE_T processMemory = new BaseTSD.SIZE_T();
        public BaseTSD.SIZE_T jobMemory = new BaseTSD.SIZE_T();
        public BaseTSD.SIZE_T peakProcess = new BaseTSD.SIZE_T();
        public BaseTSD.SIZE_T peakJob = new BaseTSD.SIZE_T();
    }

    /**
     * Runs before the constructor body, which checks it for null, the failure result of
     * CreateJobObjectW.
     */
    private WinNT.HANDLE handle = Jobs.INSTANCE.CreateJobObjectW(null, null);

    NativeChatJob() {
        if (handle == null) {
            throw new IllegalStateException("CreateJobObject: " + Native.getLastError());
        }
        var limits = new ExtendedLimits();
        limits.basic.flags = 0x2000; // JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
        // Copies the Java fields into the structure's native memory; without this, the pointer
        // passed below would not carry the flag.
        limits.write();
        // 9 = JobObjectExtendedLimitInformation
        if (!Jobs.INSTANCE.SetInformationJobObject(handle, 9,
                limits.getPointer(), limits.size())) {
            // Read before close, because the CloseHandle call there can replace the last error.
            int error = Native.getLastError();
            close();
            throw new IllegalStateException("SetInformationJobObject: " + error);
        }
    }

    void attach(Process process) {
        WinNT.HANDLE child = Kernel32.INSTANCE.OpenProcess(0x101, false, (int) process.pid());
        if (child == null) {
            throw new IllegalStateException("OpenProcess: " + Native.getLastError());
        }
        try {
            if (!Jobs.INSTANCE.AssignProcessToJobObject(handle, child)) {
                throw new IllegalStateException(
                    "AssignProcessToJobObject: " + Native.getLastError());
            }
        } finally {
            // Only this temporary process handle is closed; the process stays in the job until it
            // exits.
            Kernel32.INSTANCE.CloseHandle(child);
        }
    }

    @Override
    public synchronized void close() {
        if (handle != null) {
            Kernel32.INSTANCE.CloseHandle(handle);
            handle = null;
        }
    }
}
