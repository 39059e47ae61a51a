/*
 * Drives ShApiClient end to end against a GatewayStandIn that is started on a fresh port before
 * each test and stopped after it, so the server's working-key map never carries over between
 * tests. Every test builds its settings through config(), which reads the shared key file. post()
 * sends one fixed message and requires code 0, SUCCESS and the same message back. The tests cover
 * the AES and RSA protocols, working-key reuse and renewal, error paths, simple posts, and logging
 * through SLF4J.
 */
package sh.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import sh.api.client.comm.JdkHttpUrlClient;
import sh.api.client.log.ShApiClientLoggerUtil;
import sh.api.client.manage.key.WorkingKeyRetriver;
import sh.api.client.xml.ShapiClientXmlUtil;
import sh.api.stubs.GatewayStandIn;
import sh.api.util.exception.ShapiClientException;

/**
 * The jobs through ShApiClient as a caller joins it, against the gateway stand-in on a free port.
 */
public class ShApiClientTest {
	/**
	 * The message mixes Chinese and ASCII so that every round trip also checks UTF-8 through
	 * encryption, URL encoding and the echo.
	 */
	static final String MSG="<S>中文报文abc</S>";
	GatewayStandIn gateway;

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the operating system pick a free port, which config() reads back through
		// getPort.
		gateway=new GatewayStandIn(0);
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/**
	 * The key file is read again on each call, so a test that changes one config leaves the others
	 * untouched.
	 */
	ShapiClientConfig config(String version) throws Exception {
		Properties keys=GatewayStandIn.LOAD_KEYS();
		ShapiClientConfig config=new ShapiClientConfig();
		config.setBASEURL("http://127.0.0.1:"+gateway.getPort());
		config.setVersion(version);
		config.setServerPublicKey(keys.getProperty("gateway.publicKey"));
		config.setClientPrivatekey(keys.getProperty("testAPPID.privateKey"));
		return config;
	}

	/**
	 * The gateway answers an ordinary URI with the decrypted request itself, so the response has
	 * to equal MSG exactly.
	 */
	static void post(ShApiClient client) throws ShapiClientException {
		client.doPost("/app/G1S1/001", MSG, "uid", "");
		assertEquals("0", client.getSysReturnCode());
		assertEquals("SUCCESS", client.getSysReturnMsg());
		assertEquals(MSG, client.getResponse());
	}

	//任务1、2：AES和RSA协议
	@Test
	public void sharedKeyAndRsaProtocolsEchoTheMessage() throws Exception {
		for (String version : new String[]{"00001", "00002", "00003", "00005"}) {
			ShApiClient client=new ShApiClient(config(version));
			post(client);
			// requestmsg is URL-encoded; once decoded, it must start with the XML declaration and
			// carry the uid passed in post().
			String sent=URLDecoder.decode(client.requestmsg, "UTF-8");
			assertTrue(version, sent.startsWith("<?xml") && sent.contains("<REQUEST_ID>uid</REQUEST_ID>"));
		}
	}

	//任务3：工作密钥在有效期内复用，过期重取，网关遗忘后返回2并重取
	@Test
	public void workingKeyIsReusedRenewedAndDroppedOnDecryptError() throws Exception {
		// Clears any working key still held for testAPPID, so the first post in the loop has to
		// obtain one.
		WorkingKeyRetriver.CLEAN_AES_WORKING_KEY4RSA("testAPPID");
		for (String version : new String[]{"00004", "00006"}) {
			ShapiClientConfig config=config(version);
			ShApiClient client=new ShApiClient(config);
			post(client);
			String key=WorkingKeyRetriver.getWorkingKey(config);
			post(client);
			// A second post within the update interval must reuse the key from the first.
			assertEquals(key, WorkingKeyRetriver.getWorkingKey(config));
			// With an interval of 0 the next post must renew the key, and the key read after 1440
			// is restored must differ from the first one.
			config.setKeyUpdateInterval(0);
			post(client);
			config.setKeyUpdateInterval(1440);
			assertNotEquals(key, WorkingKeyRetriver.getWorkingKey(config));
		}
		ShapiClientConfig config=config("00004");
		gateway.stop();
		// A new gateway starts with an empty working-key map. It therefore decrypts with the
		// appid's AES key instead of the working key the client holds, fails, and answers with
		// DECRYPT_ERROR_CODE.
		gateway=new GatewayStandIn(0);
		config.setBASEURL("http://127.0.0.1:"+gateway.getPort());
		ShApiClient client=new ShApiClient(config);
		try {
			post(client);
			fail();
		} catch (ShapiClientException e) {
			assertEquals(ShapiClientXmlUtil.DECRYPT_ERROR_CODE, client.getSysReturnCode());
		}
		// After that error, the next post must fetch a working key from the new gateway and
		// succeed.
		post(client);
	}

	//任务4：网关错误码、摘要不符、不支持的发送方式
	@Test
	public void errorsReachTheCaller() throws Exception {
		ShapiClientConfig config=config("00001");
		// The gateway cannot decrypt with a key other than its own. The client must then throw and
		// still expose the gateway's code, here "2", together with a non-empty message.
		config.setENCKEY("22222222222222222222222222222222");
		ShApiClient client=new ShApiClient(config);
		try {
			post(client);
			fail();
		} catch (ShapiClientException e) {
			assertEquals("2", client.getSysReturnCode());
			assertTrue(client.getSysReturnMsg().length()>0);
		}

		config=config("00001");
		String xml=ShapiClientXmlUtil.buildCospXml(MSG, "uid", "/app/G1S1/001", "", config);
		// Building and sending by hand gives the raw reply, so the digest can be altered before
		// unpacking.
		String reply=new JdkHttpUrlClient().doCospPost("SHAPI", "00001", xml, config.getBASEURL()+"/app/G1S1/001");
		try {
			// Putting x in front of the DIGEST content breaks the comparison, which must throw
			// CLIENT_DIGEST_CHECK_FAILURE instead of returning a reply.
			new ShapiClientXmlUtil().unpackResponse(reply.replace("<DIGEST>", "<DIGEST>x"), config);
			fail();
		} catch (ShapiClientException e) {
			assertEquals("CLIENT_DIGEST_CHECK_FAILURE", e.getMessage());
		}

		// POSTSTYLE 2 must be rejected before anything is sent, which is why requestmsg is still
		// null afterwards.
		config.setPOSTSTYLE(2);
		client=new ShApiClient(config);
		try {
			client.doPost("/app/G1S1/001", MSG, "uid", "");
			fail();
		} catch (ShapiClientException e) {
			assertEquals("UNSUPPORT_STYLE:2", e.getMessage());
			assertNull(client.requestmsg);
		}
	}

	//任务6：简单POST
	@Test
	public void simplePostsReturnTheReply() throws Exception {
		ShapiClientConfig config=config("00001");
		// This is the form the gateway parses: the URL-encoded cosp, plus the trxcode that selects
		// protocol 00001.
		String body="cosp="+URLEncoder.encode(ShapiClientXmlUtil.buildCospXml(MSG, "uid", "/app/G1S1/001", "", config), "UTF-8")+"&appcode=SHAPI&trxcode=00001";
		String url=config.getBASEURL()+"/app/G1S1/001";
		JdkHttpUrlClient http=new JdkHttpUrlClient();
		// The same body goes through both simple-post methods, and each reply must unpack to MSG.
		for (String reply : new String[]{http.doSimplePost_Urlencoded2shapi(url, body), http.doSimplePost_Utf8Text(url, body)}) {
			ShapiClientXmlUtil unpacked=new ShapiClientXmlUtil();
			unpacked.unpackResponse(reply, config);
			assertEquals(MSG, unpacked.getResponse_msg());
		}
	}

	//任务7：日志交给SLF4J
	@Test
	public void logLinesReachTheSlf4jLogger() throws Exception {
		// Debug level lets the request line through. Because slf4j-simple writes to System.err by
		// default, its output is caught by swapping System.err for a buffer.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
		PrintStream err=System.err;
		ByteArrayOutputStream captured=new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			ShApiClientLoggerUtil.SET_LOGGER(LoggerFactory.getLogger("shapi-test"));
			post(new ShApiClient(config("00001")));
		} finally {
			// Console logging and System.err are restored even if the post fails, so later tests
			// are not affected.
			ShApiClientLoggerUtil.SET_LOG2CONSOLE();
			System.setErr(err);
		}
		// The line must carry the logger name set above and the request log entry.
		assertTrue(captured.toString("UTF-8").contains("shapi-test - SHAPI_CLIENT:request_cosp_par="));
	}
}
