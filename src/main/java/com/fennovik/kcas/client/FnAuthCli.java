/*
 * Uses the same loading scheme as the authentication client, but for the FnAuthCliJNI library: it
 * normalizes the OS name, tries the JVM library path, and on a link error loads four files by
 * absolute path from the classpath root. The natives are instance methods, so callers create an
 * FnAuthCli and call them directly or through three wrappers that fix the numeric arguments. main
 * decrypts a sample value and prints it.
 */
package com.fennovik.kcas.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

public class FnAuthCli {
	static{
				String osName = "windows";
				try
				{
					osName = System.getProperty("os.name");
					if( osName==null ){
						System.out.println("unkowned system, we will load as non-window system.");
						osName = "unkowned system";
					}
					
					osName = osName.trim();
					// For example, "Windows Server" becomes "windows", while shorter or different
					// names such as "Linux" take the non-Windows branch.
					if(osName.length()>=7 && osName.substring(0, 7).equalsIgnoreCase("windows")) osName="windows";
				}
				catch(Exception e)
				{
					osName = "windows";
				}
					
				try {
					if( osName.equalsIgnoreCase("windows")){
						System.loadLibrary("FnAuthCliJNI");
					}
					else{
						System.loadLibrary("FnAuthCliJNI");
					}
				} catch (SecurityException se) {
					System.out.println(se.getMessage());
					System.out.println("load FnAuthCliJNI failed!");
				} catch (UnsatisfiedLinkError ule){
					try {
						// If the classes come from a jar, or the root URL is null, the URI or File
						// conversion throws and is caught below.
						URL url = FnAuthCli.class.getClassLoader().getResource("");
						String path = new File(URI.create(url.toExternalForm())).getAbsolutePath();
						if( osName.equalsIgnoreCase("windows")){
							loadDll( path );
						}
						else{
							loadSo( path );
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
						System.out.println("load FnAuthCliJNI failed!");
					} catch (UnsatisfiedLinkError e) {
						System.out.println(e.getMessage());
						System.out.println("load FnAuthCliJNI failed!");
					}	
				}
				catch(Throwable t){
					System.out.println("on loading FnAuthCliJNI : "+t.getMessage());
				}

	}	
	public native String fnCreateRandomNo(int iRandomNoLen);
	public native String fnRsaEncrypt(int type, String sSource, int iBase64Enc);
	public native String fnEncryptPswInfo(int type, String sPsw, String sMacKey,String sPswKey);
	public native String fnAesDecrypt(int type, String encryptedPwd, String encryptionKey);
	public native String fnRc5Encrypt(int type, String sSource, String sKey);
	public native String fnRc5Decrypt(int type, String sSource, String sKey);
	public native String fnMakeTicketInfo(String ticketContent, String ticketType, String userId, String clientIp);
	
	/**
	 * Loads the files in this order, and an UnsatisfiedLinkError on any one stops the rest.
	 */
	private static void loadDll( String path )throws SecurityException, UnsatisfiedLinkError, IOException{
		String separator= System.getProperty("file.separator");
		System.load( path + separator + "KDEncodeCli.dll" );
		System.load( path + separator + "encrypt.dll" );
		System.load( path + separator + "FnAuthCli.dll" );
		System.load( path + separator + "FnAuthCliJNI.dll" );
	}
	
	/**
	 * The .so names mix lib-prefixed and unprefixed forms, and System.load uses each exactly as
	 * written.
	 */
	private static void loadSo( String path )throws SecurityException, UnsatisfiedLinkError, IOException{
		String separator= System.getProperty("file.separator");
		System.load( path + separator + "KdEncodeCli.so" );
		System.load( path + separator + "libencrypt.so" );
		System.load( path + separator + "FnAuthCli.so" );
		System.load( path + separator + "libFnAuthCliJNI.so" );
	}
	
	/**
	 * Always passes 16 as the length argument.
	 */
	public String createRandomNo(){
		return this.fnCreateRandomNo(16);
	}

	/**
	 * Fixes the first argument to 1024 and the last to 16.
	 */
	public String rsaEncrypt( String sSource ){
		return this.fnRsaEncrypt(1024, sSource, 16);
	}
	
	/**
	 * Fixes the type argument to 1024.
	 */
	public String encryptPswInfo( String sPsw, String sMacKey, String sPswKey ){
		return this.fnEncryptPswInfo(1024, sPsw, sMacKey, sPswKey );
	}
	
	public static void main( String[] args ){
		// for test
		FnAuthCli jni = new FnAuthCli();
		String strRet = jni.fnAesDecrypt(1024,
				"vRW0RFHEt+DoPgSBsW5kKKqb72hJ9lLwImZwvWftqvtsbYQuPHi3X0KL9UdWX+MbMu/MNpDqaoTjWJqMFPu+fIlrwgpzOGWkEedHKMHbV/jKYnfsU7QkYylXIMSrgIC3d85olQ495UNoYbe5cpMvwQ=",
				"74099274");
		System.out.println(strRet);
	}
	
}
