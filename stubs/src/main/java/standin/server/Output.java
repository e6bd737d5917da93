// Stand-in for the Paper server (a host program) written so ZendaLor can run here: where every printed line goes.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prints each line to stdout (unless quiet) and hands it to every listener. */
public final class Output {

    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private final boolean echo;
    private final List<String> history = new CopyOnWriteArrayList<>();

    public Output(boolean echo) {
        this.echo = echo;
    }

    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    /** Prints a text that may hold several lines, one line each. */
    public void print(String text) {
        for (String line : text.split("\\R", -1)) {
            if (echo) {
                synchronized (System.out) {
                    System.out.println(line);
                    System.out.flush();
                }
            }
            history.add(line);
            listeners.forEach(listener -> listener.accept(line));
        }
    }

    /** Every line printed since the server started. */
    public List<String> history() {
        return List.copyOf(history);
    }

    /** A logger printing "[name] LEVEL message" lines, stack traces included. */
    public Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print(getFormatter().format(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String text = "[" + name + "] " + record.getLevel() + " " + formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text = text + System.lineSeparator() + trace.toString().stripTrailing();
                }
                return text;
            }
        });
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setLevel(Level.INFO);
        return logger;
    }
}
