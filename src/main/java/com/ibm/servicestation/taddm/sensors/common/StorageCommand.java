package com.ibm.servicestation.taddm.sensors.common;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;

/**
 * <code>StorageCommand</code> is the base for commands run against a storage
 * device target, and for checking their outputs.
 */
public abstract class StorageCommand {

    //The IBM Copyright of this source file.
    static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();

    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    protected String target_;
    protected String passwordParm_;
    protected boolean connectFailed_;

    /**
     * Constructor for the StorageCommand interface.
     *
     * @param target the hostname/ipaddress/serverName to use with processing the command.
     * @throws IllegalArgumentException if the target is null or zero length.
     *
     */
    public StorageCommand(String target) {

        // An empty or null target is rejected before any state is set, so a constructed instance
        // always has a non-empty target_.
        if (target == null || target.length() == 0)
        {
            throw new IllegalArgumentException("target must be specified");
        }
        else
        {
            target_ = target;
            LOG.info("storage command being used for target: " + target );
        }

        // This starts false. Only subclasses can set it after a failed connection.
        connectFailed_ = false;
    }

    /**
     * Login to the storage device with the provided username and password.
     *
     * @param username required for connecting to the device.
     * @param password required for connecting to the device.
     *
     * @return true if authentication passes, false otherwise.
     *
     * @throws IllegalArgumentException if the target, username, or password is not provided.
     * @throws IllegalStateException if unable to log on to the device.
     */
    public abstract boolean authenticate(String username, String password) throws IllegalArgumentException, IllegalStateException;

    /**
     * Check to see if the response from storage device contains an error string.
     *
     * @param response returned from the connection to storage device cli.
     *
     * @return true if error string exists, false otherwise.
     */
    public abstract boolean isErrorResponse(String response);

    /**
     * Check if we failed to connect to the storage device
     *
     * @return true if we could not connect, false otherwise
     */
    public boolean connectFailed() {
            return connectFailed_;
    }

    /**
     * Checks to see if the command output contains error message and logs
     * the result.
     *
     * @param commandOutput output coming from running command.
     *
     * @return the commandOutput passed in, blank if it was empty.
     */
    public String commandOutputProcessor(final String commandOutput) {

        // Empty output is returned as blank without calling isErrorResponse. A null argument
        // throws a NullPointerException.
        if (commandOutput.length() == 0) {
            LOG.warning("No command output provided");
            return "";
        } else if (isErrorResponse(commandOutput)) {
            LOG.error(MYCLASS_NAME + ".commandOutputProcessor() - Command response contains error message: " + commandOutput);
            return commandOutput;
        } else {
            LOG.debug(MYCLASS_NAME + ".commandOutputProcessor() - Command output successful: " + commandOutput);
            return commandOutput;
        }
    }

}
