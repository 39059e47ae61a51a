/*
 * STAND-IN for the encrypted XML gateway server, which can't be had here; not part of the library.
 * A small working replacement on 127.0.0.1 for the tests, the example and manual runs: it decrypts
 * and checks each request with the keys of stubs/gateway-keys.properties, issues working keys, and
 * answers any other URI with the decrypted request itself, as the back-end service behind it.
 */
package sh.api.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import sh.api.client.log.ShApiClientLoggerUtil;
import sh.api.client.manage.key.WorkingKeyRetriver;
import sh.api.client.xml.ShapiClientXmlUtil;
import sh.api.util.aes.AesUtil;
import sh.api.util.aes.AesUtil256;
import sh.api.util.digest.ShaDigestUtil;
import sh.api.util.rsa.Rsa2048Util;
import sh.api.util.rsa.Rsa2048UtilByBouncyCastle;
import sh.api.util.xmljson.ShapiXmlUtil;

public class GatewayStandIn implements HttpHandler {
	public static final String KEY_FILE="stubs/gateway-keys.properties";
	//应答报文：STD_XML，SHAPI前加外层RETURNCODE和RETURNMSG
	static final String REPLY_XML=ShapiClientXmlUtil.STD_XML.replace("<SHAPI>", "<RETURNCODE>%s</RETURNCODE><RETURNMSG>%s</RETURNMSG><SHAPI>").replace("<RESPONSE></RESPONSE>", "<RESPONSE>%s</RESPONSE>");

	final Properties keys=LOAD_KEYS();
	//每个appid最近发放的工作密钥，重启后即遗忘
	final Map<String,String> workingKeys=new ConcurrentHashMap<String,String>();
	final HttpServer server;

	public GatewayStandIn(int port) throws IOException {
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static Properties LOAD_KEYS() throws IOException {
		Properties p=new Properties();
		try (InputStream in=new FileInputStream(KEY_FILE)) {
			p.load(in);
		}
		return p;
	}

	//参数：端口，默认8080
	public static void main(String[] args) throws IOException {
		GatewayStandIn gateway=new GatewayStandIn(args.length>0?Integer.parseInt(args[0]):8080);
		ShApiClientLoggerUtil.INFO_LOG("GATEWAY_STAND_IN", "gateway stand-in listening on http://127.0.0.1:"+gateway.getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buf=new byte[5120];
		InputStream in=exchange.getRequestBody();
		for (int n; (n=in.read(buf))>0;) {
			bos.write(buf, 0, n);
		}
		byte[] reply;
		try {
			reply=answer(new String(bos.toByteArray(), "utf-8")).getBytes("utf-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out=exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	String answer(String body) throws Exception {
		Map<String,String> form=new HashMap<String,String>();
		for (String pair : body.split("&")) {
			int eq=pair.indexOf('=');
			if (eq>0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq+1), "UTF-8"));
		}
		String cosp=form.get("cosp");
		if (cosp==null) return FAIL("1", "NO_COSP_FIELD");
		String appid=ShapiXmlUtil.PICK_XML_CONTENT(cosp, "SHAPPID");
		String aesKey=keys.getProperty(appid+".aesKey");
		if (aesKey==null) return FAIL("3", "UNKNOWN_SHAPPID:"+appid);
		String trxcode=form.get("trxcode");
		if (!Arrays.asList("00001", "00002", "00003", "00005").contains(trxcode)) return FAIL("4", "UNSUPPORTED_TRXCODE:"+trxcode);
		boolean rsa=trxcode.equals("00003") || trxcode.equals("00005");
		String clientPublic=keys.getProperty(appid+".publicKey");
		String gatewayPrivate=keys.getProperty("gateway.privateKey");
		String key=trxcode.equals("00002") && workingKeys.containsKey(appid)?workingKeys.get(appid):aesKey;
		//RSA协议用网关私钥解密请求、客户端公钥加密应答
		String decKey=rsa?gatewayPrivate:key, encKey=rsa?clientPublic:key;
		String header, request;
		try {
			header=DEC(trxcode, ShapiXmlUtil.PICK_XML_CONTENT(cosp, "HEADER"), decKey);
			request=DEC(trxcode, ShapiXmlUtil.PICK_XML_CONTENT(cosp, "REQUEST"), decKey);
			String digest=ShapiXmlUtil.PICK_XML_CONTENT(cosp, "DIGEST");
			boolean ok=trxcode.equals("00003")?Rsa2048Util.verify(header+request, clientPublic, digest)
					:trxcode.equals("00005")?Rsa2048UtilByBouncyCastle.verify(header+request, clientPublic, digest)
					:ShaDigestUtil.GEN_DIGEST(header+request).equalsIgnoreCase(digest);
			if (!ok) return FAIL(ShapiClientXmlUtil.DECRYPT_ERROR_CODE, "DIGEST_CHECK_FAILURE");
		} catch (Exception e) {
			return FAIL(ShapiClientXmlUtil.DECRYPT_ERROR_CODE, "DECRYPT_FAILURE:"+e.getClass().getSimpleName());
		}
		String reply=request;
		if (WorkingKeyRetriver.RETRIVE_WORKINGKEY_SERVICE_URI.equals(ShapiXmlUtil.PICK_XML_CONTENT(header, "REQUESTURI"))) {
			String workingKey=UUID.randomUUID().toString().replace("-", "");
			workingKeys.put(appid, workingKey);
			reply="<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT><KEY>"+workingKey+"</KEY></ROOT>";
		}
		String rheader=header.replace("<RETURNCODE>-1</RETURNCODE><RETURNMSG>UNKNOW</RETURNMSG>", "<RETURNCODE>0</RETURNCODE><RETURNMSG>SUCCESS</RETURNMSG>");
		String digest=trxcode.equals("00003")?Rsa2048Util.sign(rheader+reply, gatewayPrivate)
				:trxcode.equals("00005")?Rsa2048UtilByBouncyCastle.sign(rheader+reply, gatewayPrivate)
				:ShaDigestUtil.GEN_DIGEST(rheader+reply);
		return String.format(REPLY_XML, appid, ShapiXmlUtil.PICK_XML_CONTENT(cosp, "REQUEST_ID"), ShapiXmlUtil.PICK_XML_CONTENT(cosp, "PREV_UUID"),
				"0", "SUCCESS", ENC(trxcode, rheader, encKey), "", ENC(trxcode, reply, encKey), digest);
	}

	static String FAIL(String code, String msg) {
		return String.format(REPLY_XML, "", "", "", code, msg, "", "", "", "");
	}

	//按trxcode解密，密钥为AES密钥或网关私钥
	static String DEC(String trxcode, String text, String key) throws Exception {
		switch (trxcode) {
		case "00001": return AesUtil.AES_DEC(text, key);
		case "00002": return AesUtil256.AES_DEC_256(text, key);
		case "00003": return Rsa2048Util.decryptByPrivateKey(text, key);
		default: return Rsa2048UtilByBouncyCastle.decryptByPrivateKey(text, key);
		}
	}

	//按trxcode加密，密钥为AES密钥或客户端公钥
	static String ENC(String trxcode, String text, String key) throws Exception {
		switch (trxcode) {
		case "00001": return AesUtil.AES_ENC(text, key);
		case "00002": return AesUtil256.AES_ENC_256(text, key);
		case "00003": return Rsa2048Util.encryptByPublicKey(text, key);
		default: return Rsa2048UtilByBouncyCastle.encryptByPublicKey(text, key);
		}
	}
}
