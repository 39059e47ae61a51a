/*
 * Sends one request per doPost call and keeps the reply's return code, message and body for the
 * getters to read afterwards. doPost picks the transport from the configuration's post style.
 * doCospStylePost clones the configuration, builds the request XML, posts it through
 * JdkHttpUrlClient and passes the reply to unpackResponse, which fills the result fields. Results
 * and the per-call configuration copy live in instance fields, so an instance holds only the
 * latest call's outcome and calls on one instance must not overlap.
 */
package sh.api.client;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import sh.api.client.comm.JdkHttpUrlClient;
import sh.api.client.log.ShApiClientLoggerUtil;
import sh.api.client.xml.ShapiClientXmlUtil;
import sh.api.util.exception.ShapiClientException;

@SuppressWarnings("unused")
public class ShApiClient {

	
	
	@Deprecated
	public static int TIMEOUT=70000;//默认POST超时时间70秒，这里以毫秒为单位
	
	
	
	
	
	ShapiClientConfig configOri=null;//初始时的配置信息，未经过调整。注意，它不应被修改
	ShapiClientConfig configClone=null;//发送请求前的配置信息，每次调用时由初始配置克隆而来

	
	public ShApiClient(ShapiClientConfig _config) {
		super();
		configOri=_config;
				
	}
	
	//调用RETURN_CODE返回的值
	String sys_return_code=null;
	
	//调用RETURN_MSG返回的值
	String sys_return_msg=null;
	
	//除SYS_STATUS和RETURN_MSG的其他项
	String response_msg=null;
	 
	//请求发出的报文，问题调查时有用
	public String requestmsg=null;
	
	/**
	 * 根据提供的参数发送请求，并设置返回值。根据配置决定报文打包和传输方式
	 * @param uri 交易路径，如app/G1S1/001
	 * @param msg SP请求地域数据，最内层报文，如<S><PUBLIC>...</PUBLIC><DATA><![CDATA[...]]></DATA></S>
	 * @throws ShapiClientException 
	 */

	public void doPost(String uri, String msg, String uid, String prev_uid) throws ShapiClientException {

		// Only POSTSTYLE_COSP (1, also the configuration default) is handled; any other value
		// fails with UNSUPPORT_STYLE:<value> before anything is sent.
		switch (configOri.getPOSTSTYLE()) {
		case ShapiClientConfig.POSTSTYLE_COSP://工行渠道
			try {
				doCospStylePost(uri, msg, uid, prev_uid);
			} catch (Exception e) {
				// Every checked failure of the post (I/O, crypto, cloning) reaches callers as
				// ShapiClientException.
				throw new ShapiClientException(e);
			} 
			break;
		default: throw new ShapiClientException("UNSUPPORT_STYLE:"+configOri.getPOSTSTYLE());

		}
	}
	
	private void doCospStylePost(String _uri, String _msg, String _uid, String prev_uid) throws ShapiClientException, CloneNotSupportedException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, SignatureException {
		
		// Each call works on a fresh clone, so changes made to configClone while building or
		// unpacking never reach configOri, and every call starts from the same settings.
		configClone=configOri.clone();//克隆一份，原始配置保持不变
		
		JdkHttpUrlClient jdkClient=new JdkHttpUrlClient();
		

		String readyxml=ShapiClientXmlUtil.buildCospXml(_msg,_uid,_uri,prev_uid,configClone);
	
		ShApiClientLoggerUtil.DEBUG_LOG("request_cosp_par", readyxml);
		
		// Plain concatenation with no separator added, so BASEURL must end with a slash when the
		// uri doesn't start with one.
		String cospurl=configClone.getBASEURL()+_uri;
		
		String appcode=configClone.getGatewayName();
		String trxcode=configClone.getVersion();
		
		String retrsp=jdkClient.doCospPost(appcode,trxcode,readyxml,cospurl);
		// requestmsg is set only after doCospPost returns, so a failed post leaves the previous
		// call's request text in it.
		ShApiClientLoggerUtil.DEBUG_LOG("return_str", retrsp);
		
		//发送的请求报文
		this.requestmsg=jdkClient.cospbody;
		
		
		unpackResponse(retrsp);		
	
	}
	
	private void unpackResponse(String retrsp) throws ShapiClientException {
		
		ShapiClientXmlUtil clientxml=new ShapiClientXmlUtil();
		
		response_msg="";
		
		try {
			clientxml.unpackResponse(retrsp,configClone);
		} catch (Exception e) {
			throw new ShapiClientException(e);
		}finally {
			// The finally block copies whatever the parser gathered even when parsing throws, so
			// callers can still read a partial code or message after catching the exception.
			this.sys_return_code=clientxml.getSys_return_code();
			this.sys_return_msg=clientxml.getSys_return_msg();
			this.response_msg=clientxml.getResponse_msg();
		}
	}
	
	/**
	 * 获取本次调用的返回码
	 * @return
	 */
	public String getSysReturnCode() {
		return sys_return_code;
	}
	
	/**
	 * <font color=\"red\">（已过期，使用{@link #getSysReturnMsg()}）</font>获取本次调用的返回个性化描述
	 * @return
	 */
	@Deprecated
	public String getSysRetMString() {
		return getSysReturnMsg();
	}
	
	/**
	 * 获取本次调用的摘要信息
	 * @return
	 */
	public String getSysReturnMsg() {
		return sys_return_msg;
	}
	

	
	/**
	 * 获取本次调用的自定义返回值，如（Fund_Info）的真实内容
	 * @return
	 */
	public String getResponse() {
		return response_msg;
	}
	

	


  
}
