/*
 * Holds the settings one client call reads: base URL, post style, gateway name, version code, keys
 * and app ids, behind getters and setters. clone gives ShApiClient a per-call copy. Every field is
 * a String or a primitive, so the shallow copy from Object.clone shares nothing mutable with the
 * original.
 */
package sh.api.client;

public class ShapiClientConfig implements Cloneable {
	
	@Override
	public ShapiClientConfig clone() throws CloneNotSupportedException {
		// Object.clone returns an object of the runtime class, so the cast holds; as this class
		// implements Cloneable, the declared CloneNotSupportedException doesn't arise for it.
		return (ShapiClientConfig)super.clone();
	}

//#1基础配置	
	//基础地址
	String baseUrl=null;
	
	@Deprecated
	  String encType="AES128";
	/**
	 * Protocol codes are five-digit strings.
	 */
	public static final String COMMVERSION_AES256="00002";
	public static final String COMMVERSION_AES128="00001";
	public static final String COMMVERSION_RSA2048_IN_JAVA="00003";
	public static final String COMMVERSION_AES256_WITH_JAVARSA="00004";
	public static final String COMMVERSION_RSA2048_IN_BC="00005";
	public static final String COMMVERSION_AES256_WITH_BCRSA="00006";

	
	 
	 //传输方式
	 int postStyle=ShapiClientConfig.POSTSTYLE_COSP;
	 
//#2秘钥和加密类型	 

	
	
	 
	 public static final int POSTSTYLE_COSP=1;//P3协议
	 
	 String encKey = "11111111111111111111111111111111";
	 
	 String shapiAppid="testAPPID";
	 
	 String icbchqAppid="0";
	 
	 public String getIcbchqRsaMode() {
			return icbchqRsaMode;
		}

		public void setIcbchqRsaMode(String icbchqRsaMode) {
			this.icbchqRsaMode = icbchqRsaMode;
		}



		//工行渠道，RSA加密方式
	 String icbchqRsaMode = "RSA";
	 
	 
	 
	 //密钥更新周期是分钟，1天就是1440
	 long keyUpdateInterval=1440L;
	 
		public String getIcbcHqAppid() {
		 
		 return icbchqAppid;
	 }
	 
	 public void setIcbchqAppid(String _icbchqAppid) {
		 icbchqAppid=_icbchqAppid;
	 }
	 
	//工行渠道，协议号
	 String parAppcode="SHAPI";
	//工行渠道，交易代码
	 String parVersion=COMMVERSION_AES128;
	
	//从P3平台获取的公钥，用于加密请求中的对称密钥
	 String serverPublicKey="";
	 //生成的客户端公钥，用于P3平台加密返回中的对称密钥
	 String clientPublicKey="";
	 //生成的以上公钥对应的私钥，用于工行渠道解密返回中的对称密钥
	 String clientPrivatekey="";
	 
	 //工行渠道相关可更新信息
	 String icbcRefineInfo="";
	 
	 
	 public String getIcbcRefineInfo() {
		return icbcRefineInfo;
	}

	public void setIcbcRefineInfo(String icbcRefineInfo) {
		this.icbcRefineInfo = icbcRefineInfo;
	}

	public String getServerPublicKey() {
		return serverPublicKey;
	}

	public void setServerPublicKey(String serverPublicKey) {
		this.serverPublicKey = serverPublicKey;
	}

	public long getKeyUpdateInterval() {
		return keyUpdateInterval;
	}
	
	public void setKeyUpdateInterval(long keyUpdateInterval) {
		this.keyUpdateInterval = keyUpdateInterval;
	}
	
	
	public String getClientPublicKey() {
		return clientPublicKey;
	}

	public void setClientPublicKey(String clientPublicKey) {
		this.clientPublicKey = clientPublicKey;
	}

	public String getClientPrivatekey() {
		return clientPrivatekey;
	}

	public void setClientPrivatekey(String clientPrivatekey) {
		this.clientPrivatekey = clientPrivatekey;
	}

	
	
//#3---------------getter/setter区------------------------
	 
	public String getVersion() {
		// Returns parVersion, default COMMVERSION_AES128 ("00001"); ShApiClient sends it as the
		// trxcode form field.
		return parVersion;
	}


	public void setVersion(String cosptrxcode) {
		this.parVersion=cosptrxcode;
	}


	public String getGatewayName() {
		// Returns parAppcode, default SHAPI, which ShApiClient sends as the appcode form field.
		return parAppcode;
	}


	/**
	 * Package-private, like setPOSTSTYLE and setENCTYPE, so only code in sh.api.client can change
	 * the gateway name.
	 */
	void setGatewayName(String cospappcode) {
		this.parAppcode=cospappcode;
	}


	public int getPOSTSTYLE() {
		return postStyle;
	}

	/**
	 * ShApiClient.doPost accepts only POSTSTYLE_COSP; any other value makes every call fail.
	 */
	void setPOSTSTYLE(int _postStyle) {
		postStyle = _postStyle;
	}
	
	@Deprecated
	public String getENCTYPE() {
		return encType;
	}
	
	@Deprecated
	void setENCTYPE(String _encType) {
		encType = _encType;
	}
	
	public void setENCKEY(String key) {
		encKey=key;
	}
	
	public String getENCKEY() {
		return encKey;
	}
	
	public void setSHAPPID(String shappid) {
		// Surrounding whitespace is trimmed, and a null argument throws NullPointerException from
		// trim.
		shapiAppid=shappid.trim();
	}
	
	public String getSHAPPID() {
		return shapiAppid;
	}
	
	//设置基础URI
	public void setBASEURL(String url) {
		// No slash is added between this and the request uri, so include any trailing slash here.
		baseUrl=url;
	}
	
	//获取基础URI
	public String getBASEURL() {
		return baseUrl;
	}
	
	

}
