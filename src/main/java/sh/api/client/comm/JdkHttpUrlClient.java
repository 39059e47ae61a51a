/*
 * Posts a request body over HTTP with HttpURLConnection and returns the whole response decoded as
 * UTF-8. doCospPost, used by ShApiClient, sends a form with the URL-encoded message in the cosp
 * field plus appcode and trxcode, and keeps the encoded message in cospbody. The two doSimplePost
 * methods send a caller-built body as UTF-8 bytes under different content types. All three take
 * their read timeout from the shared static TIMEOUT, use a 5 second connect timeout, and drain the
 * response in 5120-byte chunks.
 */
package sh.api.client.comm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class JdkHttpUrlClient {
	
	
	/**
	 * Static and non-final, so changing it alters the read timeout of every later request from any
	 * instance; ShApiClient.TIMEOUT is a separate field and is not read here.
	 */
	public static int TIMEOUT=70000;//默认POST超时时间70秒，这里以毫秒为单位

	public static void main(String[] args) throws IOException {
		// Sample protocol and trade codes with a loopback URL; running this needs a server
		// listening there.
		String appcode="838";//协议号
		String trxcode="9707";//交易码
		String cospurl="http://127.0.0.1:8080/icbcsh/G1S1/";
		String cospxml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><Trade><PUBLIC/><CHINESE>aaaaa一个大肥人bbbbb</CHINESE></Trade> ";
		System.out.println("START");
		JdkHttpUrlClient client=new JdkHttpUrlClient();
		String line=client.doCospPost(appcode,trxcode,cospxml,cospurl);
		System.out.println(line);
		System.out.println("FINISHED");
	}
	
	/**
	 * Set by doCospPost once the connection is open, holding only the URL-encoded message, without
	 * the cosp= prefix or the other fields.
	 */
	public String cospbody=null;
	//以表单方式发送cosp报文，报文URL编码后保存在cospbody中
	public String doCospPost(String appcode,String trxcode,String msg,String cospurl) throws IOException {
		URL postUrl = new URL(cospurl); //设置请求地址 
		HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
		connection.setReadTimeout(TIMEOUT);	//设置读取内容的超时时间
		connection.setConnectTimeout(5000);	//设置连接内容的超时时间
		connection.setDoOutput(true);//设置本次连接是可以写入的
		connection.setDoInput(true);//设置本次连接是可以读取的
		connection.setRequestMethod("POST");//设置请求方式为post
		connection.setUseCaches(false);//POST不能使用缓存
		connection.setInstanceFollowRedirects(true);
		
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	//配置本次连接的Content-Type，配置为application/x-www-form-urlencoded的可以不用设置
		connection.connect(); //不是必需的，写入和读取时会自动请求
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());//获取下写入内容的流		
		StringBuffer sb=new StringBuffer();		
		// URLEncoder output is pure ASCII (a space becomes + and 一 becomes %E4%B8%80), which
		// matters because writeBytes below keeps only the low byte of each char.
		cospbody=URLEncoder.encode(msg, "UTF-8");		
		sb.append("cosp=")
		.append(cospbody)
		.append("&appcode=").append(appcode)
		.append("&trxcode=").append(trxcode);				
		out.writeBytes(sb.toString());
		out.flush();//写入并关闭流
		out.close();

		//接收返回串
		byte[] buf =new byte [5120];  
		int rlen=0;  
		ByteArrayOutputStream bos = new   ByteArrayOutputStream();		
		 BufferedInputStream bis =new BufferedInputStream(connection.getInputStream());  
		 // read returns -1 at end of stream and never 0 for this non-empty buffer, so the > 0 test
		 // ends the loop only at end of stream.
		 while ((rlen=bis.read(buf))>0){  
			 bos.write(buf,0,rlen);   
		 }  
		 // The body is decoded as UTF-8 whatever charset the server declares; a status of 400 or
		 // more makes getInputStream throw IOException before this point, so error bodies are not
		 // returned.
		 String line =new String(bos.toByteArray(),"utf-8");
		 bis.close();
		 
		 //断开连接，并不是必需的操作	
		 connection.disconnect();
		 return line;
	}
	
	
	//测试用示例

	
	public static void readContentFromPost() throws IOException {
		// Demonstration only: posts two URL-encoded sample fields to a fixed loopback URL with a
		// 30 second read timeout and prints each reply line, decoded with the platform default
		// charset rather than UTF-8.
		URL postUrl = new URL("http://127.0.0.1:8080/Tomcat8Test/FirstTestServerlet/"); //设置请求地址 
		HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
		connection.setReadTimeout(30000);		//设置读取内容的超时时间
		connection.setConnectTimeout(5000);		//设置连接内容的超时时间
		connection.setDoOutput(true);			//设置本次连接是可以写入的
		connection.setDoInput(true);			//设置本次连接是可以读取的
		connection.setRequestMethod("POST");	//设置请求方式为post
		connection.setUseCaches(false);			//POST不能使用缓存
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	//配置本次连接的Content-Type，配置为application/x-www-form-urlencoded的可以不用设置
		connection.connect(); //不是必需的，写入和读取时会自动请求
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());//获取下写入内容的流		
		String content = "account=" + URLEncoder.encode("aaaaa一个大肥人bbbbb", "UTF-8"); 			//拼接POST内容，注意参数要使用URLEncoder.encode(String str,"编码").编码不同造成从服务器端读取编码就不同
		content+="&pswd="+URLEncoder.encode("ccccc两个个大肥人ddddd", "UTF-8");
		out.writeBytes(content);//post的关键，写入参数
		out.flush();//写入并关闭流
		out.close();
		//接着就是读取返回结果
		//取得输入流，并将string读取处理打印。这里是BufferedReader，也可以用其他读取方式		
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line = "";
		while ((line = reader.readLine()) != null)
			System.out.println(line);
		reader.close();
		//断开连接，并不是必需的操作		
		connection.disconnect();
	}
	
	public String doSimplePost_Urlencoded2shapi(String url,String msg) throws IOException {
	
		URL postUrl = new URL(url); //设置请求地址 
		HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
		connection.setReadTimeout(TIMEOUT);	//设置读取内容的超时时间
		connection.setConnectTimeout(5000);	//设置连接内容的超时时间
		connection.setDoOutput(true);//设置本次连接是可以写入的
		connection.setDoInput(true);//设置本次连接是可以读取的
		connection.setRequestMethod("POST");//设置请求方式为post
		connection.setUseCaches(false);//POST不能使用缓存
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	//配置本次连接的Content-Type，配置为application/x-www-form-urlencoded的可以不用设置
		
	
		
		connection.connect(); //不是必需的，写入和读取时会自动请求
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());//获取下写入内容的流
		// msg goes out as its raw UTF-8 bytes under the form content type, so callers must pass an
		// already URL-encoded key=value body.
		out.write(msg.getBytes("utf-8"));
		out.close();
		//接着就是读取返回结果
		//取得输入流，按utf-8转换为字符串
		
		byte[] buf =new byte [5120];  
		int rlen=0;  
		ByteArrayOutputStream bos = new   ByteArrayOutputStream();		
		 BufferedInputStream bis =new BufferedInputStream(connection.getInputStream());  
		 while ((rlen=bis.read(buf))>0){  
			 bos.write(buf,0,rlen);   
		 }  
		 String line =new String(bos.toByteArray(),"utf-8");
		 bis.close();
		
		//断开连接，并不是必需的操作		
		connection.disconnect();
		return line;
	}
	
	public String doSimplePost_Utf8Text(String url,String msg) throws IOException {
		
		URL postUrl = new URL(url); //设置请求地址 
		HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
		connection.setReadTimeout(TIMEOUT);	//设置读取内容的超时时间
		connection.setConnectTimeout(5000);	//设置连接内容的超时时间
		connection.setDoOutput(true);//设置本次连接是可以写入的
		connection.setDoInput(true);//设置本次连接是可以读取的
		connection.setRequestMethod("POST");//设置请求方式为post
		connection.setUseCaches(false);//POST不能使用缓存
		connection.setInstanceFollowRedirects(true);
		// This method declares a text body with a UTF-8 charset, matching the bytes written below,
		// while the other posting methods declare a form body.
		connection.setRequestProperty("Content-Type", "application/text;charset=UTF-8");//注意要设置成utf-8
		
		
		
		
		connection.connect(); //不是必需的，写入和读取时会自动请求
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());//获取下写入内容的流
		out.write(msg.getBytes("utf-8"));
		out.close();
		//接着就是读取返回结果
		//取得输入流，按utf-8转换为字符串
		
		byte[] buf =new byte [5120];  
		int rlen=0;  
		ByteArrayOutputStream bos = new   ByteArrayOutputStream();		
		BufferedInputStream bis =new BufferedInputStream(connection.getInputStream());  
		while ((rlen=bis.read(buf))>0){  
			bos.write(buf,0,rlen);   
		}  
		String line =new String(bos.toByteArray(),"utf-8");
		bis.close();
		
		//断开连接，并不是必需的操作		
		connection.disconnect();
		return line;
	}
	
	
	
	
}
