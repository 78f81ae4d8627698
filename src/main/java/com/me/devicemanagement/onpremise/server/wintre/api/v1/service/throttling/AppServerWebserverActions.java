package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs the application server's nginx: the binary named by the system property
 * "wintre.nginx.binary" (default "nginx" on the PATH) with prefix SERVER_HOME/nginx and conf
 * nginx/conf/nginx.conf; it is running while nginx/logs/nginx.pid names a live process. Every
 * command and every wait is bounded.
 */
public class AppServerWebserverActions implements WebserverActions {

    private static final long COMMAND_TIMEOUT_MS = 30_000L;
    private static final long STATE_WAIT_MS = 5_000L;
    private static final long POLL_MS = 100L;

    private final EventLogger event;

    public AppServerWebserverActions(EventLogger event) {
        this.event = event;
    }

    private FolderX prefix() {
        return FolderX.SERVER_HOME().cd("nginx");
    }

    /**
     * Starts nginx; an nginx that already runs from this prefix reloads its conf instead, so the
     * conf on disk is the one served either way.
     */
    @Override
    public String startNginx() throws Exception {
        if (livePid().isPresent()) {
            return reload().output;
        }
        // Without "daemon off" nginx detaches and this returns; in the foreground it keeps running.
        return run(false).output;
    }

    @Override
    public void stopNginx() throws Exception {
        run(true, "-s", "stop");
    }

    @Override
    public boolean isNginxConfValid() throws Exception {
        return run(true, "-t").exit == 0;
    }

    @Override
    public boolean isNginxRunning() throws Exception {
        return waitFor(true);
    }

    @Override
    public boolean isNginxNotRunning() throws Exception {
        return waitFor(false);
    }

    @Override
    public RestartOutput quickRestart() throws Exception {
        long startTime = System.currentTimeMillis();
        boolean isSuccess = reload().exit == 0;
        return new RestartOutput(isSuccess, System.currentTimeMillis() - startTime);
    }

    /**
     * Signals a reload and waits until the master runs a worker started after it, i.e. serves the
     * new conf, and (within the bound) until the old workers, which may still accept connections,
     * are gone. Exit code -1 when no new worker came (nginx down, or it rejected the conf).
     */
    private Output reload() throws IOException, InterruptedException {
        Optional<ProcessHandle> master = livePid().flatMap(ProcessHandle::of);
        Set<Long> oldWorkers = master.map(m -> m.children().map(ProcessHandle::pid).collect(Collectors.toSet())).orElse(Set.of());
        Output output = run(true, "-s", "reload");
        long end = System.currentTimeMillis() + STATE_WAIT_MS;
        boolean isNewWorker = false;
        while (output.exit == 0 && master.isPresent()) {
            Set<Long> workers = master.get().children().map(ProcessHandle::pid).collect(Collectors.toSet());
            isNewWorker = !oldWorkers.containsAll(workers);
            if ((isNewWorker && Collections.disjoint(workers, oldWorkers)) || System.currentTimeMillis() >= end) {
                break;
            }
            TimeUnit.MILLISECONDS.sleep(POLL_MS);
        }
        return isNewWorker ? output : new Output(-1, output.output);
    }

    /**
     * Moves logs/access.log aside (over what a failed analysis left) and has nginx reopen its logs,
     * so that later lines go to a new access.log; the master creates it before it signals its
     * workers. Returns the moved log, or null when there is no log.
     */
    public FileX takeAccessLog() throws IOException, InterruptedException {
        FileX log = prefix().cd("logs").file("access.log");
        if (!log.exists()) {
            return null;
        }
        FileX taken = prefix().cd("logs").file("access.log.analysed");
        Files.move(log.toPath(), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        long end = System.currentTimeMillis() + STATE_WAIT_MS;
        if (run(true, "-s", "reopen").exit == 0) {
            while (!log.exists() && System.currentTimeMillis() < end) {
                TimeUnit.MILLISECONDS.sleep(POLL_MS);
            }
        }
        return taken;
    }

    private boolean waitFor(boolean alive) throws InterruptedException {
        long end = System.currentTimeMillis() + STATE_WAIT_MS;
        // a starting master takes signals (stop, reload) only once it has started its workers
        while (livePid().filter(pid -> !alive || ProcessHandle.of(pid).stream().anyMatch(m -> m.children().findAny().isPresent())).isPresent() != alive) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(POLL_MS);
        }
        return true;
    }

    /** The pid in the pid file when it names a live nginx process. */
    private Optional<Long> livePid() {
        try {
            FileX pidFile = prefix().cd("logs").file("nginx.pid");
            if (!pidFile.exists()) {
                return Optional.empty();
            }
            long pid = Long.parseLong(pidFile.read().trim());
            return ProcessHandle.of(pid)
                    .filter(ProcessHandle::isAlive)
                    .filter(process -> process.info().command().map(command -> command.contains("nginx")).orElse(true))
                    .map(ProcessHandle::pid);
        } catch (IOException | NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /**
     * Runs the binary with the prefix, the conf and the arguments; the output goes through a temp
     * file, so a detaching nginx holds no pipe. A command still running after the timeout is
     * stopped unless it may stay (a foreground start).
     */
    private Output run(boolean stopOnTimeout, String... args) throws IOException, InterruptedException {
        FolderX prefix = prefix();
        // nginx opens its logs and creates its temp folders only inside existing folders.
        prefix.cd("logs").mkdirIfNotExist();
        prefix.cd("temp").mkdirIfNotExist();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("wintre.nginx.binary", "nginx"),
                "-p", prefix.toFile().getAbsolutePath() + File.separator,
                "-c", prefix.cd("conf").file("nginx.conf").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        File outputFile = File.createTempFile("wintre_nginx", ".out");
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile).start();
            int exit = -1;
            if (process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                exit = process.exitValue();
            } else if (stopOnTimeout) {
                process.destroyForcibly();
            }
            String output = new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8).trim();
            event.webserverActions.COMMAND_EXECUTED(command, exit, output);
            return new Output(exit, output);
        } finally {
            outputFile.delete();
        }
    }

    private static final class Output {
        final int exit;
        final String output;

        Output(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }
}
