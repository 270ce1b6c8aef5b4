package com.ibm.servicestation.taddm;

import com.collation.proxy.api.client.ApiConnection;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.ApiSession;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.cdb.api.ApiFactory;
import com.ibm.servicestation.taddm.properties.CollectionProperties;

/**
 * Holds model API settings and opens the session lazily. The open_ flag guards open and close, and
 * both are synchronized on this instance.
 */
public class TaddmConnection implements ITaddmConstants
{
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$
        
    private CMDBApi api_;
    private int apiPort_ = -1;
    private String host_;
    private boolean open_;
    private String password_;
    private boolean pooled_;
    private ApiSession apiSession_;
    private String username_;
    private boolean useSSL_ = false;
    private int webPort_;
    private int sessionTmo_;
    
    /**
     * Constructor defining a REST/Model API connection using a non SSL communication.
     * The session timeout is taken from the collection properties.
     * Use the setter functions to modify it.
     * 
     * @param host TADDM host.
     * @param webPort REST HTTP port.
     * @param username TADDM user.
     * @param password TADDM password.
     */
    public TaddmConnection (String host, int webPort, String username, String password)
    {
        host_ = host;
        webPort_ = webPort;
        username_ = username;
        password_ = password;
        
        CollectionProperties props = CollectionProperties.getInstance();
        // The timeout is read once here. Later property changes do not affect this instance; use
        // setSessionTimeout before open.
        sessionTmo_ = props.getSessionTimeout();
    }
    
    /**
     * Copy constructor.
     * 
     * @param conn TADDM connection.
     */
    public TaddmConnection (TaddmConnection conn) { this(
                                                            conn.host_,
                                                            conn.webPort_,
                                                            conn.username_,
                                                            conn.password_);
                                                            // Set after delegating because the four-argument
                                                            // constructor takes the timeout from properties. The
                                                            // pooled flag and any open session are not copied,
                                                            // so the copy starts closed and opens its own
                                                            // session.
                                                            useSSL_ = conn.useSSL_;
                                                            sessionTmo_ = conn.sessionTmo_;}
    
    /**
     * Closes the connection. If the connection was previously closed then
     * the close() method has no effect.
     * Exceptions are suppressed.
     */
    public synchronized void close()
    {
        // A repeated close returns here, so the API and session are closed at most once per open.
        if(!open_) {
            return;
        }
        // Cleared before closing, so the connection counts as closed even if a close below fails.
        // The next getCmdbApi call then reopens.
        open_ = false;
        
        // The API is closed before its session. Each close swallows its own exception so the
        // session close still runs.
        try {
            if(api_ != null) {
                api_.close();
            }
        }
        catch(ApiException e) {}

        try {
            if(apiSession_ != null) {
                apiSession_.close();
            }
        }
        catch(ApiException e) {}    
    }
    
    /**
     * Opens a model API session for the parameters of this {@link TaddmConnection}.
     * 
     * @return Model API session.
     * 
     * @throws ApiException <b>&lt;code&gt;ApiException&lt;/code&gt;</b>
     */
    private ApiSession createSession() throws ApiException
    {
        //----------------------------------------------------------------------
        // Determine the connection to the API
        //----------------------------------------------------------------------
        ApiFactory factory = ApiFactory.getInstance();
        ApiConnection conn = factory.getApiConnection(host_, apiPort_, null, useSSL_);
        ApiSession session = factory.getSession(conn, username_, password_, 0L);
        // The timeout is read when the session is created, so setSessionTimeout takes effect only
        // at the next open.
        session.setSessionTimeout(getSessionTimeout());
        
        return session;
    }
    
    //--------------------------------------------------------------------------
    // Accessors:
    public CMDBApi getCmdbApi() throws ApiException
    {
        // Opens on first use and may throw ApiException from session creation.
        if(!open_) { open(); }
        
        return api_;
    }
    
    public String getHost() { return host_; }
    
    public String getPassword() { return password_; }
    
    /**
     * Get a Rest API connection instance using the settings stored in this {@link TaddmConnection}.
     * 
     * @return {@link TaddmRestConnection}
     */
    public TaddmRestConnection getRestApi()
    {
        // Builds a new REST connection on every call, carrying only the host, web port and
        // credentials.
        return new TaddmRestConnection(host_, webPort_, username_, password_);
    }
    
    private int getSessionTimeout() 
    { 
        return sessionTmo_;
    }
    
    public String getUsername() { return username_; }
    
    public int getWebPort() { return webPort_; }
    
    public boolean isOpen() { return open_; }
    
    public boolean isPooled() { return pooled_; }
    
    public boolean isUseSSL() { return useSSL_; }
    
    //--------------------------------------------------------------------------
    /**
     * Opens a session to the API using the parameters of this {@link TaddmConnection}.
     * 
     * @throws ApiException <b>&lt;code&gt;ApiException&lt;/code&gt;</b>
     */
    public synchronized void open() throws ApiException
    {
        // open_ becomes true only after both the session and the API exist. A failure leaves the
        // connection closed, and the next call tries again.
        if(!open_) {
            apiSession_ = createSession();
            api_ = apiSession_.createCMDBApi();
            open_ = true;
        }
    }
    
    //--------------------------------------------------------------------------
    // Mutators:
    public void setPooled(boolean pooled)
    {
        pooled_ = pooled;
    }
    
    /**
     * Affects only sessions created by a later open; an already open session keeps its timeout.
     */
    public void setSessionTimeout(int tmo) 
    { 
        sessionTmo_ = tmo; 
    }
    
    /**
     * Setup SSL settings on model API. If this setting is disabled,
     * the communication with TADDM server will be performed with no
     * encryption.
     * 
     * @param useSSL flag to enable SSL communication.
     */
    public void setUseSSL(boolean useSSL)
    {
        // Read by createSession, so a change applies at the next open.
        useSSL_ = useSSL;
    }
    
    @Override
    public String toString() 
    {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getSimpleName());
        s.append(" ["); //$NON-NLS-1$
        s.append("hostName="); //$NON-NLS-1$
        s.append(host_);
        s.append(",userName="); //$NON-NLS-1$
        s.append(username_);
        s.append(",password="); //$NON-NLS-1$
        if(password_ != null) {
            // Each character becomes 'x', so only the length shows. For example "secret" prints as
            // "xxxxxx".
            s.append(password_.replaceAll(".", "x"));
        }
        s.append(",isOpen="); //$NON-NLS-1$
        s.append(open_);
        s.append(",isPooled="); //$NON-NLS-1$
        s.append(pooled_);
        
        return s.toString();
    }
}
