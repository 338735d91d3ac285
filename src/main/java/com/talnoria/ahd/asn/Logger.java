package com.talnoria.ahd.asn;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;

/**
 *  Simple logging facility
 */
public interface Logger {
  /**
   * Log a statement with component and
   * log category
   * @param level log category
   * @param component component
   * @param input log entry
   */
  public void log(LogLevel level, Component component,
                  String input);

  /**
   * Log a statement with component and
   * log category, and an optional error
   * @param level log category
   * @param component component
   * @param input log entry
   * @param error error to print, may be null
   */
  public void logWithError(LogLevel level, Component component,
                  String input, /*NullAllowed*/Throwable error);

  /**
   * Set whether logger is actively logging
   * @param isEnabled whether logging is enabled
   */
  public void setEnabled(boolean isEnabled);

  public enum LogLevel {
    /**
     * The Fatal level designates very severe error
     * events that will presumably lead the application to abort.
     */
    Fatal,

    /**
     * The Error level designates error events that
     * might still allow the application to continue running.
     */
    Error,

    /**
     * The Warn level designates potentially harmful
     * situations.
     */
    Warn,

    /**
     * The Info level designates informational messages
     * that highlight the progress of the application at
     * a coarse level.
     */
    Info,

    /**
     * The Debug Level designates fine-grained
     * informational events that are most useful to debug
     * an application.
     */
    Debug
  }

  public enum Component {
    Transport,
    ApduDispatch,
    Association,
    Config,
    Report,
    Boundary,
    MderCodec,
    Process20601,
    mOxpInternal,
    Application,
    Timeout,
    Pcd_01Conversion,
    WanSender,
    WanSecure,
    Hdata,
    PcdGatt
  }

  final class ComponentFilter {
    private final HashSet<Logger.Component> allowed;

    public ComponentFilter(Logger.Component... allowed) {
      this.allowed = new HashSet<>();
      Collections.addAll(this.allowed, allowed);
    }

    public boolean isAllowed(Logger.Component component) {
      return allowed.contains(component);
    }
  }

  /**
   * A simple implementation of {@link com.talnoria.ahd.asn.Logger}, which writes
   * entries to the supplied streams; Warn and more severe entries go to the error stream.
   */
  public final class ConsoleLogger implements Logger {

    private final PrintStream out;
    private final PrintStream err;
    private final LogLevel minLevel;
    private final ComponentFilter filter;
    private boolean enabled = true;

    /**
     * Constructs a new ConsoleLogger with the supplied print streams.
     * @param out for debug info
     * @param err for warnings
     * @param minLevel least severe level to output
     * @param filter components to output
     */
    public ConsoleLogger(
        OutputStream out,
        OutputStream err,
        LogLevel minLevel,
        ComponentFilter filter) {
      this.out = new PrintStream(out);
      this.err = new PrintStream(err);
      this.minLevel = minLevel;
      this.filter = filter;
    }

    @Override
    public void log(LogLevel level, Component component, String input) {
      if (enabled) logWithError(level, component, input, null);
    }

    @Override
    public void logWithError(LogLevel level, Component component,
        String input, /*Null-Allowed*/Throwable error) {
      if (level.compareTo(minLevel) < 1 && filter.isAllowed(component)) {
        final PrintStream output;
        if (level.compareTo(LogLevel.Warn) < 1) {
          output = err;
        } else {
          output = out;
        }

        output.println(level + ": " + input);

        if (error != null) {
          output.print(error.getMessage());
          error.printStackTrace(output);
        }
      }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
      this.enabled = isEnabled;
    }
  }
}
