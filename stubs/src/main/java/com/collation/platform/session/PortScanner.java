// Stand-in replacement of the discovery server's client library class com.collation.platform.session.PortScanner,
// written from its callers; it makes real TCP connect probes.
package com.collation.platform.session;

import com.collation.platform.util.PortScannerException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** Finds the open TCP ports of one host by connecting to them. */
public class PortScanner {

	private final InetAddress address_;
	private final int timeout_;
	private final int attempts_;

	/**
	 * @param host host name or IP address
	 * @param timeout connect timeout of one probe, in milliseconds
	 * @param attempts probes per port before it counts as closed (at least one is made)
	 */
	public PortScanner(String host, int timeout, int attempts) throws PortScannerException {
		try {
			address_ = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new PortScannerException("Unknown host: " + host, e);
		}
		timeout_ = timeout;
		attempts_ = Math.max(1, attempts);
	}

	/**
	 * Probes the given ports in order.
	 *
	 * @param ports the ports to probe
	 * @param localAddress local address to connect from, or null for any
	 * @return the open ones among the given ports, in the given order
	 */
	public List<Integer> scanPorts(int[] ports, InetAddress localAddress) throws PortScannerException {
		List<Integer> open = new ArrayList<Integer>();
		for (int port : ports) {
			if (isOpen(port, localAddress)) {
				open.add(port);
			}
		}
		return open;
	}

	private boolean isOpen(int port, InetAddress localAddress) throws PortScannerException {
		for (int i = 0; i < attempts_; i++) {
			try (Socket socket = new Socket()) {
				if (localAddress != null) {
					socket.bind(new InetSocketAddress(localAddress, 0));
				}
				socket.connect(new InetSocketAddress(address_, port), timeout_);
				// a probe leaves no connection behind: it is reset on close
				socket.setSoLinger(true, 0);
				return true;
			} catch (IllegalArgumentException e) {
				throw new PortScannerException("Invalid port: " + port, e);
			} catch (BindException e) {
				throw new PortScannerException("Cannot connect from " + localAddress, e);
			} catch (IOException e) {
				// refused or timed out: closed for this attempt
			}
		}
		return false;
	}
}
