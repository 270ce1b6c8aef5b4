/*
 * Holds the localized text for this package's log and status messages as public static String
 * fields, which the Eclipse NLS class fills from a properties bundle when the class is first
 * loaded. Each field gets the value of the bundle key with the same name, so a field and its key
 * must be renamed together. Callers read the fields directly and can call reloadMessages to load
 * them again.
 */
package com.ibm.servicestation.taddm;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what lets NLS.initializeMessages find and assign the public static fields
 * declared below.
 */
public class Messages extends NLS
{
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$
    
    /**
     * Base name of the bundle; NLS resolves it through the class loader to messages.properties in
     * this package, together with any locale-specific variants, so changing it means moving the
     * properties files too.
     */
    private static final String BUNDLE_NAME = "com.ibm.servicestation.taddm.messages"; //$NON-NLS-1$

    /**
     * Runs once when the class is loaded, so every message field is already filled before any code
     * reads one.
     */
    static 
    {   
        // initialize resource bundles
        reloadMessages();
    }
    
    /**
     * Each call re-reads the bundle and assigns every matching field again, overwriting the values
     * set by the static initializer or by an earlier call.
     */
    public static void reloadMessages()
    {
        // initialize the message catalog
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    //--------------------------------------------------------------------------
    // OSGi service messages:
    public static String plugin_starting;
    /**
     * Fields are grouped by the feature that uses them, but the group comments are only for
     * readers: NLS matches fields to keys by name alone, so any field added to a group needs its
     * own key in the bundle.
     */
    public static String plugin_started;
    public static String plugin_stopping;
    public static String plugin_stopped;
    public static String plugin_stop_error;
    //--------------------------------------------------------------------------
    // Generic:
    public static String IBM;
    public static String no_service;
    public static String unsupported_operation;
    public static String restart_in_progress;
    public static String not_embedded;
    public static String xml_preamble;
    public static String null_or_empty_reason;
    public static String null_reason;
    public static String service_updated;
    public static String service_activate;
    public static String service_deactivate;
    //--------------------------------------------------------------------------
    // Type info task:
    public static String tips_polled;
    public static String tips_no_files_to_send;
    public static String tips_files_to_send;
    //--------------------------------------------------------------------------
    // Generic job/task progress messages: 
    public static String collection_error;
    //--------------------------------------------------------------------------
    // Indexing job:
    // Progress messages:
    public static String index_class;
    public static String index_performance;
    public static String index_space;
    public static String index_totals;
    //--------------------------------------------------------------------------
    // Collection request job:
    // Progress messages:
    public static String colreq_profile;
    //--------------------------------------------------------------------------
    // Discovery task:
    public static String disco_no_scopes_specified;
    public static String access_entry_duplicate;
    public static String scope_set_duplicate;
    public static String scope_set_unknown;
    public static String scope_duplicate;
    //--------------------------------------------------------------------------
    // Console service:
    public static String console_service_desc;
    public static String console_no_link;
    //--------------------------------------------------------------------------
    // Log file download task:
    public static String log_download_begin;
    public static String log_download_end;
    //--------------------------------------------------------------------------
    // Restore task:
    public static String restore_prepare_begin;
    /**
     * The restore messages come in begin, error and end triples for each of the prepare, commit
     * and rollback phases, mirroring the record triple in the backup group below.
     */
    public static String restore_prepare_error;
    public static String restore_prepare_end;
    public static String restore_commit_begin;
    public static String restore_commit_error;
    public static String restore_commit_end;
    public static String restore_rollback_begin;
    public static String restore_rollback_error;
    public static String restore_rollback_end;
    public static String restore_not_needed;
    public static String restore_commands_no_support;
    public static String restore_anchors_file_not_found;
    public static String restore_anchors_line;
    //--------------------------------------------------------------------------
    // Backup tasks:
    public static String backup_record_begin;
    public static String backup_record_error;
    public static String backup_record_end;
    public static String backup_anchors_comment;
    //--------------------------------------------------------------------------
    // Script utility:
    // Script execution:
    public static String script_exec_begin;
    /**
     * Script utility messages follow the same begin, error and end pattern for execution,
     * deletion, zip copy and local copy.
     */
    public static String script_exec_error;
    public static String script_exec_end;
    // Deletion:
    public static String script_file_exists;
    public static String script_delete_begin;
    public static String script_delete_error;
    public static String script_delete_end;
    // Zip copy operation:
    public static String script_copy_zip_begin;
    public static String script_copy_zip_error;
    public static String script_copy_zip_end;
    // Local copy operation:
    public static String script_copy_local_begin;
    public static String script_copy_local_error;
    public static String script_copy_local_end;
    //--------------------------------------------------------------------------
    // Collection properties:
    public static String coll_props_read_error;
    public static String coll_props_def_write_error;
    public static String coll_props_loading;
    public static String coll_props_loaded;
    public static String coll_props_def_write;
    //--------------------------------------------------------------------------
    // Database tools:
    public static String dbtools_recreate;
    public static String dbtools_runstats;
    public static String dbtools_reorg;
    //--------------------------------------------------------------------------
    // Model API:
    public static String no_model_api_found;
    //--------------------------------------------------------------------------
    // Anchors:
    public static String anchors_support_not_found;
}
