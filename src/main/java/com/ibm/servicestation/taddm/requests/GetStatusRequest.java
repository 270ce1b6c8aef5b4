/*
 * Builds a combined health report for a TADDM server. doRun collects one Status per check into a
 * MultiStatus: optionally the local control components, then the CMDB database name, the server
 * version and the discovery state read over REST. Each check sits in its own try block, so a
 * failing check adds an ERROR entry and the later checks still run. The MultiStatus takes the
 * worst severity of its children.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.utils.ControlStatus;
import com.ibm.servicestation.utils.I18nUtils;

import java.lang.invoke.MethodHandles;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public class GetStatusRequest extends CollationRequest {

	private static Log logger = Log.getLog(MethodHandles.lookup()
			.lookupClass());

	private boolean embedded_;
	
	/**
	 * Maps a component state to a severity: started is OK, starting is INFO, failed is ERROR, and
	 * anything else, null included, is WARNING.
	 */
	private static IStatus componentStatus(String componentName, String status){
		int severity = IStatus.WARNING;
		if("started".equals(status)){
			severity = IStatus.OK;
		}else if ("starting".equals(status)){
			severity = IStatus.INFO;
		}else if ("failed".equals(status)){
			severity = IStatus.ERROR;
		}
		return new Status(severity, "com.ibm.servicestation.taddm", componentName + ": " + status);
	}
	
	private static IStatus connectStatus(int severity, String message, Throwable t){
	    String reason = null;
		// Only ApiException messages are parsed; the regex keeps the text after a CTJ code token,
		// so "Login: CTJ1 bad password" gives the reason "bad password". Other throwables give no
		// reason.
		if(t != null && t instanceof ApiException){
			Pattern p = Pattern.compile("(.*):\\s+(CTJ\\w*)\\s+(.*)");
	        Matcher m = p.matcher(t.getMessage());
	        if (m.matches()){
	        	reason = m.group(3);
	        }
		}
		// The message becomes a label key, then "||", then the reason, or a single space when no
		// reason was found.
		message = "labelStatuNotConnectDiscoveryManager||";
		if (reason != null)
			message += reason;
		else
			message += " ";
		return new Status(severity, "com.ibm.servicestation.taddm", message, t);
	}
	
	/**
	 * A null reason becomes "unavailable", and the reason passes through I18nUtils before it is
	 * appended after the label key.
	 */
	private static IStatus discoveryStatus(int severity, String reason, Throwable t){
		String message = "labelStatusDiscoveryStatus" + "||";
		if(reason == null) {
			reason = "unavailable";
		}
		message += I18nUtils.resolveI18nLabelByMessage(reason);
		return new Status(severity, "com.ibm.servicestation.taddm", message, t);
	}
	
	private static IStatus versionStatus(int severity, String reason, Throwable t){
		if (reason == null) reason = "unavailable";
		return new Status(severity, "com.ibm.servicestation.taddm", "TADDM version: " + reason, t);
	}
	
	public GetStatusRequest(TaddmConnection connection) {
		super(connection);
	}

	private static long lastCall = 0;
	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		MultiStatus result = new MultiStatus("com.ibm.servicestation.taddm", IStatus.OK, "OK", null);
		// Component checks run only after setEmbedded(true).
		if(embedded_){
			try{
				MultiStatus status = new MultiStatus("com.ibm.servicestation.taddm", IStatus.OK, "OK", null);
				ControlStatus cs = ControlStatus.create();
				for(String name : cs.getComponentNames()){
					status.add(componentStatus(name, cs.getStatus(name)));
				}
				// isOK is false as soon as one component is not started, even one still starting
				// at INFO. Then the component entries and a WARNING discovery entry are returned
				// at once, and the CMDB and REST checks are skipped.
				if(!status.isOK()){
					result.addAll(status);
					result.add(discoveryStatus(IStatus.WARNING, null, null));
					return result;
				}
			}catch(Throwable t){
				result.add(new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", "Control status error", t));
			}
		}
		try{
			CMDBApi api = c.getCmdbApi();
			String dbn = api.getDbName();
			// A null database name counts as an error even though the call itself succeeded.
			if(dbn == null){
				result.add(new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", "TADDM DB: Unknown"));
			}
		}catch(Throwable t){
			result.add(connectStatus(IStatus.ERROR, t.getMessage(), t));
		}
		try{
			String version = getVersion(c.getRestApi());
			// No version text gives a WARNING and an exception gives an ERROR; both report the
			// version as unavailable.
			if(version != null){
				result.add(versionStatus(IStatus.OK, version, null));
			} else {
				result.add(versionStatus(IStatus.WARNING, null, null));
			}
		}catch(Throwable t){
			result.add(versionStatus(IStatus.ERROR, null, t));
		}
		try{
			String status = getDiscoveryStatus(c.getRestApi());
			if(status != null){
				result.add(discoveryStatus(IStatus.OK, status, null));
			} else {
				result.add(discoveryStatus(IStatus.WARNING, null, null));
			}
		}catch(Throwable t){
			result.add(discoveryStatus(IStatus.ERROR, null, t));
		}
		return result;
	}

	private String getDiscoveryStatus(TaddmRestConnection rc) throws Exception{
		// The tags are removed by plain string replacement, not XML parsing, so "<status> Idle
		// </status>" yields "Idle".
		String s = rc.get("/rest/discovery/status",  null);
		if(s != null){
			s = s.replace("<status>", "");
			s = s.replace("</status>", "");
			s = s.trim();
		}
		return s;
	}
	
	private String getVersion(TaddmRestConnection rc) throws Exception{
		// The version text comes wrapped in an HTML body; exactly these uppercase tags are removed
		// before trimming.
		String s = rc.get("/GetTaddmVersion/getVersion/taddmversion",  null);
		if(s != null){
			s = s.replace("<HTML><BODY>", "");
			s = s.replace("</BODY></HTML>", "");
			s = s.trim();
		}
		return s;
	}
	
	public void setEmbedded(boolean embedded){
		embedded_ = embedded;
	}
	
}
