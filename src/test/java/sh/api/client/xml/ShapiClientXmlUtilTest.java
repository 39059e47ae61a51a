/*
 * Checks buildCospXml without sending anything. The HEADER, decrypted with a fresh config's
 * default key, must carry the appid and the URI. The DIGEST must equal the SHA-256 of the
 * decrypted header followed by the message.
 */
package sh.api.client.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sh.api.client.ShapiClientConfig;
import sh.api.util.aes.AesUtil;
import sh.api.util.digest.ShaDigestUtil;
import sh.api.util.xmljson.ShapiXmlUtil;

public class ShapiClientXmlUtilTest {
	//任务5：只打包不发送
	@Test
	public void buildCospXmlWrapsHeaderAndDigest() throws Exception {
		ShapiClientConfig config=new ShapiClientConfig();
		String xml=ShapiClientXmlUtil.buildCospXml("aaabbb", "uuid", "/a/b/c/d", "", config);
		String head=AesUtil.AES_DEC(ShapiXmlUtil.PICK_XML_CONTENT(xml, "HEADER"), config.getENCKEY());
		assertTrue(head.contains("<SHAPPID>testAPPID</SHAPPID>"));
		assertTrue(head.contains("<REQUESTURI>/a/b/c/d</REQUESTURI>"));
		assertEquals(ShaDigestUtil.GEN_DIGEST(head+"aaabbb"), ShapiXmlUtil.PICK_XML_CONTENT(xml, "DIGEST"));
	}
}
