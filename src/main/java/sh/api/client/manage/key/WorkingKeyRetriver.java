/*
 * Keeps one AES working key per app id in two static maps, one for the fetch time and one for the
 * key text, and serves the key until it is older than the config's update interval. getWorkingKey
 * checks the cache without locking. On a miss or expiry it calls the synchronized
 * RETRIVE_WORKING_KEY, which checks again and otherwise fetches a new key from the server over
 * RSA. CLEAN_AES_WORKING_KEY4RSA removes an app's entry, so the next call fetches again.
 */
package sh.api.client.manage.key;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import sh.api.client.ShApiClient;
import sh.api.client.ShapiClientConfig;
import sh.api.client.log.ShApiClientLoggerUtil;
import sh.api.client.xml.ShapiClientXmlUtil;
import sh.api.util.exception.ShapiClientException;

/*获取working key
*
*/
public class WorkingKeyRetriver {
	public final static String RETRIVE_WORKINGKEY_SERVICE_URI="/nodemanage/app/fetch/workingkey/v00002/";
	static String requestbody="<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT><REQUEST_APPID>%s</REQUEST_APPID></ROOT>";
	/**
	 * Holds the millisecond time of the last successful fetch per app id. A value of 0 marks a
	 * fetch that started but has not succeeded, and any later check treats it as expired.
	 */
	static ConcurrentHashMap<String,Long> KEY_TIME_MAP=new ConcurrentHashMap<String,Long>();
	static ConcurrentHashMap<String,String> KEY_VALUE_MAP=new ConcurrentHashMap<String,String>();	
	public synchronized static void CLEAN_AES_WORKING_KEY4RSA(String appid){
		KEY_TIME_MAP.remove(appid);
		KEY_VALUE_MAP.remove(appid);
		ShApiClientLoggerUtil.INFO_LOG("AES_WORKING_KEY_CACHE_CLEANED", appid);
	}	
	public static String getWorkingKey(ShapiClientConfig scc) throws ShapiClientException,CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException,InvalidKeySpecException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException,BadPaddingException, SignatureException, IOException {
		String appid=scc.getSHAPPID();
		Long lastp=KEY_TIME_MAP.get(appid);
        if (lastp!=null){
        	long old=lastp;
        	long now=new Date().getTime();
        	ShApiClientLoggerUtil.DEBUG_LOG("KEY_TIME_STAMP:"+lastp,now+"");
        	// The interval is in minutes: an interval of 30 gives a limit of 60*1000*30 =
        	// 1,800,000 ms. The 60L keeps the product in long arithmetic.
        	if ((now-old)>(60L*1000*scc.getKeyUpdateInterval())){
        		return RETRIVE_WORKING_KEY(scc);
        	}else{
        		ShApiClientLoggerUtil.DEBUG_LOG("KEY","EXIST");
        		String oldkey=KEY_VALUE_MAP.get(appid);
        		return oldkey;
        	}
        }else{
        	return RETRIVE_WORKING_KEY(scc);
        }
	}
	
   synchronized private static String RETRIVE_WORKING_KEY(ShapiClientConfig scc_ori) throws ShapiClientException, CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException,InvalidKeySpecException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException,BadPaddingException, SignatureException, IOException {
		String appid=scc_ori.getSHAPPID();
		// Checks again under the class lock. A thread that waited here while another thread
		// fetched finds a fresh time and returns that key instead of fetching a second time.
		Long lastp=KEY_TIME_MAP.get(appid);
        if (lastp!=null){
        	long old=lastp;
        	long now=new Date().getTime();
        	ShApiClientLoggerUtil.DEBUG_LOG(lastp+"",now+"");
        	if ((now-old)<=(60L*1000*scc_ori.getKeyUpdateInterval())){
        		ShApiClientLoggerUtil.INFO_LOG("KEY","EXIST,inner");
        		String oldkey=KEY_VALUE_MAP.get(appid);
        		return oldkey;
        	}	
        }
        ShApiClientLoggerUtil.INFO_LOG("HANDSHAKE", "RSA_EXCHANGE_START!!!!!CLEAN_OLD_KEY!!!");
		ShapiClientConfig scc=scc_ori.clone();
		// These placeholders stay in place if the request or parsing throws, so the next call sees
		// time 0 and retries.
		KEY_TIME_MAP.put(scc.getSHAPPID(), 0L);
		KEY_VALUE_MAP.put(scc.getSHAPPID(), "");
		// The key request goes out under the RSA2048 version that matches the configured AES
		// variant. The version is set on the clone, so scc_ori keeps its own version, and other
		// versions are left as they are.
		if (scc_ori.getVersion().equals(ShapiClientConfig.COMMVERSION_AES256_WITH_JAVARSA)){
			scc.setVersion(ShapiClientConfig.COMMVERSION_RSA2048_IN_JAVA);
		}else if (scc_ori.getVersion().equals(ShapiClientConfig.COMMVERSION_AES256_WITH_BCRSA)){
			scc.setVersion(ShapiClientConfig.COMMVERSION_RSA2048_IN_BC);
		}
		ShApiClient client=new ShApiClient(scc);
		String uuid=UUID.randomUUID().toString();
		String requestxml=String.format(requestbody, scc.getSHAPPID());
		client.doPost(RETRIVE_WORKINGKEY_SERVICE_URI, requestxml, uuid,"");
		String retcode=client.getSysReturnCode();
		String retmsg=client.getSysReturnMsg();
		String resp=client.getResponse();
		// Only return code "0" with a non-blank KEY element succeeds. The key is written to the
		// cache before its time, so a fresh time always has its trimmed key beside it.
		if ("0".equals(retcode)){
			String aeskey=ShapiClientXmlUtil.PICK_XML_VALUE(resp, "KEY");
			if (aeskey!=null && aeskey.trim().length()>0){
				KEY_VALUE_MAP.put(scc.getSHAPPID(), aeskey.trim());
				KEY_TIME_MAP.put(scc.getSHAPPID(), new Date().getTime());
				ShApiClientLoggerUtil.ERROR_LOG("HANDSHAKE","RSA_EXCHANGE_SUCC="+scc.getSHAPPID()+"/"+KEYSUM(aeskey));
			    return aeskey.trim();
			}else{
				throw new ShapiClientException("API_RETRIVE_KEY_ERROR:NULL");
			}
		}else{
			throw new ShapiClientException("API_RETRIVE_KEY_ERROR:"+retcode+"|"+retmsg);
		}
		
	}
	/**
	 * Produces a checksum for the log instead of the key: the sum of the squared bytes modulo
	 * 65536. For example, "ab" gives 97*97 + 98*98 = 19013.
	 */
	public static int KEYSUM(String key){
		byte[] keys=key.getBytes();
		int sum=0;
		for (byte b : keys) {
			sum+=(b*b);
		}
		return (sum%65536);
	}
}
