package sh.api.example;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import sh.api.client.ShApiClient;
import sh.api.client.ShapiClientConfig;
import sh.api.stubs.GatewayStandIn;
import sh.api.util.exception.ShapiClientException;

/**
 * A caller's example: sends one request through ShApiClient and prints the reply.
 * Arguments: protocol (00001 to 00006), uri, message, and optionally the base URL
 * (default http://127.0.0.1:8080, where the gateway stand-in listens).
 */
public class ShApiClientExample {
	public static void main(String[] args) throws IOException {
		ShapiClientConfig config=new ShapiClientConfig();
		config.setBASEURL(args.length>3?args[3]:"http://127.0.0.1:8080");
		config.setSHAPPID("testAPPID");
		config.setVersion(args[0]);
		//RSA协议：网关公钥和客户端私钥，取自网关替身的密钥文件
		Properties keys=GatewayStandIn.LOAD_KEYS();
		config.setServerPublicKey(keys.getProperty("gateway.publicKey"));
		config.setClientPrivatekey(keys.getProperty("testAPPID.privateKey"));
		ShApiClient client=new ShApiClient(config);
		try {
			client.doPost(args[1], args[2], UUID.randomUUID().toString(), "");
			System.out.println("RETURNCODE="+client.getSysReturnCode());
			System.out.println("RETURNMSG="+client.getSysReturnMsg());
			System.out.println("RESPONSE="+client.getResponse());
		} catch (ShapiClientException e) {
			System.out.println("ERROR="+e.getMessage());
		}
	}
}
