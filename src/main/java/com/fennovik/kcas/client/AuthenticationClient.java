/*
 * Loads a native library when the class is first initialized and exposes two static native methods
 * whose bodies live in that library. The static block normalizes the OS name and tries the JVM
 * library path. Only on a link error does it load a fixed list of files by absolute path from the
 * classpath root, using Windows or other-OS names. Failures caught here are printed rather than
 * thrown, so a missing library surfaces as UnsatisfiedLinkError on the first native call. main
 * calls CheckUserTicket with sample values.
 */
package com.fennovik.kcas.client;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class AuthenticationClient {
	static{
			// Starts as "windows" so an exception while reading the property still picks the
			// Windows branch; a null property instead becomes a non-Windows name.
			String osName = "windows";
			try{
				osName = System.getProperty("os.name");
				if( osName==null ){
					System.out.println("unkowned system, we will load as non-window system.");
					osName = "unkowned system";
				}
				
				osName = osName.trim();
				// A case-insensitive match on the first seven characters turns "Windows Server"
				// into "windows"; "Linux" has only five characters and takes the non-Windows path.
				if(osName.length()>=7 && osName.substring(0, 7).equalsIgnoreCase("windows")) osName="windows";
			}
			catch(Exception e)
			{
				osName = "windows";
			}
			try {
				if( osName.equalsIgnoreCase("windows")){
					// loadLibrary searches java.library.path and maps the name per platform, e.g.
					// AuthenticationClientJNI2.dll on Windows or libAuthenticationClientJNI2.so on
					// Linux.
					System.loadLibrary("AuthenticationClientJNI2");
				}
				else{
					System.loadLibrary("AuthenticationClientJNI2");
				}		
			} catch (SecurityException e) {			
				System.out.println(e.getMessage());
				System.out.println("load AuthenticationClientJNI failed!");
			} catch (UnsatisfiedLinkError se){			
				try {
					// getResource("") gives the classpath root; if it is null or not a file: URL,
					// as inside a jar, the conversion throws and is caught below with nothing
					// loaded.
					URL url = AuthenticationClient.class.getClassLoader().getResource("");
					String path = new File(URI.create(url.toExternalForm())).getAbsolutePath();
					if( osName.equalsIgnoreCase("windows")){
						loadDll( path );
					}
					else{
						loadSo( path );
					}
				} catch (Exception e) {			
					System.out.println(e.getMessage());
					System.out.println("load AuthenticationClientJNI2 failed!");
				} catch (UnsatisfiedLinkError e) {			
					System.out.println(e.getMessage());
					System.out.println("load AuthenticationClientJNI2 failed!");
				}	
			}
			catch(Throwable t)
			{
				System.out.println("on loading AuthenticationClientJNI2 : "+t.getMessage());
			}
	}	
	public native static String UserLogin(String userId, long param1);
	public native static int CheckUserTicket(String userId, String ticketType, String ticketContent, String platformId);

	/**
	 * Loads the files in the listed order, and the first missing or failing file throws
	 * UnsatisfiedLinkError and stops the chain, leaving earlier files loaded. A data model other
	 * than "32" or "64", or none at all, loads nothing and raises no error.
	 */
	private static void loadDll( String path )throws SecurityException, UnsatisfiedLinkError {
		String separator= System.getProperty("file.separator");
		String archDataModel = System.getProperty("sun.arch.data.model");
		if( "32".equals(archDataModel) ){
			System.load( path + separator + "libidea.dll" );
			System.load( path + separator + "libidea1.dll" );
			System.load( path + separator + "libzlib1.dll" );
			System.load( path + separator + "libzlib.dll" );
			
			System.load( path + separator + "libeay32.dll" );
		    System.load( path + separator + "SSLeay32.dll" );
			
			System.load( path + separator + "libdes.dll" );
			System.load( path + separator + "libzip.dll" );
			
			System.load( path + separator + "kcbpcrypt.dll" );
			
			System.load( path + separator + "kcxpapi.dll" );
			System.load( path + separator + "KCBPCli.dll" );
			System.load( path + separator + "KDEncodeCli.dll" );
			
			System.load( path + separator + "encrypt.dll" );
			System.load( path + separator + "comclient.dll" );
			System.load( path + separator + "AuthenticationClient.dll" );
			System.load( path + separator + "AuthenticationClientJNI2.dll" );
		}
		else if( "64".equals(archDataModel) ){
			System.load( path + separator + "libidea.dll" );
			System.load( path + separator + "libidea1.dll" );
			System.load( path + separator + "libzlib1.dll" );
			System.load( path + separator + "libzlib.dll" );
			
			System.load( path + separator + "libeay64.dll" );
		    System.load( path + separator + "SSLeay64.dll" );
			
			System.load( path + separator + "libdes.dll" );
			System.load( path + separator + "libzip.dll" );
			
			System.load( path + separator + "kcbpcrypt.dll" );
			
			System.load( path + separator + "kcxpapi.dll" );
			System.load( path + separator + "KCBPCli.dll" );
			
			System.load( path + separator + "encrypt.dll" );
			System.load( path + separator + "comclient.dll" );
			System.load( path + separator + "AuthenticationClient.dll" );
			System.load( path + separator + "AuthenticationClientJNI2.dll" );
		}
		
	}
	
	/**
	 * Used for every non-Windows OS without checking the data model.
	 */
	private static void loadSo( String path )throws SecurityException, UnsatisfiedLinkError {
		String separator= System.getProperty("file.separator");
		System.load( path + separator + "libidea.so" );
		System.load( path + separator + "libidea1.so" );
		System.load( path + separator + "libzlib1.so" );
		System.load( path + separator + "libzlib.so" );
		
		
		System.load( path + separator + "libdes.so" );
		System.load( path + separator + "libkcbpcrypt.so" );
		
		System.load( path + separator + "libkcxpmq.so" );
		System.load( path + separator + "libkcbpcli.so" );
		
		System.load( path + separator + "encrypt.so" );
	}
	
	public static void main( String[] args ){
		// for test
		
		String archDataModel = System.getProperty("sun.arch.data.model");
		System.out.println(archDataModel);
		
		String userId = "8888";
		String ticketType = "2";
		String ticketContent = "F3rSDL6q1kC/gzytV1IFN0F+62UGrj0RL+S4cO4k1ag=#jCtF+GFgITXJ1BUQZGzR9P/fVLObVve1wzWK65QN/DzghEnHpR/40YfeSTHWAVDMc5uGFBFAbLfQQoHLXWPLgMFo5vTLH6X63si3lhbZLaoiJJfHYeHW54lg2evXhGvYgu23aKKWKlAhUJ7nc1FcJQ==####10";
		int ret = CheckUserTicket( userId, ticketType, ticketContent, "" );
		System.out.println(ret);
	}
	
}
