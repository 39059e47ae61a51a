/*
 * Turns a request body into the encrypted XML envelope the server expects, and on an instance
 * decodes the reply envelope into a return code, a message and a response body. buildCospXml runs
 * before sending and unpackResponse runs on the reply. Both use the config's version string to
 * choose AES (with a fixed or fetched working key) or RSA2048, and a SHA digest or an RSA
 * signature. buildCospXml can write the working key and the AES256 version into the config it is
 * given, and unpackResponse later reads them from the config. A reply with the decrypt error code
 * clears the cached working key and pauses under a class-wide lock.
 */
package sh.api.client.xml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import sh.api.client.ShapiClientConfig;
import sh.api.client.log.ShApiClientLoggerUtil;
import sh.api.client.manage.key.WorkingKeyRetriver;
import sh.api.util.aes.AesUtil;
import sh.api.util.aes.AesUtil256;
import sh.api.util.base64.Base64Helper;
import sh.api.util.digest.ShaDigestUtil;
import sh.api.util.exception.ShapiClientException;
import sh.api.util.network.ShapiNetworkUtil;
import sh.api.util.rsa.Rsa2048Util;
import sh.api.util.rsa.Rsa2048UtilByBouncyCastle;
import sh.api.util.xmljson.ShapiXmlUtil;

public class ShapiClientXmlUtil {
	/**
	 * Builds one envelope from a default config and logs it.
	 */
	public static void main(String[] args) throws ShapiClientException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IOException, CloneNotSupportedException, SignatureException {
		ShapiClientConfig config = new ShapiClientConfig();      
		String r = buildCospXml("aaabbb", "uuid", "/a/b/c/d","",config);
		ShApiClientLoggerUtil.INFO_LOG("testmain", r);
		
	}
	
	public static String buildCospXml(String orimsg,String uuid,String uri,String prev_uid,ShapiClientConfig config) throws ShapiClientException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, SignatureException, CloneNotSupportedException{  
		// The header carries routing and client identity in the fields of STD_HEADER. The refine
		// info goes in as Base64 of its UTF-8 bytes, so any characters survive inside the XML.
		String head=String.format(STD_HEADER, config.getSHAPPID(),config.getIcbcHqAppid(),uri,getLocalIP(),getLocalHostname(),uuid,prev_uid,getLocalTimestamp17(),Base64Helper.encode2str(config.getIcbcRefineInfo().getBytes("utf-8")),config.getIcbchqRsaMode());
		ShApiClientLoggerUtil.DEBUG_LOG("REQUEST_HEAD",head);
		String enckey=config.getENCKEY();
		String version=config.getVersion();
		if (ShapiClientConfig.COMMVERSION_AES256.equals(version)){			
			String enchead=AesUtil256.AES_ENC_256(head, enckey);
			String encmsg=AesUtil256.AES_ENC_256(orimsg, enckey);
			// The digest covers the plaintext header and body, so the receiver can check it only
			// after decrypting both parts.
			String digest=ShaDigestUtil.GEN_DIGEST(head+orimsg);
			String readyxml=String.format(STD_XML, config.getSHAPPID(),uuid,prev_uid,enchead,encmsg,digest);
			return readyxml;
		}else if (ShapiClientConfig.COMMVERSION_RSA2048_IN_BC.equals(version)){			
			// The RSA modes encrypt the header and the body separately with the server public key.
			// They sign the joined plaintext with the client private key instead of hashing it.
			String enchead=Rsa2048UtilByBouncyCastle.encryptByPublicKey(head, config.getServerPublicKey());
			String encmsg=Rsa2048UtilByBouncyCastle.encryptByPublicKey(orimsg, config.getServerPublicKey());
			String digest=Rsa2048UtilByBouncyCastle.sign(head+orimsg, config.getClientPrivatekey());
			String readyxml=String.format(STD_XML,config.getSHAPPID(),uuid,prev_uid,enchead,encmsg,digest);
			return readyxml;
		}else if (ShapiClientConfig.COMMVERSION_RSA2048_IN_JAVA.equals(version)){
			String enchead=Rsa2048Util.encryptByPublicKey(head, config.getServerPublicKey());
			String encmsg=Rsa2048Util.encryptByPublicKey(orimsg, config.getServerPublicKey());
			String digest=Rsa2048Util.sign(head+orimsg, config.getClientPrivatekey());
			String readyxml=String.format(STD_XML,config.getSHAPPID(),uuid,prev_uid,enchead,encmsg,digest);
			return readyxml;
		}else if (ShapiClientConfig.COMMVERSION_AES256_WITH_JAVARSA.equals(version) || ShapiClientConfig.COMMVERSION_AES256_WITH_BCRSA.equals(version)){
			// Fetches the cached working key or reuses it, then writes it and the AES256 version
			// into config. unpackResponse reads the key back from config. Later calls with this
			// same object take the AES256 branch with the stored key.
			enckey=WorkingKeyRetriver.getWorkingKey(config);
			config.setENCKEY(enckey);
			String enchead=AesUtil256.AES_ENC_256(head, enckey);
			String encmsg=AesUtil256.AES_ENC_256(orimsg, enckey);
			String digest=ShaDigestUtil.GEN_DIGEST(head+orimsg);
			String readyxml=String.format(STD_XML, config.getSHAPPID(),uuid,prev_uid,enchead,encmsg,digest);
			config.setVersion(ShapiClientConfig.COMMVERSION_AES256);
			return readyxml;
		}else{
			// Any other version string, null included, falls through to the AesUtil cipher with
			// the configured key.
			String enchead=AesUtil.AES_ENC(head, enckey);
			String encmsg=AesUtil.AES_ENC(orimsg, enckey);
			String digest=ShaDigestUtil.GEN_DIGEST(head+orimsg);
			String readyxml=String.format(STD_XML,config.getSHAPPID(),uuid,prev_uid,enchead,encmsg,digest);
			return readyxml;
		}

	}
	
	/**
	 * Has ten %s slots, filled in order by buildCospXml. RETURNCODE and RETURNMSG start as -1 and
	 * UNKNOW.
	 */
	public static String STD_HEADER="<?xml version=\"1.0\" encoding=\"UTF-8\"?><HEADER><SHAPPID>%s</SHAPPID><ICBCHQAPPID>%s</ICBCHQAPPID><REQUESTURI>%s</REQUESTURI><CLIENTIP>%s</CLIENTIP><CLIENTHOSTNAME>%s</CLIENTHOSTNAME><CLIENTUUID>%s</CLIENTUUID><PREV_UUID>%s</PREV_UUID><CLIENTTIMESTAMP>%s</CLIENTTIMESTAMP><REFINEINFO>%s</REFINEINFO><ICBCHQRSAMODE>%s</ICBCHQRSAMODE><RETURNCODE>-1</RETURNCODE><RETURNMSG>UNKNOW</RETURNMSG></HEADER>";
	/**
	 * Has six slots: app id, request id and previous uuid in the clear, then the encrypted header,
	 * the encrypted body and the digest. RESPONSE goes out empty.
	 */
	public static String STD_XML="<?xml version=\"1.0\" encoding=\"UTF-8\"?><Trade><PUBLIC><SHAPPID>%s</SHAPPID><REQUEST_ID>%s</REQUEST_ID><PREV_UUID>%s</PREV_UUID></PUBLIC><SHAPI><HEADER>%s</HEADER><REQUEST>%s</REQUEST><RESPONSE></RESPONSE><DIGEST>%s</DIGEST></SHAPI></Trade>";
	
	public static String getLocalTimestamp17(){ 
		Date date=new Date();
		// Creates a new formatter on each call because SimpleDateFormat is not thread-safe. The
		// pattern yields 8, 6 and 3 digits joined by two dashes, 17 digits in all.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd-HHmmss-SSS");	
		String s = formatter.format(date);
		return s;
	}
	public static String getLocalIP() {
		return ShapiNetworkUtil.GET_LOCAL_IPv4();
	}
	public static String getLocalHostname() {
		// Falls back to "UNKNOW" and logs the exception when the local host cannot be resolved, so
		// building the header does not fail on it.
		String hostname="UNKNOW";
		try {
			InetAddress addr = InetAddress.getLocalHost();    
			hostname=addr.getHostName();  
			} catch (UnknownHostException e) {  
				ShApiClientLoggerUtil.ERROR_LOG(e.getClass().getName(), e.getMessage());			
			}  	
		return hostname;
	}
	/**
	 * Uses a plain string search, not an XML parse: it finds the first start tag and the first end
	 * tag and returns the text between them, or null when a tag is missing or the end tag comes
	 * first. For "<ROOT><KEY>abc</KEY></ROOT>" and KEY, pos1 is 6, the text starts at 11 and pos2
	 * is 14, giving "abc".
	 */
	public static String PICK_XML_VALUE(String xml, String tag) {
		String start="<"+tag+">";
		String end="</"+tag+">";
		int pos1=xml.indexOf(start);
		int pos2=xml.indexOf(end);
		if (pos2>pos1 && pos1>0){
			String v=xml.substring(pos1+start.length(), pos2);
			return v;
		}else{
			return null;
		}
	}
	
	/**
	 * Holds the results of the last unpackResponse on this instance. The code and message stay -1
	 * and UNKNOW until a reply is read.
	 */
	private String response_msg = null;
	private String sys_return_code = "-1";
	private String sys_return_msg = "UNKNOW";
	
	public final static String DECRYPT_ERROR_CODE="2";
	
	public void unpackResponse(String respstr,ShapiClientConfig configClone) throws ShapiClientException,InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,IllegalBlockSizeException, BadPaddingException, IOException,NoSuchProviderException, SignatureException{
		ShApiClientLoggerUtil.DEBUG_LOG("POST_RETURN", respstr);
		String strEmsg=ShapiXmlUtil.PICK_XML_CONTENT(respstr, "RETURNMSG");
		String strCode=ShapiXmlUtil.PICK_XML_CONTENT(respstr, "RETURNCODE");
		// The outer return code sits in the clear part of the envelope. Any value other than "0"
		// is stored and thrown before decryption is tried.
		if (!"0".equals(strCode)){
			// On code "2", the cached working key for this app is dropped so the next request
			// fetches a new one, and the call waits 5 seconds before throwing.
			if (DECRYPT_ERROR_CODE.equals(strCode)){
				String appid=configClone.getSHAPPID();
				WorkingKeyRetriver.CLEAN_AES_WORKING_KEY4RSA(appid);
				GLOBAL_WAIT(5);
			}
			this.sys_return_msg=strEmsg;
			this.sys_return_code=strCode;
			throw new ShapiClientException(strCode+"|"+strEmsg);
		}
		String rawheader=ShapiXmlUtil.PICK_XML_CONTENT(respstr, "HEADER");
		String rawresp=ShapiXmlUtil.PICK_XML_CONTENT(respstr, "RESPONSE");
		String digest=ShapiXmlUtil.PICK_XML_CONTENT(respstr, "DIGEST");
		// Each branch decrypts the header, and the body if it is present, with the key material
		// for the version. A missing or empty RESPONSE becomes "" rather than null, so the check
		// below can concatenate it.
		String strheader="";
		if (ShapiClientConfig.COMMVERSION_AES256.equals(configClone.getVersion())){
			strheader=AesUtil256.AES_DEC_256(rawheader, configClone.getENCKEY());
			if (rawresp !=null && !"".equals(rawresp)){
				response_msg=AesUtil256.AES_DEC_256(rawresp, configClone.getENCKEY());
			}else{
				response_msg="";
			}
			
		}else if ((ShapiClientConfig.COMMVERSION_AES256_WITH_JAVARSA.equals(configClone.getVersion())||ShapiClientConfig.COMMVERSION_AES256_WITH_BCRSA.equals(configClone.getVersion()))){
			strheader=AesUtil256.AES_DEC_256(rawheader, configClone.getENCKEY());
			if (rawresp !=null && !"".equals(rawresp)){
				response_msg=AesUtil256.AES_DEC_256(rawresp, configClone.getENCKEY());
			}else{
				response_msg="";
			}
		}else if (ShapiClientConfig.COMMVERSION_RSA2048_IN_JAVA.equals(configClone.getVersion())){
			strheader=Rsa2048Util.decryptByPrivateKey(rawheader, configClone.getClientPrivatekey());
			if (rawresp !=null && !"".equals(rawresp)){
				response_msg=Rsa2048Util.decryptByPrivateKey(rawresp, configClone.getClientPrivatekey());
			}else{
				response_msg="";
			}
		}else if (ShapiClientConfig.COMMVERSION_RSA2048_IN_BC.equals(configClone.getVersion())){
			strheader=Rsa2048UtilByBouncyCastle.decryptByPrivateKey(rawheader, configClone.getClientPrivatekey());
			if (rawresp !=null && !"".equals(rawresp)){
				response_msg=Rsa2048UtilByBouncyCastle.decryptByPrivateKey(rawresp, configClone.getClientPrivatekey());
			}else{
				response_msg="";
			}
		}else{
			strheader=AesUtil.AES_DEC(rawheader, configClone.getENCKEY());
			if (rawresp!=null && !"".equals(rawresp)){
				response_msg=AesUtil.AES_DEC(rawresp, configClone.getENCKEY()) ;
			}else{
				response_msg="";
			}
		}
		// The code and message stored on the instance now come from the decrypted header and
		// replace the outer ones.
		this.sys_return_code=ShapiXmlUtil.PICK_XML_CONTENT(strheader, "RETURNCODE");
		this.sys_return_msg=ShapiXmlUtil.PICK_XML_CONTENT(strheader, "RETURNMSG");
		// The check runs after the fields are set, so on failure the getters still return the
		// decoded values. The RSA modes verify the server signature. Every other version
		// recomputes the SHA digest and compares it without regard to letter case.
		if (ShapiClientConfig.COMMVERSION_RSA2048_IN_JAVA.equals(configClone.getVersion())){
			boolean b=Rsa2048Util.verify(strheader+this.response_msg, configClone.getServerPublicKey(), digest);
			if (!b){
				throw new ShapiClientException("CLIENT_SIGNATURE_CHECK_FAILURE");
			}
		}else if(ShapiClientConfig.COMMVERSION_RSA2048_IN_BC.equals(configClone.getVersion())){
			boolean b=Rsa2048UtilByBouncyCastle.verify(strheader+this.response_msg, configClone.getServerPublicKey(), digest);
			if (!b){
				throw new ShapiClientException("CLIENT_SIGNATURE_CHECK_FAILURE");
			}
		}else{
			String digest2=ShaDigestUtil.GEN_DIGEST(strheader+response_msg);
			if (!(digest.toUpperCase().equals(digest2.toUpperCase()))){
				throw new ShapiClientException("CLIENT_DIGEST_CHECK_FAILURE");
			}
		}

	}

	public String getResponse_msg() {
		return response_msg;
	}

	public void setResponse_msg(String response_msg) {
		this.response_msg = response_msg;
	}

	public String getSys_return_code() {
		return sys_return_code;
	}

	public void setSys_return_code(String sys_return_code) {
		this.sys_return_code = sys_return_code;
	}

	public String getSys_return_msg() {
		return sys_return_msg;
	}

	public void setSys_return_msg(String sys_return_msg) {
		this.sys_return_msg = sys_return_msg;
	}

	/**
	 * Holds the ShapiClientXmlUtil class lock while sleeping, so concurrent callers wait their
	 * turn, each for the full period. An interrupt ends the sleep early and is discarded.
	 */
	synchronized public static void GLOBAL_WAIT(int seconds){
		try {
			Thread.sleep(1000*seconds);
		} catch (InterruptedException ignore) {
		}
	}

}
