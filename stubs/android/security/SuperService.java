/*
 * Stand-in for the device's privileged SuperService, which no registry serves. It really runs the
 * named command as a local process found on PATH: exec starts it and returns a handle, writeInput
 * feeds its standard input, and wait closes that input and returns the process's exit status.
 */
package android.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SuperService {
    private static SuperService sInstance = new SuperService();

    private final Map<Integer, Process> mProcesses = new HashMap<Integer, Process>();
    private int mNextHandle = 1;

    public static SuperService getInstance() {
        return sInstance;
    }

    /**
     * Throws nothing: a command that cannot start still gets a handle, and the first writeInput
     * on it throws.
     */
    public synchronized int exec(String command) {
        int handle = mNextHandle++;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            mProcesses.put(handle, process);
        } catch (IOException e) {
            // No process is kept for this handle
        }
        return handle;
    }

    public void writeInput(int handle, byte[] data, int length) throws IOException {
        process(handle).getOutputStream().write(data, 0, length);
    }

    /**
     * A process still running after timeoutMs is killed, and -1 is returned.
     */
    public int wait(int handle, int timeoutMs) throws IOException, InterruptedException {
        Process process = process(handle);
        synchronized (this) {
            mProcesses.remove(handle);
        }
        process.getOutputStream().close();
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    private synchronized Process process(int handle) throws IOException {
        Process process = mProcesses.get(handle);
        if (process == null) {
            throw new IOException("no process for handle " + handle);
        }
        return process;
    }
}
