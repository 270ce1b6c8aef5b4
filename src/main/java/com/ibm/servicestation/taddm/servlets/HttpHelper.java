package com.ibm.servicestation.taddm.servlets;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Some HTTP Helper methods.
 */
final public class HttpHelper {
	
	/*============================================================================================*/
	/* Fields
	/*============================================================================================*/
	
	static final String COPYRIGHT = "IBM Confidential\nService Station Version 1 Release 1\n(C) Copyright IBM Corp. 2011";  //$NON-NLS-1$
	private static Log logger = Log.getLog(HttpHelper.class);
	private static boolean Debug = false;
	static final long serialVersionUID = 10000L;
	
	/*============================================================================================*/
	/* Methods
	/*============================================================================================*/
	
	/**
	 * Creates a new URL from the request and specified path.
	 * @param req the HTTP request
	 * @param path the path
	 * @return the URL object
	 * @throws MalformedURLException if the target URL is invalid
	 */
	public static URL createURL(HttpServletRequest req, String path) throws MalformedURLException {
		// The URL is built from the scheme, host and port only. A relative path therefore resolves
		// from the server root, not from the servlet path.
		URL ctx = new URL(req.getScheme(), req.getServerName(), req.getServerPort(), "/");  //$NON-NLS-1$
		return new URL(ctx, path);
	}
	
	/**
	 * Escapes for an attribute value: tab, LF and CR become numeric references so the whitespace
	 * is not normalized away, and backslash becomes &#92;. A null input gives "".
	 */
	public static String escape(String s){
		if(s == null){
			return ""; //$NON-NLS-1$
		}
		
		StringBuffer sb = new StringBuffer();
		int sz = s.length();
		for(int i = 0; i < sz; i++){
			char ch = s.charAt(i);
			switch(ch){
				case 0x09: sb.append("&#09;"); break; //$NON-NLS-1$
				case 0x0A: sb.append("&#10;"); break; //$NON-NLS-1$
				case 0x0D: sb.append("&#13;"); break; //$NON-NLS-1$
				case '"' : sb.append("&quot;"); break; //$NON-NLS-1$
				case '\\': sb.append("&#92;"); break; //$NON-NLS-1$
				case '&' : sb.append("&amp;"); break; //$NON-NLS-1$
				case '<' : sb.append("&lt;"); break; //$NON-NLS-1$
				case '>' : sb.append("&gt;"); break; //$NON-NLS-1$
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}
    
	/**
	 * Escape the given string so it may be safely shown in an HTML page.
	 * 
	 * @param s the string to be escaped
	 * @return the escaped string
	 */
	public static String escape4Html(String s) {
		if (s == null)
			return ""; //$NON-NLS-1$
		char last = 0;
		int sz = s.length();
		StringBuffer sb = new StringBuffer(sz);
		for (int i = 0; i < sz; i++) {
			char c = s.charAt(i);
			// A run of spaces keeps its first space as a plain space and turns each following
			// space into &nbsp;. For example, "a   b" becomes "a &nbsp;&nbsp;b".
			if (c == ' ') {
				if (last == ' ')
					sb.append("&nbsp;"); //$NON-NLS-1$
				else
					sb.append(' ');
			} else if (c == '\n') {
				// For a CRLF pair the '\r' is appended as is, so only one &#10; is written for the
				// '\n'.
				if (last != '\r')
					sb.append("&#10;"); //$NON-NLS-1$
			} else if (c == '"')
				sb.append("&quot;"); //$NON-NLS-1$
			else if (c == '&')
				sb.append("&amp;"); //$NON-NLS-1$
			else if (c == '<') 
				sb.append("&lt;"); //$NON-NLS-1$
			else if (c == '>')
				sb.append("&gt;"); //$NON-NLS-1$
			else {
				// Characters at 160 and above become decimal references. For example, 'é' (233)
				// becomes "&#233;". Control characters below 32 other than '\n' pass through
				// unchanged.
				int ci = 0xffff & c;
				if (ci < 160) 
					sb.append(c);
				else {
					sb.append("&#");  //$NON-NLS-1$
					sb.append(new Integer(ci).toString());
					sb.append(';');
				}
			}
			last = c;
		}
		return sb.toString();
	}
	
	/**
	 * Responds to the HTTP request with a redirect of the specified path. This uses "303 See Other"
	 * which is the status code for redirecting after a POST.
	 * @param req the HTTP request
	 * @param res the HTTP response
	 * @param path the relative path
	 * @return the URL redirected to
	 * @throws IOException should it fail to write to the response
	 */
	public static URL sendRedirect(HttpServletRequest req, HttpServletResponse res, String path) throws IOException {
		URL url = createURL(req, path);
		if(Debug){
			System.out.println("Redirecting to: " + url);  //$NON-NLS-1$
			System.out.flush();
		}
		
		// The status is 303, although the body title reads 302. Only the status and Location
		// header drive the redirect.
		res.setStatus(HttpServletResponse.SC_SEE_OTHER);
		res.setHeader("Location", url.toString());          //$NON-NLS-1$
		// The no-cache headers stop the redirect response from being cached.
		res.setHeader("Pragma", "no-cache");                //$NON-NLS-1$ //$NON-NLS-2$
		res.setHeader("Expires", "-1");                     //$NON-NLS-1$ //$NON-NLS-2$
		res.setContentType("text/html");                    //$NON-NLS-1$
		PrintWriter pw = res.getWriter();
		pw.println("<html><head><title>302 Found</title></head>" + //$NON-NLS-1$
		           "<body><h1>The Resource Has Been Temporary Moved at Another Location</h1>" + //$NON-NLS-1$
		           "<p>Try at this location: <a href=\""+url+"\">"+url+"</a></p>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		           "</body></html>");         //$NON-NLS-1$
		pw.flush();
		
		return url;
	}
	
	/**
	 * Autoflush is on, so every line is written through immediately.
	 */
	public static void snoop(PrintStream ps, HttpServletRequest req){
		snoop(new PrintWriter(ps, true), req);
	}
	
	public static void snoop(PrintWriter pw, HttpServletRequest req){
		pw.println("URI        : "+req.getRequestURI());                                  //$NON-NLS-1$
		pw.println("PATH INFO  : "+req.getPathInfo());                                    //$NON-NLS-1$
		pw.println("PATH TRANS : "+req.getPathTranslated());                               //$NON-NLS-1$
		pw.println("METHOD     : "+req.getMethod());                                       //$NON-NLS-1$
		pw.println("QUERY      : "+req.getQueryString());                                  //$NON-NLS-1$
		pw.println("REMOTE     : "+req.getRemoteAddr());                                   //$NON-NLS-1$
		pw.println("SERVLET PATH: "+req.getServletPath());                                 //$NON-NLS-1$
		pw.println("SERVER     : "+req.getServerName()+":"+req.getServerPort());           //$NON-NLS-1$ //$NON-NLS-2$
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();){
			String name = (String) e.nextElement();
			String[] values = req.getParameterValues(name);
			// Parameters with no values are skipped. Multi-valued parameters print one line per
			// value.
			if(values != null && values.length != 0){
				if(values.length > 1){
					for(int i = 0; i < values.length; i++){
						pw.println("PARAMETER  : "+name+"="+values[i]);                    //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					pw.println("PARAMETER  : "+name+"="+values[0]);                        //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		for(Enumeration e = req.getHeaderNames(); e.hasMoreElements();){
			String name = (String) e.nextElement();
			pw.println("HEADER     : "+name+"="+req.getHeader(name));                       //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public static void snoop(Writer writer, HttpServletRequest req){
		snoop(new PrintWriter(writer, true), req);
	}

	/**
	 * Writes the contents of the file to the given output stream.
	 * 
	 * @param os the output stream
	 * @param file the file to be written
	 * @return the number of bytes written
	 */
	public static int write(OutputStream os, File file){
		// Returns 0 and only logs when the file cannot be opened or read. Callers cannot tell an
		// empty file from a failure.
		int cnt = 0;
		FileInputStream fr = null;
		try {
			fr = new FileInputStream(file);
			cnt = write(os, fr);
		} catch(Exception e){
			logger.warn("Error reading/writing file: \"" + file + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException ignored) {
				}
			}
		}
		return cnt;
	}

	public static int write(OutputStream os, InputStream fr) throws IOException {
		int cnt = 0;
		// Copies in 4 KB chunks. The loop stops on -1; a read of 0 would also end it early. The
		// stream is not closed here.
		byte[] buf = new byte[4096];
		int sz = fr.read(buf);
		while(sz > 0){
			os.write(buf, 0, sz);
			cnt += sz;
			sz = fr.read(buf);
		}
		return cnt;
	}

	/**
	 * Catches Throwable, unlike the other variants, so errors are logged instead of propagated.
	 */
	public static int write(OutputStream os, URL url){
		int cnt = 0;
		InputStream is = null;
		try {
			is = url.openStream();
			cnt = write(os, is);
		} catch(Throwable t){
			logger.warn("Error reading/writing url: \"" + url + "\"", t); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Writes the contents of the file to the given Writer.
	 * 
	 * @param out the writer
	 * @param file the file to be written
	 * @return the number of characters written
	 */
	public static int write(Writer out, File file){
		int cnt = 0;
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			char[] buf = new char[4096];
			int sz = fr.read(buf);
			while(sz > 0){
				out.write(buf, 0, sz);
				cnt += sz;
				sz = fr.read(buf);
			}
		} catch(Exception e){
			logger.warn("Error reading/writing file: \"" + file + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException ignored) {
				}
			}
		}
		return cnt;
	}

	/**
	 * Decodes with the platform default charset. The count is in chars, not bytes. Closing the
	 * reader also closes the caller's stream, and the caller closes it again.
	 */
	private static int write(Writer out, InputStream in) throws IOException {
		int cnt = 0;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		try {
			bis = new BufferedInputStream(in);
			isr = new InputStreamReader(bis);

			char[] buf = new char[64];
			int sz = isr.read(buf, 0, buf.length);
			while (sz > 0) {
				out.write(buf, 0, sz);
				cnt += sz;
				sz = isr.read(buf, 0, buf.length);
			}
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ignored) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignored) {
				}
			}
		}
		return cnt;
	}
	
	public static int write(Writer pw, String path){
		int cnt = 0;
		// A resource path that does not resolve is silently skipped and returns 0.
		URL url = Activator.getResourceUrl(path);
		if(url != null){
			InputStream in = null;
			try {
				in = url.openStream();
				cnt = write(pw, in);
			} catch(Exception e){
				logger.warn("Error reading/writing path: \"" + path + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return cnt;
	}

	public static int write(Writer out, URL url){
		int cnt = 0;
		InputStream in = null;
		try {
			in = url.openStream();
			cnt = write(out, in);
		} catch(Exception e){
			logger.warn("Error reading/writing URL \"" + url + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		return cnt;
	}
	
}
