package melvavo.utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Startet das Programm neu: der neue Prozess erhält die PID des alten und wartet, bis dieser
 * beendet ist, bevor er die Instanzsperre prüft.
 */
public final class RestartManager {

    private static final String WAIT_ARGUMENT = "--wait-for-pid=";

    private RestartManager() {
    }

    /** Wartet (höchstens 60 Sekunden) auf das Ende des in den Argumenten genannten Prozesses. */
    public static void waitForPreviousProcess(String[] args) {
        for (String argument : args) {
            if (!argument.startsWith(WAIT_ARGUMENT)) {
                continue;
            }
            try {
                long pid = Long.parseLong(argument.substring(WAIT_ARGUMENT.length()));
                ProcessHandle.of(pid).ifPresent(process -> {
                    try {
                        process.onExit().get(60, TimeUnit.SECONDS);
                    } catch (Exception exception) {
                        System.err.println("Warten auf den alten Prozess beendet: " + exception);
                    }
                });
            } catch (NumberFormatException exception) {
                System.err.println("Ungültige Prozess-ID: " + argument);
            }
        }
    }

    /** Startet eine neue Instanz und beendet diese. */
    public static void restart() {
        try {
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add("melvavo.Main");
            command.add(WAIT_ARGUMENT + ProcessHandle.current().pid());
            new ProcessBuilder(command).inheritIO().directory(new File(".").getAbsoluteFile()).start();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        System.exit(0);
    }
}
