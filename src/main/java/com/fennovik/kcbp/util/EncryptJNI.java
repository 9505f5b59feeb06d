/*
 * Wraps native AES and RC5 routines behind Java methods that tolerate null input. The static block
 * loads the libraries at most once per JVM by checking the system property _KCBPEncodeloaded and
 * setting it after a successful load. Each library file is taken from the classpath root, copied
 * there from a classpath resource when it is absent. The RC5 wrappers pass type 2 for the plain
 * names and type 1 for names ending in 1.
 */
package com.fennovik.kcbp.util;

import com.fennovik.frame.util.LogUtil;
import com.fennovik.kcas.client.FnAuthCli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EncryptJNI {
	
	static{
			boolean loaded = false;
			String s = System.getProperty("_KCBPEncodeloaded");
    		if("true".equals(s))
    		{
    			loaded = true;
    		}
    		
    		if(loaded == false)
    		{
    			String osName = "windows";
    			// This read is outside the try, so an absent os.name makes trim() throw
    			// NullPointerException and fails class initialization.
    			osName = System.getProperty("os.name");
	            osName = osName.trim();
	            if(osName.length()>=7 && osName.substring(0, 7).equalsIgnoreCase("windows")) osName="windows";
				try {
					if( osName.equalsIgnoreCase("windows")){
						loadDll();
					}
					else{
						loadSo();
					}
	    			// Set only after every library in the chosen list has loaded; if any load
	    			// fails, the property stays unset and a later initialization tries again.
	    			System.setProperty("_KCBPEncodeloaded", "true");
				} catch (Exception ex) {
					LogUtil.error("load libKCBPCliJNI failed :"+ ex.getMessage());
				}
    			
    		}
	}	

	/**
	 * The AES natives are reached only through AESEncrypt and AESDecrypt, while the long-taking
	 * RC5Encrypt1 and RC5Decrypt1 are public overloads of the String-key wrappers below.
	 */
	private native String AESEncrypt1(long AesEncryptorId, String originalPwd);
	private native String AESDecrypt1(long AesEncryptorId, String encodedPwd);
	public native String RC5Encrypt1(long AesEncryptorId, String originalPwd);
	public native String RC5Decrypt1(long AesEncryptorId, String encodedPwd);
	
	private native String RC5Encrypt(String key, int type, String sSource);
	private native String RC5Decrypt(String key, int type, String sSource);
	

	//加密
	public String AESEncrypt(long AesEncryptorId, String originalPwd) {
		String encodedPwd = null;
		// Null input returns "" without a native call; if the native call throws, the error is
		// logged and null is returned.
		if( null==originalPwd ) return "";
		try {
			encodedPwd = AESEncrypt1(AesEncryptorId, originalPwd);
		} catch (Exception e) {
			LogUtil.error("[AESEncrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return encodedPwd;
	}

	//解密
	public String AESDecrypt(long AesEncryptorId, String encodedPwd) {
		String originalPwd = null;
		if( null==encodedPwd ) return "";
		try {
			originalPwd = AESDecrypt1(AesEncryptorId, encodedPwd);
		} catch (Exception e) {
			LogUtil.error("[AESDecrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return originalPwd;
	}	

	//加密
	public String RC5Encrypt(String key, String originalPwd) {
		String encodedPwd = null;
		// A null or empty key, or null text, returns ""; otherwise type 2 goes to the native call,
		// and an exception yields null.
		if( null==key || "".equals(key)  || null==originalPwd ) return "";
		try {
			encodedPwd = RC5Encrypt(key, 2, originalPwd);
		} catch (Exception e) {
			LogUtil.error("[RC5Encrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return encodedPwd;
	}	
	
	//加密
	public String RC5Encrypt1(String key, String originalPwd) {
		String encodedPwd = null;
		if( null==key || "".equals(key)  || null==originalPwd ) return "";
		try {
			// Same checks as RC5Encrypt, but passes type 1.
			encodedPwd = RC5Encrypt(key, 1, originalPwd);
		} catch (Exception e) {
			LogUtil.error("[RC5Encrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return encodedPwd;
	}	
	
	//解密
	public String RC5Decrypt(String key, String encodedPwd) {
		String originalPwd = null;
		if( null==key || "".equals(key)  || null==encodedPwd ) return "";
		try {
			// Type 2 pairs with RC5Encrypt, and the type-1 variant is RC5Decrypt1.
			originalPwd = RC5Decrypt(key, 2, encodedPwd);
		} catch (Exception e) {
			LogUtil.error("[RC5Decrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return originalPwd;
	}	
	
		
	
	//解密
	public String RC5Decrypt1(String key, String encodedPwd) {
		String originalPwd = null;
		if( null==key || "".equals(key)  || null==encodedPwd ) return "";
		try {
			originalPwd = RC5Decrypt(key, 1, encodedPwd);
		} catch (Exception e) {
			LogUtil.error("[RC5Decrypt] error: " + e.getMessage());
			e.printStackTrace();
		}		
		return originalPwd;
	}	
	
	/**
	 * The target is the classpath root plus "/" + libname + type, so loadJar("encrypt", ".dll")
	 * reads resource /encrypt.dll and writes <root>/encrypt.dll. An existing file is reused and
	 * never overwritten, and a freshly copied one is marked for deletion at exit. System.load runs
	 * even when neither file nor resource exists, and then throws UnsatisfiedLinkError.
	 */
	private static void loadJar(String libname,String type ) throws IOException,SecurityException, UnsatisfiedLinkError {
		String separator= "/";													//文件分割字符
		String filename = separator + libname + type;	//文件名
		String tmpdir = EncryptJNI.class.getClassLoader().getResource("").getPath();		//运行目录
		File loaddir = new File( tmpdir );
		if(!loaddir.exists()) loaddir.mkdir();									//创建运行目录
		File jni = new File(tmpdir + separator +libname + type);				//so或dll文件名
		if( !jni.exists() ){													//创建文件
			if( EncryptJNI.class.getResource(filename) != null ){
				InputStream in = EncryptJNI.class.getResourceAsStream(filename);
				FileOutputStream out = new FileOutputStream(jni);
				byte[] buf = new byte[1024];
	
				int i;
				while( (i=in.read(buf))!= -1 ){
					out.write(buf, 0, i);
				}
				in.close();
				out.close();
				jni.deleteOnExit(); 
			}
		}
		System.load( jni.toString() );
	}
	
	private static void loadDll()throws SecurityException, UnsatisfiedLinkError,IOException {
		loadJar("KDEncodeCli",".dll");
		loadJar("encrypt",".dll");
		loadJar("EncryptJNI",".dll");
	}
	
	private static void loadSo()throws SecurityException, UnsatisfiedLinkError,IOException {
		loadJar("libencrypt",".so");
		loadJar("libEncryptJNI",".so");
	}
	
	public static void main( String[] args ){
		// for test
		EncryptJNI encryptJNI = new EncryptJNI();
		// main can call the private native RC5Decrypt directly because it runs inside the class.
		String sKey = encryptJNI.RC5Decrypt("8888", 1, "pIdcJQN+7mI=");
		System.out.println(sKey);
		sKey = encryptJNI.RC5Decrypt("54065386", 1, "pIdcJQN+7mI=");
		System.out.println(sKey);
		sKey = encryptJNI.RC5Decrypt("123456", 1, "pIdcJQN+7mI=");
		System.out.println(sKey);
		
		
		sKey = encryptJNI.RC5Decrypt1("Token", "wWn+FnCtzKk=");
		System.out.println(sKey);
		
		
		sKey = encryptJNI.RC5Decrypt("28438769", "GHUqzk5mYGA=");
		System.out.println(sKey);
		
		
		// Creating FnAuthCli triggers that class's own static library loading.
		FnAuthCli fnAuthCli = new FnAuthCli();
    	String randomNo = fnAuthCli.createRandomNo();
    	System.out.println(randomNo);    	
		
		
		Calendar now = Calendar.getInstance();
		Date date = now.getTime();
		now.add(Calendar.YEAR, 1);
		Date expDate = now.getTime();
		// yyMMdd gives six digits and yyMMddHHmmss gives twelve, with expDate one year after date.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat expFormatter = new SimpleDateFormat("yyMMddHHmmss");
		String time = formatter.format(date);
		System.out.println(time);
		System.out.println(expFormatter.format(expDate));
		
		
		int i = 8888;
		// 8888 is 0x22b8, so this prints "22b8", and the next format pads it to
		// "00000000000022b8".
		String newString = Integer.toHexString( i);
		System.out.println(newString);
		newString = String.format("%016x", 8888);
		System.out.println(newString);
	}

}
