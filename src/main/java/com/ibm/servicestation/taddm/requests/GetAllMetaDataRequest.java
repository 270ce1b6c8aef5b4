package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.topology.meta.ObjectClass;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Request to get all the meta data from TADDM.
 * @see CMDBApi#getAllMetaData()
 */
public class GetAllMetaDataRequest extends CollationRequest {
	
	/*============================================================================================*/
	/* Fields */
	/*============================================================================================*/
	
	private static final String COPYRIGHT = "IBM Confidential\nService Station Version 1 Release 1\n(C) Copyright IBM Corp. 2011";  //$NON-NLS-1$
	private static Log logger = Log.getLog(GetAllMetaDataRequest.class);
	
	private ObjectClass[] classes;
	
	/*============================================================================================*/
	/* Constructors */
	/*============================================================================================*/
	
	/**
	 * Create a new request for the specified connection.
	 * @param connection the connection to use
	 */
	public GetAllMetaDataRequest(TaddmConnection connection) {
		super(connection);
	}
	
	/*============================================================================================*/
	/* Methods */
	/*============================================================================================*/
	
	/* (non-Javadoc)
	 * @see com.ibm.servicestation.request.AbstractRequest#doRun(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();
		
		// Cached until the next prepare(), which clears it to null.
		classes = api.getAllMetaData();
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns all of the classes.
	 * @return the classes
	 */
	public ObjectClass[] getClasses(){
		return classes;
	}
	
	/**
	 * Returns the unique classes of all base classes.
	 * @return the base classes
	 */
	public String[] getBaseClasses(){
		// The set removes duplicates, for example three classes sharing one base class give a
		// single name. The result order is not defined.
		Set<String> base = new HashSet<String>();
		// Before a successful run this returns an empty array, not null.
		if(classes != null){
			for(ObjectClass clazz: classes){
				// A class whose metadata lookup throws is skipped, and the rest are still
				// collected.
				try {
					if(clazz.hasBaseClass()){
						base.add(clazz.getBaseClass());
					} else {
						base.add(clazz.getName());
					}
				} catch(Exception e){
					// Ignored
				}
			}
		}
		return base.toArray(new String[base.size()]);
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.request.AbstractRequest#prepare()
	 */
	@Override
	protected void prepare() {
		classes = null;
	}
	
}
