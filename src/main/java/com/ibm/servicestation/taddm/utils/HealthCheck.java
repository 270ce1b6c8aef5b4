package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.properties.CollectionProperties;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the health check script as taddmusr and returns its exit code, or -1 when the run could not
 * start or was stopped by the timer.
 */
public class HealthCheck implements IModelApiConstants, ITaddmConstants {
    static final String COPYRIGHT = "IBM Confidential\n" //$NON-NLS-1$
	    + "Technical Support Appliance " //$NON-NLS-1$
	    + "Version 2 Release 11 Modification 0\n" + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$ //$NON-NLS-2$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
    public enum Help {
	INFO, LIST
    }

    private boolean csv_;
    private Help help_;
    private String moduleName_;
    
	private String groupName_;

    private static final String BLANK = " ";

    
    public String getModuleName() {
    	return moduleName_;
    }
    
    public boolean isCsv() {
		return csv_;
	}
    
    public Help getShowHelp() {
        return help_;
    }

    public void setShowHelp(Help help) {
        this.help_ = help;
    }

	/**
	 * Only one of module name or group name reaches the script; with both set, the module name
	 * wins and the group is dropped.
	 */
	public int run() throws IOException, InterruptedException {
		
		CollectionProperties collectionProperties = CollectionProperties.getInstance();
		int timeout = collectionProperties.getHealthCheckTimeout();
				
		List<String> cmd = new ArrayList<String>();		
		cmd.add("/bin/bash");
		// The whole script invocation goes to bash as a single string after -c, so every value
		// taken from outside must be shell quoted first.
		cmd.add("-c");
		
		StringBuilder command = new StringBuilder();
		command.append("sudo -u taddmusr");
		command.append(BLANK);
		command.append(Activator.getTaddmBinDir().getCanonicalPath() + File.separator + "healthcheck.jy");
		
		// With help unset a real check runs with credentials; LIST and INFO only ask the script
		// for its module list or usage, and no password is sent.
		if (help_ == null) {
			// Normal health check get password from TADDM properties
			TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
			String taddmPasswd = instance.getTADDMPassword();
			
			// Normal health check
			command.append(BLANK);
			command.append("-u");
			command.append(BLANK);
			command.append("administrator");
			command.append(BLANK);
			command.append("-p");
			command.append(BLANK);
			command.append(shellQuote(taddmPasswd));	
			
			if (moduleName_ != null) {
				command.append(BLANK);	
				command.append(shellQuote(moduleName_));
			} else if (groupName_ != null) {
				command.append(BLANK);
				command.append("-g");
				command.append(BLANK);
				command.append(shellQuote(groupName_));				
			}
			
		} else if (help_ == Help.LIST) {
			// Return list of modules
			command.append(BLANK);
			command.append("--list");
		} else {
			// Return help info
			command.append(BLANK);
			command.append("--info");
		}
		// The script line is the third argument to bash, after "-c".
		cmd.add(command.toString());
			
		TimedExecutor executor = new TimedExecutor();
		// The timeout from the collection properties is in seconds; runTimedProgram multiplies it
		// by 1000 for the timer.
		int rc = executor.runTimedProgram(cmd.toArray(new String[0]), timeout);
        if(logger.isTraceEnabled()) {
        	logger.trace("Health Check results: " + executor.getCommandOutput()); //$NON-NLS-1$
        }
        
        return rc;
    }

	/**
	 * Each embedded quote turns into '\'' so the quoted span closes, adds an escaped quote and
	 * opens again, e.g. a'b becomes 'a'\''b'. A null value becomes the literal text 'null'.
	 */
	private static String shellQuote(String value) {
		// Single-quote the value so the shell treats it as one literal argument
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	public void setCsv(boolean csv) {
		this.csv_ = csv;
	}
	
	public String getGroupName() {
		return groupName_;
	}

	public void setGroupName(String groupName) {
		this.groupName_ = groupName;
	}
	
	public void setModuleName(String moduleName) {
		this.moduleName_ = moduleName;
	}

    /**
     * Gets all of the collected output in one call after the process ends, not one call per line,
     * despite the parameter name.
     */
    protected void stdout(String line) {
    	// Do nothing
    	// Default handler - can be overriden by derived class
    }
    
    protected void stderr(String line) {
    	// Do nothing
    	// Default handler - can be overriden by derived class    	
    }
    
	/**
	 * Runs the command and has a timer interrupt the calling thread if it is still waiting when
	 * the time is up.
	 */
	private class TimedExecutor  {
        private String commandOutput_ = null;

		public int runTimedProgram(String[] args, long waitTime) {
			
			int rc = 0;
			
			ProcessBuilder processBuilder = new ProcessBuilder(args);
			processBuilder.directory(Activator.getTaddmBinDir());
			
			// Stderr is merged into stdout so one gobbler thread drains everything, and a full
			// pipe cannot stall the child.
			processBuilder.redirectErrorStream(true);
			Process process = null;
			Timer timer = new Timer();
			OutputGobbler gobbler = null;
			
			try {
				String date = DateFormat.getTimeInstance().format(System.currentTimeMillis());				
				logger.debug("Health check started - time: " + date + "   wait time: " + waitTime);
				
				process = processBuilder.start();
				gobbler = new OutputGobbler(process.getInputStream());
				gobbler.start();
				// waitTime is in seconds; 30 gives a 30000 ms delay. The interrupt lands on the
				// thread blocked in waitFor.
				timer.schedule(new InterruptScheduler(Thread.currentThread()), waitTime*1000);
				rc = process.waitFor();
				// Joining makes sure all output has been read before the gobbler's buffer is read
				// below.
				gobbler.join(); // wait until gobbler has finished reading
			} catch (IOException e) {
				logger.error("Command failed: ", e);
				rc = -1;
			} catch (InterruptedException e) {
				
				String date = DateFormat.getTimeInstance().format(System.currentTimeMillis());				
				logger.warn("Health check process will be terminated - time: " + date);

				// Use ps to get pid of java process so we can kill -3 and get thread dump before finally killing process
				// so we can determine why it timed out				
				if(process != null) {
					
					NativeCommand nativeCommand = new NativeCommand();
					// Finds the pid by command line, not from the Process object, because the JVM
					// to signal is started by the script under sudo. The [h] keeps this lookup's own shell
					// and grep lines, which hold the pattern as typed, from matching it.
					String[] commandParms = {"/bin/sh","-c", "ps -ef | grep /opt/ibm/taddm/dist/bin/[h]ealthcheck.jy | grep java | awk '{print $2}'"};
					nativeCommand.exec(commandParms);
					
					String pid = nativeCommand.getCommandOutput().trim();	
					
					if(pid != null && pid.length() > 0) {
						// The text goes into a root kill command, so only a single all-digit pid
						// is accepted; several matching lines fail this check.
						if(pid.matches("[0-9]+")) {
							// Do a kill -3 and sleep to help diagnose issue
							logger.warn("Health check process dumping thread trace: " + pid);	
							nativeCommand.exec("sudo -u root /usr/bin/kill -3 " + pid);

							CollectionProperties collectionProperties = CollectionProperties.getInstance();
							int coreDumpTimeout = collectionProperties.getHealthCheckCoreDumpTimeout();
							
							try {
								// Gives the JVM time to write its thread dump before kill -9.
								Thread.sleep(coreDumpTimeout * 1000);
							} catch (InterruptedException e1) {
								// Ignore
							}
							
							logger.warn("Health check process being killed: " + pid);	
							nativeCommand.exec("sudo -u root /usr/bin/kill -9 " + pid);								
							rc = -1;
						} else {
							logger.warn("Health check pid not numeric: " + pid);				
							rc = -1;
						}
					} else {
						logger.warn("Health check pid not found");				
						rc = -1;
					}
					// ends the started child (sudo and the script) whichever way the lookup went
					process.destroy();
				} else {
					rc = -1;
				}
				
			} finally {
				// Always cancels the timer so a late interrupt cannot hit this thread after the
				// run is over, and so the timer thread ends.
				timer.cancel();
			}
			
			// Save whatever output the gobbler collected, if it was started
			if (gobbler != null) {
				commandOutput_ = gobbler.getCommandOutput();		
				stdout(commandOutput_);				
			}	
			
			return rc;
		}

	    public String getCommandOutput() {
	        return commandOutput_;
	    }
	}
	
	/**
	 * Interrupts the given thread when the timer fires.
	 */
	private class InterruptScheduler extends TimerTask {

		Thread target_ = null;
		
		public InterruptScheduler(Thread target) {
			target_ = target;
		}

		public void run() {
			target_.interrupt();
		}

	}

	/**
	 * Reads the merged process output line by line until end of stream and keeps it all in memory.
	 */
	private class OutputGobbler extends Thread {

		private InputStream is_ = null;
	
		private StringBuilder commandOutput_ = new StringBuilder();

		public OutputGobbler(InputStream is) {
			is_ = is;
		}

		public void run() {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is_));	
				String line = null;
				while ( (line = br.readLine()) != null) {
					// Line endings are made "\n" whatever the child wrote.
					commandOutput_.append(line + "\n");
				}
			} catch (IOException e) {
				logger.warn("IOException occurred - " + e.toString());
			}
		}
		
	    public String getCommandOutput() {
	        return commandOutput_.toString();
	    }
	}
}
