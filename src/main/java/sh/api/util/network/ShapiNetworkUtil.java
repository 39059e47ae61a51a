package sh.api.util.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import sh.api.client.log.ShApiClientLoggerUtil;

public class ShapiNetworkUtil {
	/**
	 * The first IPv4 address of an interface that is up and not loopback, or 127.0.0.1 when there
	 * is none.
	 */
	public static String GET_LOCAL_IPv4() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address) return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			ShApiClientLoggerUtil.ERROR_LOG(e.getClass().getName(), e.getMessage());
		}
		return "127.0.0.1";
	}
}
