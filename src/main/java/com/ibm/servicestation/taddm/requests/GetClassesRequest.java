package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Retrieves the classes that are supported by a TADDM server.
 */
public class GetClassesRequest extends CollationRequest {
	
	/*============================================================================================*/
	/* Fields */
	/*============================================================================================*/
	
	private static final String COPYRIGHT = "IBM Confidential\nService Station Version 1 Release 1\n(C) Copyright IBM Corp. 2011";  //$NON-NLS-1$
	private static Log logger = Log.getLog(GetClassesRequest.class);
	
	private String[] classNames;
	private List<Class> baseClasses;
	
	/*============================================================================================*/
	/* Constructors */
	/*============================================================================================*/
	
	/**
	 * Create a new request for the specified connection.
	 * @param connection the connection to use
	 */
	public GetClassesRequest(TaddmConnection connection) {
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
		
		// The array may be null, in which case baseClasses also stays null.
		classNames = api.getClassNames();
		if(classNames != null){
			// The array is sorted in place, so getClasses() returns names in natural String order.
			Arrays.sort(classNames);
			
			List<Class> classes = new ArrayList<Class>();
			Bundle b = Activator.getContext().getBundle();
			for(String name: classNames){
				// Names this bundle cannot load are dropped from baseClasses but stay in
				// classNames.
				try {
					classes.add(b.loadClass(name));
				} catch(Throwable t){
					// Ignored
				}
			}
			
			baseClasses = eliminateChildren(classes);
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns the list of base classes, i.e. the loaded classes that have no super class among
	 * the other loaded classes.
	 * @return the base classes
	 */
	public List<Class> getBaseClasses(){
		return baseClasses;
	}
	
	/**
	 * O(n²): keeps each class that is not assignable to any other class in the list. For example,
	 * given A and B extends A, only A is kept. If the list holds two equal Class objects, each is
	 * assignable to the other, so both are removed.
	 */
	private List<Class> eliminateChildren(List<Class> classes){
		ArrayList<Class> list = new ArrayList<Class>();
		for(int i = 0; i < classes.size(); i++){
			Class x = classes.get(i);
			boolean keep = true;
			for(int j = 0; j < classes.size(); j++){
				if(j != i){
					Class y = classes.get(j);
					if(y.isAssignableFrom(x)){
						keep = false;
						break;
					}
				}
			}
			if(keep){
				list.add(x);
			}
		}
		return list;
	}
	
	/**
	 * Returns the sorted class names.
	 * @return the list of class names
	 */
	public String[] getClasses(){
		return classNames;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.request.AbstractRequest#prepare()
	 */
	@Override
	protected void prepare() {
		classNames = null;
		baseClasses = null;
	}
}
