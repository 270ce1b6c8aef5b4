package com.ibm.servicestation.taddm.sensors.common;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.util.Props;

import java.lang.invoke.MethodHandles;

/**
 * <code>CommandOutputLogger</code> is responsible for writing out command
 * output to the log.
 */
public class CommandOutputLogger {
    static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();

    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    private static final int MAX_LOG_MESSAGE_SIZE = Props.getLogMsgMaxSize();

    private enum LogType {
        DEBUG,
        TRACE,
        WARNING,
        ERROR
    }

    /**
     * Logs the command output received as a debug message.
     *
     * @param commandOutput the output produced by a command.
     */
    public static void logCommandOutputDebug( final String commandOutput ) {
        logCommandOutput(LogType.DEBUG, commandOutput);
    }

    /**
     * Logs the command output received as a trace message.
     *
     * @param commandOutput the output produced by a command.
     */
    public static void logCommandOutputTrace( final String commandOutput ) {
        logCommandOutput(LogType.TRACE, commandOutput);
    }

    /**
     * Logs the command output received as a warning message.
     *
     * @param commandOutput the output produced by a command.
     */
    public static void logCommandOutputWarning( final String commandOutput ) {
        logCommandOutput(LogType.WARNING, commandOutput);
    }

    /**
     * Logs the command output received as an error message.
     *
     * @param commandOutput the output produced by a command.
     */
    public static void logCommandOutputError( final String commandOutput ) {
        logCommandOutput(LogType.ERROR, commandOutput);
    }

    /**
     * Logs the command output received with its exception as an error messages.
     *
     * @param commandOutput the output produced by a command.
     * @param t the exception to log.
     */
    public static void logCommandOutputError( final String commandOutput, Throwable t ) {
        // The exception is logged first, so it comes before the output it relates to, which may
        // then be split into several segments.
        LOG.error(MYCLASS_NAME + ".logCommandOutputError() - Exception occurred", t);
        logCommandOutput(LogType.ERROR, commandOutput);
    }

    /**
     * Logs the command output received.
     *
     * @param logType the type of output message to log.
     * @param commandOutput the output produced by a command.
     */
    private static void logCommandOutput( final LogType logType, final String commandOutput ) {

        //split messages using new line if is larger than log message allowed
        if (commandOutput.length() < MAX_LOG_MESSAGE_SIZE) {
            // Output shorter than the limit is logged as one message. A null argument fails here
            // with a NullPointerException.
            log(logType, "Command output: \n" + commandOutput );
        } else {
            // The split drops the newline separators, so each line gets its own newline again as
            // it is appended to the current segment.
            String[] lines = commandOutput.split("\n");

            StringBuilder builder = new StringBuilder();
            for (String currentLine : lines) {
                builder.append(currentLine);
                builder.append("\n");
                // A segment is flushed once it passes 90% of the limit, leaving room for the
                // prefix and the line that tipped it over. With a limit of 1000, a segment is
                // logged as soon as it exceeds 900 characters. A single line longer than the limit
                // is still logged whole.
                if (builder.length() > MAX_LOG_MESSAGE_SIZE * 90 / 100) {
                    //if the size of the message reached 90% of the max log message size
                    //log the message and reset builder
                    log(logType, "Command output segment: \n" + builder.toString());

                    builder.setLength(0);
                }
            }

            //log if there is something left from the segments
            if (builder.length() > 0) {
                log(logType, "Command output segment: \n" + builder.toString());
            }
        }
    }

    /**
     * Logs message based on type passed in.
     *
     * @param logType the log message type to use.
     * @param output the output from command.
     */
    private static void log(final LogType logType, final String output) {
        // The switch covers every LogType value, so every message reaches one logger call.
        switch (logType) {
            case DEBUG:
                LOG.debug(output);
                break;
            case TRACE:
                LOG.trace(output);
                break;
            case WARNING:
                LOG.warning(output);
                break;
            case ERROR:
                LOG.error(output);
                break;
        }
    }
}
