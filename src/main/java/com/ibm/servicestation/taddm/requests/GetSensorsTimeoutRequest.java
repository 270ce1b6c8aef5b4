/*
 * Builds SensorTimeout entries from CollationProperties alone; unlike the other requests it holds
 * no connection and has no doRun.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.taddm.properties.CollationProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class returns List of Sensors.
 *
 *
 */

@SuppressWarnings("nls")
public class GetSensorsTimeoutRequest {

	public GetSensorsTimeoutRequest() {
		super();
	}
	
	/**
	 * Each call builds a fresh list with one entry per name from getSensorNames, in that order.
	 * The name doubles as the display name, and both timeouts become decimal strings, so a current
	 * timeout of 600 is stored as "600".
	 */
	public List<SensorTimeout> getSensors() {
		List<SensorTimeout> sensorsList = new ArrayList<SensorTimeout>();	
		
		ArrayList<String> sensorNameList = CollationProperties.getSensorNames();
		for (Iterator<String> iterator = sensorNameList.iterator(); iterator.hasNext();) {
			String sensorName = iterator.next();
			SensorTimeout sensorTimeout = new SensorTimeout();
			sensorTimeout.setName(sensorName);
			sensorTimeout.setDisplayName(sensorName);
			sensorTimeout.setDefaultTimeout(Integer.toString(CollationProperties.getDefaultSensorTimeout(sensorName)));
			sensorTimeout.setCurrentTimeout(Integer.toString(CollationProperties.getCurrentSensorTimeout(sensorName)));
			sensorsList.add(sensorTimeout);
		}	
		
		return sensorsList;
	}

}
