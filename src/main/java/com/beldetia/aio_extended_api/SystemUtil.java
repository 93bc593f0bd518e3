/*
 * Runs a command in a separate process under a time limit, reports its exit code, and writes text
 * into files. execCommand starts a Worker thread that launches the command, reads its output to
 * the end and stores the exit code. The worker then kills the process by a pid parsed from the
 * Process text. The caller waits on the thread only as long as the given timeout. Helper methods
 * close a process's streams and overwrite a file's contents.
 */
package com.beldetia.aio_extended_api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SystemUtil {


    /**
     * Returns the exit code if the worker stored it within doneNotificationTimeout milliseconds.
     * Otherwise it interrupts the worker and returns -1. A timeout of 0 makes join wait until the
     * worker ends, and the return inside finally takes effect even after a caught exception.
     */
    public static int execCommand(String command, long doneNotificationTimeout) {
        Worker w = null;
        try {
            w = new Worker(command);
            w.start();
            w.join(doneNotificationTimeout);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Integer.MAX_VALUE marks "not finished", so a command that itself exits with that
            // code would read as a timeout.
            if (w.exit != Integer.MAX_VALUE)
                return w.exit;
            w.interrupt();
        }
        return -1;
    }


    private static class Worker extends Thread {
        private final String commandArray;
        /**
         * Stays Integer.MAX_VALUE until waitFor returns. Any exception in run leaves it there, and
         * execCommand turns that into -1.
         */
        private int exit = Integer.MAX_VALUE;

        private Worker(String commandArray) {
            this.commandArray = commandArray;
        }

        @Override
        public void run() {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("sh");
                // The shell is not used: the command runs on its own, so the shell ends here.
                process.destroy();
                process = Runtime.getRuntime().exec(commandArray);
                DataOutputStream out = new DataOutputStream(process.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                try {
                    out.writeBytes(commandArray);
                    out.flush();
                } catch (IOException e) {
                    // The command may have ended, or closed its input, already; its exit code
                    // still counts.
                    e.printStackTrace();
                }
                String line;
                String rs = " ";
                // Output is read while the process runs, so a long output can't fill the pipe and
                // stall it. Lines are joined without separators after a leading space.
                while ((line = in.readLine()) != null) {
                    rs += line;
                }
                if (process != null) {
                    // The exit code is set once all output is read.
                    exit = process.waitFor();
                }
                Log.e("shellcmd", "CMD Return=" + rs);
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (process != null) {
                    // Runs on every path, including a normal exit, so the streams are closed and
                    // the pid killed once run ends.
                    killProcess(process);
                }
                Log.e("shellcmd", "step end");
            }
        }
    }


    private static void killProcess(Process process) {
        // When no pid can be parsed (0), nothing is closed or killed.
        int pid = getProcessId(process.toString());
        if (pid != 0) {
            try {
                closeAllStream(process);
                // If this throws, Process.destroy is tried instead.
                android.os.Process.killProcess(pid);
            } catch (Exception e) {
                try {
                    process.destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the text between the first '=' and the first ']' as the pid: "x[pid=42]" gives "42"
     * and so 42. With no '=', the start is 0. With no ']', or with non-digits between them,
     * substring or parseInt throws and 0 is returned.
     */
    private static int getProcessId(String processString) {
        try {
            int startIndex = processString.indexOf("=") + 1;
            int endIndex = processString.indexOf("]");
            String processSubstring = processString.substring(startIndex, endIndex);
            return Integer.parseInt(processSubstring.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each stream is closed in its own try, so a failure on one still lets the others close.
     */
    public static void closeAllStream(Process process) {
        try {
            InputStream in = process.getInputStream();
            if (in != null) {
                in.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            InputStream in = process.getErrorStream();
            if (in != null) {
                in.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            OutputStream out = process.getOutputStream();
            if (out != null) {
                out.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 写入文本内容
     */
    public static void write(String filename, String value) {
        FileWriter write = null;
        try {
            // FileWriter without append replaces the file's contents with value. Errors are
            // printed and not passed to the caller.
            write = new FileWriter(filename);
            write.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (write != null) {
                try {
                    write.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
