/*
 * SSH command runner built on JSch. connect checks the stored settings, opens a session and keeps
 * it in client_. runCommand connects if needed, runs one command over an exec channel, collects
 * its output into commandOutput_ and turns failures into numeric return codes instead of throwing.
 * copyFileToLocal and copyFileToRemote use the scp protocol over exec channels on the same session
 * and do not connect on their own, so connect or runCommand must come first. Timeouts rely on a
 * daemon Timer that interrupts the calling thread through InterruptTimerTask; the interrupt flag
 * is cleared in finally.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;
import java.util.Timer;

public class JschCommandRunner extends CommandRunnerBase {
	static final String COPYRIGHT = "Acme Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Acme Inc. 2011, 2022";

	private static final Class<?> MYCLASS               = MethodHandles.lookup().lookupClass();
    private static final String   MYCLASS_NAME          = MYCLASS.getSimpleName();

    private static Logger LOG = LogFactory.getLogger(MYCLASS);      

	/**
	 * Null means not connected: connect sets it, while close and a failed connect reset it.
	 */
	protected Session client_;
	/**
	 * When set, it is passed as PreferredAuthentications on the next connect.
	 */
	private String overrideAuthenticationOrder_ = null;
	
	private static final int DEFAULT_PORT = 22;
    /**
     * In seconds.
     */
    protected static final int DEFAULT_COMMAND_TIMEOUT = 120;

    /**
	 * Close client connection
	 */
	@Override
	public void close() {
		
		if (client_ != null) {
			client_.disconnect();
			// Clearing the field lets connect open a new session later; calling close again does
			// nothing.
			client_ = null;
		}
	}

	public void overrideAuthenticationOrder(String order) {
		overrideAuthenticationOrder_ = order;
	}
	
	@Override
	public void connect() throws IOException {
		if (client_ != null) {
            // A second connect without close is refused.
            throw new IOException("Already connected");
		}

        if (addressString_ == null) {
            throw new IOException("Address required");
        }
        if (user_ == null) {
            throw new IOException("User required");
        }
        if (password_ == null && sshKeyFile_ == null) {
            throw new IOException("SSH key and/or password required.");
        }		

        // -1 marks "no port given" and becomes 22 below. "abc" fails parsing and gives "Invalid
        // port specified: abc". "0" parses but is rejected with its own IOException, which the
        // NumberFormatException catch does not intercept.
        int port = -1;
        if (portString_ != null) {
            try {
                port = Integer.parseInt(portString_);
                if (port <= 0) {
                    throw new IOException("Invalid port specified: " + port);
                }
            } catch (NumberFormatException e) {
                throw new IOException("Invalid port specified: " + portString_);
            }
        }

        if (port < 0) {
            port = DEFAULT_PORT;
        }

		JSch jsch=new JSch();
        JSchException ex = null;
        boolean connected = false;
        JschLogger jschLogger = new JschLogger();
        // setLogger is static, so it sets the logger for every JSch instance in the JVM.
        JSch.setLogger(jschLogger);
        
        try {
        	if (sshKeyFile_ != null) {
        		// With no passphrase set, an empty one is passed.
        		jsch.addIdentity(sshKeyFile_, (sshKeyPassphrase_ != null ? sshKeyPassphrase_ : ""));
        	}
            client_ = jsch.getSession(user_, addressString_, port);
        	if (password_ != null) {
        		// Both a key and a password may be set; JSch then tries the methods in its
        		// authentication order.
        		client_.setPassword(password_.getBytes());
        	}
        	setClientProperties();
            client_.connect();
			connected = true;
        } catch (JSchException e) {
        	ex = e;
        }
        // On failure, client_ is reset so a later call can retry. The JSch exception is only
        // logged, not chained into the IOException.
        if (!connected) {
        	LOG.error(MYCLASS_NAME+".connect() - connection failed : " + ex);
        	client_ = null;
            throw new IOException("Connection failed");
        }
        
        LOG.debug(MYCLASS_NAME+".connect() - connection success");
	}

	private void setClientProperties() throws JSchException {
		Properties config = new Properties();
		// Host keys are not checked against a known-hosts list. zlib compression is offered in
		// both directions, with no compression as a fallback.
		config.put("StrictHostKeyChecking", "no");
		config.put("compression.s2c", "zlib,none");
		config.put("compression.c2s", "zlib,none");
		if (overrideAuthenticationOrder_ != null) {
			config.put("PreferredAuthentications", overrideAuthenticationOrder_);
		}
		client_.setConfig(config);
	}

	@Override
	public int runCommand(String command) throws IOException {
		// Uses the 120-second default.
		return runCommand(command, DEFAULT_COMMAND_TIMEOUT);
	}

	@Override
	public int runCommand(String command, int commandTimeoutSecs) throws IOException {

		LOG.debug(MYCLASS_NAME+".runCommand() - command: " + command);

		if(client_ == null) {
			// A connect failure here propagates as an IOException, unlike later failures, which
			// become return codes.
			connect();
		}

		if (command == null) {
			throw new NullPointerException();
		}
		
		int rc = 0;
		// A new buffer for each command; the IOException and JSchException paths set it to null,
		// so getCommandOutput then returns null.
		commandOutput_ = new StringBuilder();
	    
	    // A daemon timer, so a pending task does not keep the JVM alive.
	    Timer timer=new Timer(true);
	    Channel channel=null;
        try {
        	// 0 means the 120-second default. The same value sets the session socket timeout in
        	// milliseconds and the interrupt delay, e.g. 30 gives 30000 ms for both.
        	if (commandTimeoutSecs == 0) {
        		commandTimeoutSecs = DEFAULT_COMMAND_TIMEOUT;
        	}
        	client_.setTimeout(commandTimeoutSecs*1000);
            channel=client_.openChannel("exec");
            
            ((ChannelExec)channel).setCommand(command);
            InputStream in=channel.getInputStream();
            channel.connect(0);

            // When the timer fires, it interrupts this thread. If that lands in Thread.sleep the
            // result is 8; if it lands in blocking I/O the result is 9.
            InterruptTimerTask interrupter = new InterruptTimerTask(Thread.currentThread());
            timer.schedule(interrupter, commandTimeoutSecs*1000);
            channel.run();
            byte[] b = new byte[1024];
            // Poll the output until the channel closes; the timer interrupts this thread on timeout.
            while (true) {
                // available avoids a blocking read, so the loop can notice the channel closing.
                // Each chunk of up to 1024 bytes is decoded with the platform default charset.
                while (in.available() > 0) {
                	int i = in.read(b, 0, 1024);
                    if (i < 0) break;
                    String content = new String(b,0,i);
                    commandOutput_.append(content);
                }
                if (channel.isClosed()) {
                    break;
                }
                Thread.sleep(1);
            }
        } catch (InterruptedIOException e) {
	    	// This catch comes before the IOException catch because InterruptedIOException is a
	    	// subclass of IOException. Here the partial output is kept.
	    	LOG.debug(MYCLASS_NAME+".runCommand() - command timeout occurred during I/O");
	    	rc = 9;
	    } catch (IOException e) {
	    	// The return codes are 0 on success, 5 for I/O error, 6 for session down, 7 for other
	    	// JSch errors, 8 and 9 for timeout, and 10 for anything else. 0 is not the remote
	    	// command's exit status.
	    	LOG.debug(MYCLASS_NAME+".runCommand() - error occurred:  " + e.getMessage(), e);
			commandOutput_ = null;
			rc = 5;
	    } catch (JSchException e) {
	    	commandOutput_ = null;
	    	// Only the exact message "session is down" maps to 6.
	    	if(e.getMessage().equals("session is down")) {
		    	LOG.debug(MYCLASS_NAME+".runCommand() - session terminated by remote device");
	    		rc = 6;
	    	} else {
		    	LOG.debug(MYCLASS_NAME+".runCommand() - error occurred:  " + e.getMessage(), e);
	    		rc = 7;
	    	}
	    } catch (InterruptedException e) {
	    	LOG.debug(MYCLASS_NAME+".runCommand() - command timeout occurred");
	    	rc = 8;
	    } catch (Throwable t) {
	    	LOG.error(MYCLASS_NAME+".runCommand() - unexpected error", t);
	    	rc = 10;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			timer.cancel();
			// Clears any interrupt the timer set after the loop ended, so it does not hit the
			// caller's next blocking call.
			Thread.interrupted();
		}
	    return rc;

	}
	
	@Override
	public int runCommand(String[] commandArray) throws IOException {
		// The array form always fails for this runner.
		throw new IOException("SSHv2 command runner does not support command array");
	}


	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath) throws Exception {
		copyFileToLocal(destinationFilePath, remoteFilePath, DEFAULT_COMMAND_TIMEOUT);
	}
	
	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath, int commandTimeout) throws Exception {

		Timer timer=new Timer(true);
	    Channel channel=null;
        try {
            InterruptTimerTask interrupter = new InterruptTimerTask(Thread.currentThread());
            // The timer runs across the whole transfer, so a slow copy ends in
            // InterruptedException or InterruptedIOException, both of which are rethrown to the
            // caller.
            timer.schedule(interrupter, commandTimeout*1000);
            String command="scp -f " + remoteFilePath;
            
            channel=client_.openChannel("exec");
            ((ChannelExec)channel).setCommand(command);
            
            // get I/O streams for remote scp
            OutputStream outScpStream=channel.getOutputStream();
            InputStream inScpStream=channel.getInputStream();
          
            channel.connect();
           
            
            byte[] buffer=new byte[4096];
        	// A single zero byte tells the scp source it may send; the same byte is used as an
        	// acknowledgment later.
        	buffer[0]=0;
            outScpStream.write(buffer,0,1);
            outScpStream.flush();          
            
            while(true){
              // 1 or 2 is a reported error. Any other value that is not 'C', including 0 and -1,
              // ends the loop normally.
              int c = checkAck(inScpStream);
              if(c==1 || c==2){
                throw new IOException("File transfer failed.");
              }
              if(c!='C'){
                break;
              }
          
              // read '0644 '
              inScpStream.read(buffer, 0, 5); 
          
              long fileSize=0L;
              while(true){
                if(inScpStream.read(buffer, 0, 1) < 0){
                  // error
                  break; 
                }
                if(buffer[0]==' ')break;
                // The size is parsed one decimal digit at a time until a space; "1234 " builds 1,
                // 12, 123, 1234.
                fileSize=fileSize*10L+(buffer[0]-'0');
              }
          
              String fileName=null;
              // The name is read byte by byte up to LF, but it is only logged. Every file received
              // is written to destinationFilePath, so a later file replaces an earlier one.
              for(int i=0;;i++){
                inScpStream.read(buffer, i, 1);
                if( buffer[i] == (byte)0x0a ){
                  fileName=new String(buffer, 0, i);
                  break;
                }
              }
		    	
		    	LOG.debug(MYCLASS_NAME+".copyFileToLocal() - file: " + fileName +  "    file size: " + fileSize);
		    	
		    	buffer[0]=0; 
                outScpStream.write(buffer,0,1);
                outScpStream.flush();
                
                // read the file content
        		FileOutputStream destinationFileOutputStream = null;
                int readSize ;
        		destinationFileOutputStream = new FileOutputStream(destinationFilePath);
                while(true){
                  // Each read asks for at most min(4096, remaining bytes). A 10000-byte file is
                  // read as 4096, 4096 and 1808 bytes when every read is full.
                  if( buffer.length < fileSize ) {
                	  readSize = buffer.length;
                  } else {
                	  readSize = (int)fileSize;
                  }
                  readSize = inScpStream.read(buffer, 0, readSize);
                  if(readSize < 0){
                    // error
                    break;
                  }
                 	destinationFileOutputStream.write(buffer, 0, readSize);
                  fileSize-=readSize;
                  // The loop stops after exactly fileSize bytes; the status byte that follows is
                  // read by checkAck.
                  if(fileSize==0L) break;
                  Thread.sleep(1);
                }
                destinationFileOutputStream.close();
        		destinationFileOutputStream = null;
                
                if(checkAck(inScpStream)!=0){
                	LOG.error(MYCLASS_NAME+".copyFileToLocal() - unexpected final ACK");
                	// No acknowledgment is sent in this case; the loop goes back to read the next
                	// status byte.
                	continue;
                }
          
                buffer[0]=0;
                outScpStream.write(buffer,0,1);
                outScpStream.flush();
            }
	    } catch (InterruptedException e) {
	    	// Unlike runCommand, this method throws on failure instead of returning a code.
	    	LOG.warning(MYCLASS_NAME+".copyFileToLocal() - copy file timeout occurred");
	    	throw e;
	    } catch (InterruptedIOException e) {
	    	LOG.warning(MYCLASS_NAME+".copyFileToLocal() - copy file timeout occurred during I/O");
	    	throw e;
	    } catch (Throwable t) {
	    	LOG.error(MYCLASS_NAME+".copyFileToLocal() - unexpected error", t);
	    	throw t;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			timer.cancel();
			Thread.interrupted();
		}
	}
	
    @Override
    public void copyFileToRemote(String localFilePath, String destinationRemoteFilePath) throws Exception{		
    	FileInputStream fis= null;
		
    	// "-t" runs the remote scp in sink mode. No timer guards this transfer.
    	String command="scp  -t "+destinationRemoteFilePath;					
		Channel channel=client_.openChannel("exec");
		((ChannelExec)channel).setCommand(command);
	
    	OutputStream outScpStream=channel.getOutputStream();
    	InputStream inScpStream=channel.getInputStream();
			
		channel.connect();	
		
		// The sink must send a zero byte before the header is written.
		if(checkAck(inScpStream)!=0){
			LOG.debug(MYCLASS_NAME+".copyFileToRemote() - File transfer validation failed.");
			throw new Exception("File transfer validation failed.");
		}
	
		File localFile = new File(localFilePath);
		long fileSize = localFile.length();
		
		// The header is the fixed mode 0644, the size and the text after the last '/'. For
		// example, "/tmp/a/report.txt" of 2048 bytes gives "C0644 2048 report.txt\n".
		command="C0644 "+fileSize+" "+localFilePath.substring(localFilePath.lastIndexOf('/')+1)+"\n";
		outScpStream.write(command.getBytes()); 
		outScpStream.flush();
			
		if(checkAck(inScpStream)!=0){
			LOG.debug(MYCLASS_NAME+".copyFileToRemote() - File transfer validation failed.");
			throw new Exception("File transfer validation failed.");
		}
		
		fis = new FileInputStream(localFilePath);
		byte[] buffer=new byte[4096];
		while(true){
			int len=fis.read(buffer, 0, buffer.length);
			if(len <= 0) break;
			outScpStream.write(buffer, 0, len);
		}
		fis.close();
		fis=null;
		
		// send '\0'
		buffer[0]=0; 
		// After the file data, one zero byte marks the end of the transfer; the final checkAck
		// then waits for the sink to accept it.
		outScpStream.write(buffer, 0, 1); 
		outScpStream.flush();
			
		if(checkAck(inScpStream)!=0){
			LOG.debug(MYCLASS_NAME+".copyFileToRemote() - File transfer validation failed.");
			throw new Exception("File transfer validation failed.");
		}
		
		outScpStream.close();
		channel.disconnect();			
		return;					
	}
 	
	/**
	 * Finalize the object (call close() on unclean exit).
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		// Disconnects a session still open when the object is collected.
		close();
	}
	
	/**
	 * Returns the first status byte. For 1 or 2 it also reads the message up to a newline or end
	 * of stream and logs it. Any other value, such as 'C', is returned unchanged for the caller to
	 * interpret.
	 */
	private int checkAck(InputStream inScpStream) throws IOException {
		int b=inScpStream.read();
		// b may be 0 for success,
		//          1 for error,
		//          2 for fatal error,
		//          -1
        if(b==0) return b;
        if(b==-1) return b;
	
		if(b==1 || b==2){
			StringBuffer sb=new StringBuffer();
			int c;
			do {
				c=inScpStream.read();
				sb.append((char)c);
			} while(c!='\n' && c!=-1);
			if(b==1){ // error
				LOG.error(MYCLASS_NAME+".checkAck() - File transfer error: " + sb.toString());
			}
			if(b==2){ // fatal error
				LOG.error(MYCLASS_NAME+".checkAck() - File transfer fatal error: " + sb.toString());
			}
		}
		return b;
	}
}
