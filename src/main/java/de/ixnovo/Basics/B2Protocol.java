package de.ixnovo.Basics;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Protocol (log) of a process, written with java.util.logging.
 * <p>
 * Levels are given either as java.util.logging levels or as BTF levels (numbers). BTF levels
 * map to these Java levels: 0 SEVERE, 100 WARNING, 150 INFO, 180 CONFIG, 500 FINE, 800 FINER,
 * 999 FINEST; a number between two steps belongs to the next higher step (e.g. 110 to INFO).
 * A message of BTF level L is written when L &lt;= getLogLevel().
 * <p>
 * The log file is &lt;LogDir&gt;/&lt;LoggerName&gt;&lt;n&gt;.log (B2Parameter LogDir and LoggerName,
 * read again whenever they change); without LogDir, or when it cannot be written, the protocol
 * goes to the console. The start level is the B2Parameter LogLevel (BTF level, default 100).
 */
public class B2Protocol {

    private static final int[]   BTF_LEVELS  = {0, 100, 150, 180, 500, 800, 999};
    private static final Level[] JAVA_LEVELS = {Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};

    private static final B2Protocol instance = new B2Protocol();

    private Logger logger;
    private Level level;
    private boolean logToConsole = false;
    private boolean logDirAccessGranted = false;
    private String config = null;
    private FileHandler fileHandler;
    private ConsoleHandler consoleHandler;
    private final Map<String, Long> timers = new HashMap<>();

    private B2Protocol() {
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        try {
            level = btf2Java(Integer.parseInt(B2Parameter.getInstance().get("LogLevel", "100").trim()));
        } catch (NumberFormatException e) {
            level = Level.WARNING;
        }
        logger.setLevel(level);
    }

    public static B2Protocol getInstance() {
        instance.configure();
        return instance;
    }

    /** (re)opens the handlers when LogDir or LoggerName have changed or the console setting did */
    private synchronized void configure() {
        B2Parameter p = B2Parameter.getInstance();
        String logDir = p.get("LogDir");
        String name = p.get("LoggerName", "halloServer").replaceAll("[^\\w.-]", "");
        if (name.length() == 0)
            name = "halloServer";
        String newConfig = logDir + "|" + name + "|" + logToConsole;
        if (newConfig.equals(config))
            return;
        config = newConfig;
        closeHandlers();
        logDirAccessGranted = false;
        if (logDir != null) {
            try {
                File dir = new File(logDir);
                dir.mkdirs();
                fileHandler = new FileHandler(new File(dir, name + "%g.log").getPath().replace("\\", "/"), 10 * 1024 * 1024, 5, true);
                fileHandler.setFormatter(new LineFormatter());
                fileHandler.setLevel(Level.ALL);
                fileHandler.setEncoding("UTF-8");
                logger.addHandler(fileHandler);
                logDirAccessGranted = true;
            } catch (Exception e) {
                fileHandler = null;
            }
        }
        if (logToConsole || fileHandler == null) {
            consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(new LineFormatter());
            consoleHandler.setLevel(Level.ALL);
            logger.addHandler(consoleHandler);
        }
    }

    private void closeHandlers() {
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
        if (consoleHandler != null) {
            logger.removeHandler(consoleHandler);
            consoleHandler.flush();
            consoleHandler = null;
        }
    }

    /* one line per message: time, level, thread, text */
    private static class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord r) {
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(r.getMillis())));
            sb.append(' ').append(B2Convert.fill(r.getLevel().getName(), 7));
            sb.append(" [").append(Thread.currentThread().getName()).append("] ");
            sb.append(r.getMessage()).append(System.lineSeparator());
            if (r.getThrown() != null) {
                StringWriter sw = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            }
            return sb.toString();
        }
    }

    /* ---------------- BTF levels ---------------- */

    private static Level btf2Java(int btfLevel) {
        for (int i = 0; i < BTF_LEVELS.length; i++)
            if (btfLevel <= BTF_LEVELS[i])
                return JAVA_LEVELS[i];
        return Level.FINEST;
    }

    public static int convertJava2BTFLogLevel(Level level) {
        int value = level.intValue();
        for (int i = JAVA_LEVELS.length - 1; i >= 0; i--)
            if (value <= JAVA_LEVELS[i].intValue())
                return BTF_LEVELS[i];
        return 0;
    }

    /** the current level as BTF level */
    public static int getLogLevel() {
        return convertJava2BTFLogLevel(getInstance().getLevel());
    }

    /** writes a message of the given BTF level */
    public static void protocol(int btfLevel, String message) {
        getInstance().log(btf2Java(btfLevel), message, null);
    }

    public static void startTimer(int btfLevel, String text) {
        getInstance().startTimer(btf2Java(btfLevel), text);
    }

    public static void stopTimer(int btfLevel, String text) {
        getInstance().stopTimer(btf2Java(btfLevel), text);
    }

    /* ---------------- instance ---------------- */

    private void log(Level l, String message, Throwable t) {
        if (!showLevel(l))
            return;
        LogRecord r = new LogRecord(l, message);
        r.setThrown(t);
        logger.log(r);
    }

    public void severe(String message) {
        log(Level.SEVERE, message, null);
    }

    public void warning(String message) {
        log(Level.WARNING, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void config(String message) {
        log(Level.CONFIG, message, null);
    }

    public void fine(String message) {
        log(Level.FINE, message, null);
    }

    public void finer(String message) {
        log(Level.FINER, message, null);
    }

    /** writes the throwable with its stack trace (level SEVERE) */
    public void printError(Throwable t) {
        printError(Level.SEVERE, t);
    }

    public void printError(Level l, Throwable t) {
        log(l, String.valueOf(t), t);
    }

    /**
     * Writes the throwable and returns it as RuntimeException for a throw: a RuntimeException
     * itself, anything else wrapped with the same message.
     */
    public RuntimeException error(Throwable t) {
        printError(t);
        if (t instanceof RuntimeException)
            return (RuntimeException) t;
        return new RuntimeException(t.getMessage(), t);
    }

    private String timerKey(String text) {
        return Thread.currentThread().getId() + ":" + text;
    }

    public void startTimer(Level l, String text) {
        if (!showLevel(l))
            return;
        synchronized (timers) {
            timers.put(timerKey(text), System.currentTimeMillis());
        }
        log(l, "Start: " + text, null);
    }

    public void stopTimer(Level l, String text) {
        if (!showLevel(l))
            return;
        Long start;
        synchronized (timers) {
            start = timers.remove(timerKey(text));
        }
        if (start != null)
            log(l, "Ende: " + text + " (" + (System.currentTimeMillis() - start) + " ms)", null);
        else
            log(l, "Ende: " + text, null);
    }

    /** true when messages of this level are written */
    public boolean showLevel(Level l) {
        return l.intValue() >= level.intValue() && level != Level.OFF;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
        logger.setLevel(level);
    }

    /** sets the level from a BTF level ("100") or a Java level name ("FINE") */
    public void setLevel(String btfLevel) {
        try {
            setLevel(btf2Java(Integer.parseInt(btfLevel.trim())));
        } catch (NumberFormatException e) {
            setLevel(Level.parse(btfLevel.trim().toUpperCase()));
        }
    }

    public void setLogToConsole(boolean logToConsole) {
        this.logToConsole = logToConsole;
        configure();
    }

    public boolean isLogToConsole() {
        return logToConsole;
    }

    /** true when the log file in LogDir could be opened */
    public boolean isLogDirAccessGranted() {
        return logDirAccessGranted;
    }

    public synchronized void flushLog() {
        for (Handler h : logger.getHandlers())
            h.flush();
    }

    /** flushes and starts a new log file; the old one is kept as the next generation */
    public synchronized void flushAndRotate() {
        flushLog();
        if (fileHandler != null) {
            config = null;
            closeHandlers();
            B2Parameter p = B2Parameter.getInstance();
            String name = p.get("LoggerName", "halloServer").replaceAll("[^\\w.-]", "");
            if (name.length() == 0)
                name = "halloServer";
            try {
                // a handler opened without append rotates the existing generations
                FileHandler fh = new FileHandler(new File(p.get("LogDir"), name + "%g.log").getPath().replace("\\", "/"), 10 * 1024 * 1024, 5, false);
                fh.setFormatter(new LineFormatter());
                fh.close();
            } catch (Exception e) {
                // the next configure opens the handler again and reports the access
            }
            configure();
        }
    }
}
