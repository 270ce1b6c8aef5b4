package com.ibm.servicestation.taddm.logging;

import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.properties.CollectionProperties;
import com.ibm.servicestation.taddm.properties.SensorLogDownloadProperties;
import com.ibm.servicestation.taddm.properties.TaddmCoreDumpDownloadProperties;
import com.ibm.servicestation.taddm.utils.HealthCheck;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileExporter;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class LogDownloadProvider implements ILogDownloadProvider, IModelApiConstants
{
	static final String COPYRIGHT = "Example Corp Confidential\n" +
									"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
									"(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private boolean alive_;
	private Long serviceId_;
	
	private static final String LOGS_TADDM_PATH = "logs/taddm";
	private static final String JAVA_CORE_PATH_TADDM = "javacore/taddm";
	private static final String JAVA_CORE_PATH_TADDM_LIBERTY = "javacore/taddmLiberty";
	
    private static final String TADDM_COLLECTION_PROPS = "collection.properties";
    private static final String HEALTH_CHECK_FILE = LOGS_TADDM_PATH + "/healthcheck.out";
    private static final String SENSOR_LOG_BASE = "/opt/ibm/taddm/dist/log/sensors/";

    // TADDM Liberty server directory where javacores and core dumps are written to. 
    private static final String TADDM_LIBERTY_SERVER_DIRECTORY = "/opt/ibm/taddm/dist/external/wlp/usr/servers/TADDM";
    
    // java core , heap dumps, core dumps and snaps dump file name patterns.
    private static final String [] FILE_PATTERNS = {
    		"javacore\\.[0-9]{8}\\.[0-9]{6}\\.[0-9]{1,5}\\.[0-9]{4}\\.txt",
    		"core\\.[0-9]{8}\\.[0-9]{6}\\.[0-9]{1,5}\\.[0-9]{4}\\.dmp",
    		"heapdump\\.[0-9]{8}\\.[0-9]{6}\\.[0-9]{1,5}\\.[0-9]{4}\\.phd",
    		"Snap\\.[0-9]{8}\\.[0-9]{6}\\.[0-9]{1,5}\\.[0-9]{4}\\.trc"
       };
    
    // start timestamp for core and snap file names 
    private static final Integer START_TIMESTAMP_INDEX_CORE_SNAP = 5;
    
    // end timestamp for core and snap file names
    private static final Integer END_TIMESTAMP_INDEX_CORE_SNAP = 20;
    
    private static final String CORE_TEXT = "core";
    
    private static final String SNAP_TEXT = "Snap";
    
    // start timestamp for heap and java dump file names
    private static final Integer START_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP = 9;
    
    // end timestamp for heap and java dump file names
    private static final Integer END_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP = 24;

	public LogDownloadProvider() {}
	
	protected void activate(ComponentContext ctx)
	{
		alive_ = true;
		Dictionary<?, ?> props = ctx.getProperties();
		// Stores the OSGi service.id property for toString. This assumes the property is a Long,
		// otherwise the cast throws ClassCastException.
		serviceId_ = (Long) props.get("service.id");		
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}
	
	protected final void checkAlive()
	{
		if (!alive_)
		{
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
		}
	}
	
	protected void deactivate(ComponentContext ctx) 
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		alive_ = false;
	}

	@Override
	public void download(ZipOutputStream out) throws IOException 
	{
		// Throws IllegalStateException if the component is not active, that is, before activate or
		// after deactivate.
		checkAlive();
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.log_download_begin);
		}

		//Change ACL to read files from logs directory
		FileAccessControlList.setRecursive(Activator.getTaddmLogsDirPath(), "tsa", "r");
		
		exportLogFiles(out);
		
		//Change ACL to read files from bin directory
		FileAccessControlList.set(Activator.getTaddmBinDirPath(), "tsa", "rw");
		
		//Change ACL to read core files from /opt/ibm/taddm/dist/external directory
		FileAccessControlList.setRecursive("/opt/ibm/taddm/dist/external", "tsa", "r");
		
		// Export Java Core/Heapdump/core/snap from taddm bin directory
		exportCoreDumps(out);

		File collectionPropsFile = new File(Activator.getStateDir() + "/etc/" + TADDM_COLLECTION_PROPS);
		// collection.properties is optional. When the file is absent, nothing is added to the zip.
		if (collectionPropsFile.exists()) 
		{
			logger.debug("Exporting collection.properties");
			FileExporter collectionPropsExporter = new FileExporter(out, LOGS_TADDM_PATH + "/" + collectionPropsFile.getName(),
					collectionPropsFile.getPath(), false);
			collectionPropsExporter.export(collectionPropsFile);
		}
		
		exportHealthCheck(out);

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.log_download_end);
		}
	}
	
	/**
	 * Export log files from the taddm log directory
	 * @param out
	 * @throws IOException
	 */
	private void exportLogFiles(ZipOutputStream out) throws IOException
	{			
		final Pattern roPattern = Pattern.compile("\\.\\d+$");		
		final File taddmLogs = Activator.getTaddmLogsDir();		
		final long excludeTime = SensorLogDownloadProperties.getTimestamp();
		
        final CollectionProperties collectionProperties = CollectionProperties.getInstance();        
        final ArrayList<String> logFilesToExclude = collectionProperties.getExcludedLogFiles(); 
        final ArrayList<String> logFilesRolloversInclude = collectionProperties.getIncludeRolloverLogFiles();
        final ArrayList<File> tracker = new ArrayList<File>();
        final ArrayList<String> sensors = new ArrayList<String>();

		FileAccessControlList.setRecursive(taddmLogs.getPath(), "tsa", "r");
		
		FileExporter exporter = new FileExporter(out, LOGS_TADDM_PATH, taddmLogs.getPath(), true)
		{
			@Override
			public boolean accept(File file)
			{
				//If this is a sensor log, we need to check if we should download based
				//on the sensor log name (timestamp)
				String absolutePath = file.getAbsolutePath();
				if (absolutePath.startsWith(SENSOR_LOG_BASE))
				{
					int start = SENSOR_LOG_BASE.length();
					// Takes the 16 characters after the sensor log base as the sensor stamp. This
					// assumes the path continues with at least 16 characters, otherwise substring
					// throws. The stamp is recorded before the age check so that
					// purgeOldTrackerFiles sees every sensor, including excluded ones.
					String sensorTimestamp = absolutePath.substring(start, start + 16);
					sensors.add(sensorTimestamp);
					// discoveryDateToLong reads the first 14 of the 16 characters as
					// "yyyyMMddHHmmss". An unparseable stamp returns 0, so that log is excluded.
					if (discoveryDateToLong(sensorTimestamp) < excludeTime)
					{
						if (logger.isTraceEnabled())
						{
							logger.trace(NLS.bind("File: {0} excluded from download, sensor log", file));
						}

						return false;
					}
				}
					
				String nameFile = file.getName();
				
				if (nameFile.startsWith("tracker_"))
				{
					tracker.add(file);
					// Characters 8..24 follow the 8-character "tracker_" prefix. The file is
					// recorded in tracker before the age check, so old tracker files become
					// candidates for purging.
					final String trackerTimestamp = nameFile.substring(8, 24);
					if (discoveryDateToLong(trackerTimestamp) < excludeTime)
					{
						if (logger.isTraceEnabled())
						{
							logger.trace(NLS.bind("File: {0} excluded from download, tracker log", file));
						}

						return false;
					}
				}

				//First check: is this file in the exclude list?				
				for (String excludeLog : logFilesToExclude)
				{
					if (excludeLog.equalsIgnoreCase(nameFile))
					{
						if (logger.isTraceEnabled()) {
							logger.trace(NLS.bind("File: {0} excluded from download", file));
						}

						return false;
					}
				}

				boolean rolloverAllowed = false;
				
				//Second: We need to check if this file is a valid rollover file which is included
				//in the download 
				for (String includeRolloverFile : logFilesRolloversInclude)
				{
					if (nameFile.startsWith(includeRolloverFile))
					{
						rolloverAllowed = true;
						break;
					}
				}
				
				if (!rolloverAllowed)
				{
					//Third: Check if this is a rollover file and if it is, skip this file
					final Matcher matcher = roPattern.matcher(nameFile);
					// A name ending in a dot followed by digits, such as "x.log.3", is treated as
					// a rollover. It is skipped unless its name starts with an entry in the
					// include-rollover list.
					if (matcher.find())
					{
						if (logger.isTraceEnabled()) 
						{
							logger.trace(NLS.bind("File: {0} excluded from download, rollover log", file));
						}

						return false;
					}
				}
				// Fourth: defer to the default filter
				return super.accept(file);
			}
		};
		exporter.export(taddmLogs);
		
		// Export install logs directory as well
		File installLogs = Activator.getTaddmInstallLogsDir();
		if (installLogs.exists()) 
		{
			logger.debug("Exporting install logs");
			
			FileAccessControlList.setRecursive(installLogs.getPath(), "tsa", "r");
			
	        FileExporter installLogsExporter = new FileExporter(out, LOGS_TADDM_PATH + "/installLogs", installLogs.getPath(), false);
	        installLogsExporter.export(installLogs);
		}

		// Purging and the timestamp update run only after both exports. The tracker and sensor
		// lists are filled as a side effect of accept() during the export of the logs directory.
		purgeOldTrackerFiles (tracker, sensors);
		// Moves the cut-off forward, so the next download skips sensor and tracker logs whose
		// stamps are older than this run.
		SensorLogDownloadProperties.updateTimestamp();    
	}	

	/**
	 * Export Java cores, heap dumps, core dumps and snap files from the TADDM bin
	 * and Liberty server directories
	 * 
	 * @param out
	 * 
	 * @throws IOException
	 */
	private void exportCoreDumps(ZipOutputStream out) throws IOException
	{	    
	    // Look for heap dumps in TADDM bin directory
		File taddmBinDirectory = Activator.getTaddmBinDir();
		final long lastTransmissionDate = TaddmCoreDumpDownloadProperties.getTimestamp();
		
		FileExporter exporterBin = new FileExporter(out, JAVA_CORE_PATH_TADDM, taddmBinDirectory.getPath(), false)
		{
			@Override
			public boolean accept(File file)
	        {
				String fileName = file.getName();
				String dumpTimestamp = null;

				// Check if the file name matches one of the file name patterns 
				for (String filePattern : FILE_PATTERNS) 
				{
		            // The pattern is recompiled for each file and each pattern. Only a full match
		            // with matches() is accepted, so names with extra text are skipped.
		            final Pattern FILE_PATTERN_TO_MATCH = Pattern.compile(filePattern);
		            Matcher matcher = FILE_PATTERN_TO_MATCH.matcher(fileName);				
		            if (matcher.matches()) 
		            {            	
		            	// Change file permission before downloading
		            	FileAccessControlList.set(file.getAbsolutePath(), "tsa", "rw");
		            	
		            	// Extract timestamp of heap dump file
		            	// core.20110518.130642.557.0001.dmp 
		            	if (!fileName.startsWith(CORE_TEXT) &&  !fileName.startsWith(SNAP_TEXT))
		            	{
		            		// Heap and java dump names carry an 8-character prefix plus a dot, so
		            		// the stamp sits at 9..24. For example,
		            		// "javacore.20110518.130642.557.0001.txt" yields "20110518.130642",
		            		// which matches the "yyyyMMdd.HHmmss" format in coreDateToLong.
		            		dumpTimestamp = fileName.substring(START_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP, END_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP);
		            	}
		            	else
		            	{
		            		// Core and snap names have a 4-character prefix plus a dot, so the
		            		// stamp sits at 5..20. For example,
		            		// "core.20110518.130642.557.0001.dmp" yields "20110518.130642".
		            		dumpTimestamp = fileName.substring(START_TIMESTAMP_INDEX_CORE_SNAP, END_TIMESTAMP_INDEX_CORE_SNAP);
		            	}
		            	
		            	// Compare the timestamp to last downloaded time.
		            	// If the timestamp is before the time of last download then delete the heap dump
		            	// else download 
		            	if(lastTransmissionDate > coreDateToLong(dumpTimestamp))
		                {
							if (logger.isTraceEnabled())
							{
								logger.trace(NLS.bind("File: {0} excluded from download, Java core dump from TADDM previously transmitted - deleted",
										fileName));
							}
							// Matched dumps older than the last core dump download are removed
							// from disk as well as skipped, so each dump is sent at most once.
							file.delete();
		                	return false;
		                }
		                return true;
		            }
				}
	            
				if (logger.isTraceEnabled())
				{
					logger.trace("File: {0} exclude from download, not a heap dump from TADDM", fileName);
				}
				return false;
	        }
		};
		exporterBin.export(taddmBinDirectory);
		
		// Look for heap dumps in TADDM Liberty application server server directory
		File libertyDirectory = new File(TADDM_LIBERTY_SERVER_DIRECTORY);
		
		// Change ACL on Liberty directory to enable java cores to be downloaded 
		FileAccessControlList.set(TADDM_LIBERTY_SERVER_DIRECTORY, "tsa", "rw");
		
		FileExporter exporterLiberty = new FileExporter(out, JAVA_CORE_PATH_TADDM_LIBERTY, libertyDirectory.getPath(), false)
		{
			@Override
			public boolean accept(File file)
	        {
				String fileName = file.getName();
				String dumpTimestamp = null;

				// Check if the file name matches one of the patterns  
				for (String filePattern : FILE_PATTERNS) 
				{
		            final Pattern FILE_PATTERN_TO_MATCH = Pattern.compile(filePattern);
		            Matcher matcher = FILE_PATTERN_TO_MATCH.matcher(fileName);				
		            if (matcher.matches()) 
		            {  
		            	// Change file permission before downloading
		            	FileAccessControlList.set(file.getAbsolutePath(), "tsa", "rw");
		            	
		            	// Extract timestamp of heap dump file
		            	// core.20110518.130642.557.0001.dmp 
		            	if (!fileName.startsWith(CORE_TEXT) &&  !fileName.startsWith(SNAP_TEXT))
		            	{
		            		dumpTimestamp = fileName.substring(START_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP, END_TIMESTAMP_INDEX_JAVACORE_HEAPDUMP);
		            	}
		            	else
		            	{
		            		dumpTimestamp = fileName.substring(START_TIMESTAMP_INDEX_CORE_SNAP, END_TIMESTAMP_INDEX_CORE_SNAP);
		            	}
		            	
		            	// Compare the timestamp to last downloaded time.
		            	// If the timestamp is before the time of last download then delete the heap dump
		            	// else download 
		            	if(lastTransmissionDate > coreDateToLong(dumpTimestamp))
		                {
							if (logger.isTraceEnabled())
							{
								logger.trace(NLS.bind("File: {0} excluded from download, Java dump from TADDM Liberty application previously transmitted - deleted ",
										fileName));
							}
							file.delete();
		                	return false;
		                }
		                
		            	return true;
		            }
			 	}

				if (logger.isTraceEnabled())
				{
					logger.trace("File: {0} exclude from download, not a heap dump from TADDM Liberty application", fileName);
				}
				return false;
				
	        }
		};
		exporterLiberty.export(libertyDirectory);
		
	 	// Update with the current timestamp
	    TaddmCoreDumpDownloadProperties.updateTimestamp();
	}
	
	/**
	 * Export a health check report to the content of healthcheck.out in the zip output
	 * 
	 * @param zip
	 */
	private void exportHealthCheck(ZipOutputStream zip) {

		try {
			// The entry is opened before the check runs because every stdout and stderr line is
			// written straight into the open zip entry.
			ZipEntry entry = new ZipEntry(HEALTH_CHECK_FILE);
			zip.putNextEntry(entry);

			try {
				HealthCheck chk = new HealthCheck() {

					@Override
					protected void stderr(String str) {
						try {
							zip.write(String.format("error: %s%n", str).getBytes());
						} catch (IOException e) {
							// IOException cannot pass through the overridden callbacks, so it is
							// wrapped in an Error. The outer catch of Throwable logs it, so a
							// failed health check never aborts the download.
							throw new Error(e);
						}
					}

					@Override
					protected void stdout(String line) {
						try {
							zip.write(String.format("%s%n", line).getBytes());
						} catch (IOException e) {
							throw new Error(e);
						}
					}
				};
				int rc = chk.run();
				if (logger.isDebugEnabled()) {
					logger.debug("healthcheck rc = " + rc);
				}
				// A nonzero return code only logs a warning. The partial output stays in the zip.
				if (rc != 0) {
					logger.warn("Health check returned, rc = " + rc);
				}
			} finally {
				try {
					// The entry is always closed, even if the check fails, so that later entries
					// can still be written. A failure to close is ignored.
					zip.closeEntry();
				} catch (IOException e) {
					/* ignore */
				}
			}
		} catch (Throwable t) {
			logger.error("Unexpected exception from healthcheck", t);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogDownloadProvider [");
		builder.append("alive_=");
		builder.append(alive_);
		builder.append(", serviceId_=");
		builder.append(serviceId_);
		builder.append("]");
		return builder.toString();
	}
	
	
	 public void init()
	 {
		 // Sets the sensor log cut-off to the current time, so the first download skips logs
		 // stamped before this point.
		 SensorLogDownloadProperties.updateTimestamp();
	 }
	 
	 public void purgeOldTrackerFiles (ArrayList<File> tracker, ArrayList<String> sensors)
	 {
		 //Remove duplicate entries
		 sensors = new ArrayList<>(new LinkedHashSet<>(sensors));
		 tracker = new ArrayList<>(new LinkedHashSet<>(tracker));

		 //Sort tracker by discovery date first 
		 Collections.sort(tracker, new Comparator<File>() {
		        @Override
		        public int compare(File file1, File file2) 
		        {
		        	long number1 = extractNumber(file1.getName());
		        	long number2 = extractNumber(file2.getName());
		        	if (number1 > number2)
		        	{
		        		return 1;
		        	}
		        	else if (number1 == number2)
		        	{
		        		return 0;
		        	}
		        	return -1;
		        }
		        
		        private long extractNumber (String name)
		        {
		        	long numberFile = 0L;
		        	try
		        	{
		        		final int start = name.indexOf('_') + 1;
		        		final int end = name.lastIndexOf('.');

		        		final String number = name.substring(start, end);
		        		numberFile = Long.parseLong(number);
		        	}
		        	catch (Exception e)
		        	{
		        		numberFile = 0L;
		        	}
		        		
		        	return numberFile;
		        }
	       });
		 
		 //Sort sensors by date discovered
		 Collections.sort(sensors, String.CASE_INSENSITIVE_ORDER);
		 
		 //Keep tracker files that still have a matching sensor log; the rest are deleted
		 for (int sensorIndex = 0; sensorIndex < sensors.size(); sensorIndex++)
		 {
			 for (int trackerIndex = 0; trackerIndex < tracker.size(); trackerIndex++)
			 {
				 if (sensors.get(sensorIndex).equalsIgnoreCase(tracker.get(trackerIndex).getName().substring(8, 24)))
				 {
					 tracker.remove(trackerIndex);
					 break;
				 }
				 
				 // Long.parseLong throws on a non-numeric sensor or tracker stamp, and that
				 // exception is not caught here.
				 if (Long.parseLong(sensors.get(sensorIndex)) < Long.parseLong(tracker.get(trackerIndex).getName().substring(8, 24)))
				 {
					 break;
				 }
			 }
			 
		 }	 
		 	
		 for (File file:tracker)
		 {
			 file.delete();
		 }
	 }
	 
	 
	/**
	 * Helper function to convert to long 
	 * 
	 * @param Discovery time as a string
	 * @return Discovery time as a long
	 */	 
	private long discoveryDateToLong(String dateString)
	{
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// the stamp's first 14 characters: the seconds field would take the digits after them too
			Date date   = df.parse(dateString.substring(0, 14));
			return date.getTime();
			
		} catch (ParseException e) {
			logger.error("Unable to convert time: " + dateString, e);
		}
		return 0;
	}
	
	/**
	 * Helper function to convert to long
	 * 
	 * @param heap dump timestamp as a string
	 * @return timestamp as a long
	 */	 
	private long coreDateToLong(String dateString)
	{
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss");
		try {
			Date date   = df.parse(dateString);
			return date.getTime();
		} catch (ParseException e) {
			logger.error("Unable to convert time: " + dateString, e);
		}
		return 0;
	}

}
