/*
 * Sends the client's log lines to an injected SLF4J logger or, while none is set, to standard
 * output (standard error for errors), through one static field shared by every caller.
 */
package sh.api.client.log;

import org.slf4j.Logger;

public class ShApiClientLoggerUtil {
	/**
	 * Null means console mode, and SET_LOG2CONSOLE restores it after SET_LOGGER. In console mode
	 * INFO, WARN and ERROR print only msg, while DEBUG prints note=msg.
	 */
	private static Logger logger=null;
	public static void SET_LOGGER(Logger _logger){
		logger=_logger;
	}
	public static void SET_LOG2CONSOLE(){
		logger=null;
	}
	public static void INFO_LOG(String note,String msg){
		if (logger==null){
			System.out.println("SHAPI_CLIENT:"+msg);
		}else{
			logger.info("SHAPI_CLIENT:{}={}", note,msg);
		}
	}
	public static void WARN_LOG(String note,String msg){
		if (logger==null){
			System.out.println("SHAPI_CLIENT:"+msg);
		}else{
			logger.warn("SHAPI_CLIENT:{}={}", note, msg);
		}
	}
	public static void DEBUG_LOG(String note,String msg){
		if (logger==null){
			System.out.println("SHAPI_CLIENT:"+note+"="+msg);
		}else{
			logger.debug("SHAPI_CLIENT:{}={}", note, msg);
		}
	}
	public static void ERROR_LOG(String note,String msg){
		if (logger==null){
			System.err.println("SHAPI_CLIENT:"+msg);
		}else{
			logger.error("SHAPI_CLIENT:{}={}", note, msg);
		}
	}
}
