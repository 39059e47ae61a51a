package sh.api.util.xmljson;

public class ShapiXmlUtil {
	/**
	 * The text between the first start tag and the first end tag after it, or null where either is
	 * missing.
	 */
	public static String PICK_XML_CONTENT(String xml, String tag) {
		String start="<"+tag+">";
		int pos1=xml.indexOf(start);
		int pos2=pos1<0?-1:xml.indexOf("</"+tag+">", pos1);
		return pos2<0?null:xml.substring(pos1+start.length(), pos2);
	}
}
