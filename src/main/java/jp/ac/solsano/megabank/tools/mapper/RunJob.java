package jp.ac.solsano.megabank.tools.mapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Runs the external programs of a job, one after another. Each command ends before the next
 * starts, since every step reads the files of the step before.
 */
public class RunJob {
    /**
     * The program path; a directory for novoalign, soap2 and samtools. Unset is "".
     */
    private String appPath = "";

    /**
     * Thread count given to the aligners' -p option.
     */
    private int thread = 8;

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getAppPath() {
        return appPath;
    }

    public int getThread() {
        return thread;
    }

    /**
     * Called by doWork before mapProcess; there is nothing to prepare by default.
     */
    public void preProcess() {
    }

    /**
     * Runs the command without a shell, split on runs of white space.
     */
    public void execExternalCommand(String command) {
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] args = new String[tokenizer.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = tokenizer.nextToken();
        }
        execExternalCommand(args);
    }

    /**
     * Runs the command as given, passing its output on, and waits for it. A failure is reported
     * on stderr.
     */
    public void execExternalCommand(String[] command) {
        System.err.println("run: " + Arrays.toString(command));
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                System.err.println("exit value " + exitValue + ": " + Arrays.toString(command));
            }
        } catch (IOException e) {
            System.err.println("can not run " + Arrays.toString(command) + ": " + e.getMessage());
        } catch (InterruptedException e) {
            System.err.println("interrupted: " + Arrays.toString(command));
        }
    }
}
