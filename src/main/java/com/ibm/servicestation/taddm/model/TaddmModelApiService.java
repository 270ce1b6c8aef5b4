/*
 * Manages one TaddmModelApi instance as an OSGi component. activate() takes a snapshot of the
 * component properties, puts in the password from TaddmCredentialProperties and records the
 * service PID. updated() merges each configuration change into that snapshot, then opens,
 * reconfigures or closes the API according to source.enabled. deactivate() marks the component
 * inactive and closes the API. The alive_ flag gates updated() and checkAlive(), so a call made
 * before activation or after deactivation is ignored or rejected.
 */
package com.ibm.servicestation.taddm.model;

import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.SimpleDictionary;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class TaddmModelApiService implements IManagedService, IModelApiConstants {

   static final String COPYRIGHT =
      "IBM Confidential\n" + //$NON-NLS-1$
      "Technical Support Appliance Version 2 Release 11 Modification 0\n" +  //$NON-NLS-1$
      "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Set by activate() and cleared by deactivate(); updated() returns early while it is false.
    */
   private boolean alive_;
   private String pid_;
   private TaddmModelApi api_;
   /**
    * Snapshot taken at activation. updated() reads it but never writes to it, so each update
    * merges against this base and not against the previous update.
    */
   private SimpleDictionary properties_;

   private static boolean isNullOrEmpty( String s ) {
      return s == null || "".equals( s.trim() ); //$NON-NLS-1$
   }

   /**
    * Masks the password by writing to a new SimpleDictionary built from d, not to d itself. The
    * regex "." matches every character except line terminators, so "abc" becomes "xxx". A null
    * input returns null.
    */
   private static Dictionary< String, Object > makePublic( Dictionary< String, Object > d ) {
      if( d != null ) {
         d = new SimpleDictionary( d );
         String pw = ( String )d.get( "source.password" ); //$NON-NLS-1$
         if( pw != null ) {
            d.put( "source.password", pw.replaceAll( ".", "x" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         }
      }
      return d;
   }

   // The OSGi framework calls activate() to initialize the component instance
   protected void activate( ComponentContext ctx ) {
      alive_ = true;

      /*  INPUT PARAM for ComponentContext ctx : It contains the complete set of properties for the component
       * (depending on your configuration) 
       */
      properties_ = new SimpleDictionary( ctx.getProperties() );
      
      //Set the password using the password retrieved from configuration property
      TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
      // This value replaces any source.password that the component configuration supplied.
      String taddmPasswd = instance.getTADDMPassword();
      //Add the password to the dictionary for updating
      properties_.put("source.password", taddmPasswd); //$NON-NLS-1$

      /* pid_ - the service PID of this component */
      pid_ = ( String )properties_.get( "service.pid" ); //$NON-NLS-1$

      if( logger.isDebugEnabled() ) {
         // Binding this calls toString(), which masks the password before it reaches the log.
         logger.debug( NLS.bind( Messages.service_activate, this ) );
      }
   }

   protected final void checkAlive(){
      if( !alive_ ) {
         throw new IllegalStateException( NLS.bind( Messages.no_service, pid_ ) );
      }
   }

   // The OSGi framework calls deactivate() when the service will no longer be used
   protected void deactivate( ComponentContext ctx ) {
      if( logger.isDebugEnabled() ) {
         logger.debug( NLS.bind( Messages.service_deactivate, this ) );
      }
      // Cleared before the API is closed, so an updated() call that arrives afterwards returns
      // early and does not create a new API.
      alive_ = false;
      if( api_ != null ) {
         api_.close();
         api_ = null;
      }
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append( "TaddmModelApiService [api_=" ); //$NON-NLS-1$
      builder.append( api_ );
      builder.append( ", pid_=" ); //$NON-NLS-1$
      builder.append( pid_ );
      builder.append( ", properties_=" ); //$NON-NLS-1$
      builder.append( makePublic( properties_ ) );
      builder.append( "]" ); //$NON-NLS-1$
      return builder.toString();
   }

   public void updated( Dictionary< String, ? > props ) throws ConfigurationException {
      if( !alive_ ) {
         return;
      }

      if( logger.isDebugEnabled() ) {
         logger.debug( NLS.bind( Messages.service_updated, this, makePublic( props == null ? null : new SimpleDictionary( props ) ) ) );
      }

      // Incoming keys override the snapshot; keys missing from props keep their activation values.
      final SimpleDictionary p = new SimpleDictionary( properties_ );
      if( props != null ) {
         p.putAll( props );
      }
      Boolean enabled = null;
      final Object o = p.get( "source.enabled" ); //$NON-NLS-1$
      // Only a real Boolean counts. A String "true" or a missing key leaves enabled false, so the
      // API stays off.
      if( o instanceof Boolean ) {
         enabled = ( Boolean )o;
      }
      if( enabled == null ) {
         enabled = Boolean.FALSE;
      }
      p.put( "source.enabled", enabled ); //$NON-NLS-1$
      // There are four cases. No API and enabled creates one; no API and disabled does nothing; an
      // existing API that is still enabled gets the merged properties; an existing API that is now
      // disabled is closed and dropped.
      if( api_ == null ) {
         if( enabled ) {
            api_ = new TaddmModelApi( pid_, p );
         }
      } else {
         if( enabled ) {
            api_.setProperties( p );
         } else {
            api_.close();
            api_ = null;
         }
      }

   }

}
