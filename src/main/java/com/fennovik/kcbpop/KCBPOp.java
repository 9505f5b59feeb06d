/*
 * Binds Java to a native packet library through JNI. A static initializer loads the native
 * libraries once, when the class is first initialized, and every other member is a native method
 * implemented in that library. Callers get a numeric handle from KCBPOP_Init through a KCBPInt,
 * pass it as this_object to every other call, and release it with KCBPOP_Exit. As TestOP shows,
 * building a packet runs between KCBPOP_BeginWrite and KCBPOP_EndWrite, while reading one starts
 * with KCBPOP_PutKCBPPacket, then KCBPOP_RsOpen and row fetches. The shown callers treat integer
 * results as status codes, with 0 meaning success.
 */
package com.fennovik.kcbpop;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class KCBPOp {

	static // 在静态块中，加载库文件
	{
		// Starts from the Windows library names; the detection below replaces this value, and it
		// is reset to windows if reading the property throws.
		String sysName = "windows";
		//先判断系统类型
		try
		{
			sysName = System.getProperty("os.name");
			// A null os.name becomes a placeholder, so trim does not fail and the code takes the
			// non-Windows branch.
			if (sysName == null)
			{
				System.out.println("unkowned system, we will load as non-window system.");
				sysName = "unkowned system";
			}
			
			sysName = sysName.trim();
			
			// Only the first seven characters are compared, ignoring case, so "Windows 10" or
			// "WINDOWS Server" both become "windows"; shorter names such as "Linux" skip the check
			// and stay non-Windows.
			if(sysName.length() >= 7)
			{
				if(sysName.substring(0, 7).equalsIgnoreCase("windows"))sysName="windows";
			}
		}
		catch (Exception e)
		{
			// A SecurityException or any other failure while reading the property falls back to
			// the Windows library names.
			sysName = "windows";
		}
		
		try {
				// System.loadLibrary maps the bare name for the platform: on Windows it looks for
				// libKCBPPacketOpApiJNI.dll, and on Linux the JVM adds the lib prefix, so it looks
				// for libKCBPPacketOpApiJNI.so.
				if(sysName.equalsIgnoreCase("windows"))
				{
					System.loadLibrary("libKCBPPacketOpApiJNI");
				}
				else
				{
					System.loadLibrary("KCBPPacketOpApiJNI");
				}
				
			} 
			catch (SecurityException e) {
				// A SecurityException is only printed; it does not try the absolute-path fallback
				// below.
				System.out.println(e.getMessage());
				System.out.println("load libKCBPPacketOpApiJNI failed!");
			}
			catch (UnsatisfiedLinkError e) 
			{
				// When the library is not found on java.library.path, this fallback loads both
				// files by absolute path from the directory the class loader maps the empty
				// resource name to.
				try {
					// 生效库文件的路径，一般情况是工程class文件所在目录
					URL currentPath = KCBPOp.class.getClassLoader().getResource("");
					// A null resource URL, or a URL that is not a file: URI (for example a
					// location inside a jar), throws here and ends in the Exception handler.
					String root = new File(URI.create(currentPath
							.toExternalForm())).getAbsolutePath();
					if(sysName.equalsIgnoreCase("windows"))
					{
						loadDll(root);
					}
					else
					{
						loadSo(root);
					}
				} catch (Exception e1) {
					// No load failure is rethrown, so the class still initializes; any native
					// method then throws UnsatisfiedLinkError on its first call.
					System.out.println(e1.getMessage());
					System.out.println("load libKCBPPacketOpApiJNI failed!");
				} catch (UnsatisfiedLinkError e2){
					System.out.println(e2.getMessage());
					System.out.println("load libKCBPPacketOpApiJNI failed!");
				}
			}
			catch (Throwable e)
			{
				System.out.println("on loading libKCBPPacketOpApiJNI : "+e.getMessage());
			}
	}

	/**
	 * Writes the new native handle into handle.x. Callers read it with getX only after a 0 return.
	 */
	public native int KCBPOP_Init(KCBPInt handle); // 1、初始化
	public native int KCBPOP_Exit(long this_object); // 2、释放, 做完OP后,必须调用本方法
	public native int KCBPOP_PutKCBPPacket(long this_object, String szBuff); // 3、将KCBP报文放入OP中
	public native String KCBPOP_GetKCBPPacket(long this_object); // 4、取得KCBP报文
	public native int KCBPOP_GetKCBPPacketLen(long this_object); // 4.1,取得KCBP报文长度
	public native String KCBPOP_FetchKCBPPacket(long this_object, int nLen); // 4.2,取得nLen长度的KCBP报文,用于返回Blob数据
	public native String KCBPOP_GetValue(long this_object, String szTag); // 5、取得指定tag的值
	public native int KCBPOP_SetValueStr(long this_object, String szTag, String szVal);	// 5.1 设置值
	public native int KCBPOP_GetValueInt(long this_object, String szTag); // 5.2、取得指定tag的值
	public native int KCBPOP_SetValueInt(long this_object, String szTag, int value); // 6.1、设置int值
	public native long KCBPOP_GetValueInt64(long this_object, String szTag); // 6.1.1取int64
	public native int KCBPOP_SetValueInt64(long this_object, String szTag, long value); // 6.1.2设置int64
	public native double KCBPOP_GetValueDbl(long this_object, String szTag); // 6.2、取得double值
	public native int KCBPOP_SetValueDbl(long this_object, String szTag, double value);//6.3、设置double值
	public native char KCBPOP_GetValueChr(long this_object, String szTag); // 6.4、取得char值
	public native int KCBPOP_SetValueChr(long this_object, String szTag, char value); // 6.5、设置char值
	public native int KCBPOP_GetValueNum(long this_object); // 6、取得普通tag的个数
	public native String KCBPOP_GetValueByIndex(long this_object, int nIndex); // 7、取得第nIndex个普通tag的值
	public native String KCBPOP_GetValueNameByIndex(long this_object, int nIndex); // 8、取得第nIndex个普通tag的名称
	public native int KCBPOP_SetVal(long this_object, String valName, String szVal, int nValVisable); // 9、为KCBP包设置普通tag值
	public native String KCBPOP_GetVal(long this_object, String valName); // 10、取得一个普通值
	/**
	 * The numeric code comes back through errCode.x, and the message is the return value.
	 */
	public native String KCBPOP_GetErr(long this_object, KCBPInt errCode); // 11、取得返回编码及信息
	public native int KCBPOP_GetErrorCode(long this_object); // 11.1、取得返回编码
	public native String KCBPOP_GetErrorMsg(long this_object); // 11.2、取得返回信息
	/**
	 * colNames is one comma-separated string; TestOP passes a colCount of 3 with "CODE,LEVEL,MSG".
	 */
	public native int KCBPOP_RsCreate(long this_object, String rsName,
		int colCount, String colNames); // 12、创建结果集
	public native int KCBPOP_RsNewTable(long this_object, String rsName,
		int colCount, String colNames); // 12.0、生成新表，由于为应答时设置多表功能
	public native void KCBPOP_RsSetResultSet(long this_object, int resultSetIndex);// 12.1设置当前结果集,注：必须成功创建了结果集后才能设置
	public native void KCBPOP_RsSetRowNum(long this_object, int nRowNum);// 12.2设置当前结果集的行数,注：必须成功创建了结果集后才能设置
	

	/**
	 * Rows are built in a buffer: KCBPOP_RsAddRow starts one, the RsSetCol methods fill it, and
	 * KCBPOP_RsSaveRow commits it, in that order in TestOP.
	 */
	public native int KCBPOP_RsAddRow(long this_object); // 13、新增一行
	public native int KCBPOP_RsSaveRow(long this_object); // 14、将缓冲中的行写入结果集
	/**
	 * TestOP treats 0 as a fetched row and stops its read loop on the first nonzero result.
	 */
	public native int KCBPOP_RsFetchRow(long this_object); // 15、取结果集中的一行数据
	public native int KCBPOP_RsOpen(long this_object); // 16、打开结果集
	public native int KCBPOP_RsMore(long this_object); // 16.1、打开下一个结果集
	public native int KCBPOP_RsClose(long this_object); // 17、关闭结果集
	public native String KCBPOP_RsGetColNames(long this_object); // 18、取得所有列名,以逗号分隔
	/**
	 * TestOP passes column indexes from 1 up to the column count.
	 */
	public native String KCBPOP_RsGetColName(long this_object, int nColIndex); // 19、取得指定列名
	public native String KCBPOP_RsGetCursorName(long this_object); // 20、取得游标名称
	public native int KCBPOP_RsSetColByIndex(long this_object, int nColIndex,
		String szColVal); // 21、设置第colIndex列的值
	public native String KCBPOP_RsGetColByIndex(long this_object, int nColIndex); // 22、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColByName(long this_object, String colName,
		String szColVal); // 23、设置指定colName值
	public native String KCBPOP_RsGetColByName(long this_object, String colName); // 24、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColByNameInt(long this_object, String colName,
		int nColVal); // 25、设置指定colName值
	public native int KCBPOP_RsGetColByNameInt(long this_object, String colName); // 26、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColByNameInt64(long this_object, String colName,
		long nColVal); // 25、设置指定colName值
	public native long KCBPOP_RsGetColByNameInt64(long this_object, String colName); // 26、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColByNameDbl(long this_object, String colName,
		double nColVal); // 27、设置指定colName值
	public native double KCBPOP_RsGetColByNameDbl(long this_object, String colName); // 28、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColByNameChr(long this_object, String colName,
		char nColVal); // 29、设置指定colName值
	public native char KCBPOP_RsGetColByNameChr(long this_object, String colName); // 30、取得当前游标指向的结果集中的指定列的值
	public native int KCBPOP_RsSetColNameList(long this_object, String szColNameList); // 31、设置列名列表
	public native int KCBPOP_RsSetValByIndex(long this_object, int nIndex,
		String colName, int nColVal); // 32、设置第nIndex行,colName列,colVal列的值
	public native int KCBPOP_RsSetValByName(long this_object, String colName,
		String rowIndexName, int nColVal); // 33、设置第rowIndex行,colName列,colVal列的值
	public native String KCBPOP_RsGetValByIndex(long this_object, int nIndex); // 34、取得当前行第nIndex列的值
	public native String KCBPOP_RsGetValByName(long this_object, String colName); // 35、取得当前行colName列的值
	public native int KCBPOP_RsGetRowNum(long this_object); // 36、取得当前游标指向的结果集中的行数
	public native int KCBPOP_RsGetColNum(long this_object); // 37、取得当前游标指向的结果集中的列数
	public native int KCBPOP_RsGetTableColNum(long this_object, int nIndex); // 38、取得指定index结果集中的列数
	public native int KCBPOP_RsGetTableRowNum(long this_object, int nIndex); // 39、取得指定index结果集中的行数

	/**
	 * In TestOP, system parameters and tables are written only between this call and
	 * KCBPOP_EndWrite, and the packet is read back after EndWrite.
	 */
	public native int KCBPOP_BeginWrite(long this_object); // 40、开始写入KCBP包
	public native int KCBPOP_EndWrite(long this_object); // 41、写入KCBP包结束，使之生效
	public native int KCBPOP_GetCommLen(long this_object); // 42、获取kcbpop中的数据总长度


	public native boolean KCBPOP_EndOfTran(long this_object); // 43、op是否至少进行过一次KCBPOP_PutKBPPacket和 KCBPOP_BeginWrite
	public native int KCBPOP_SetSystemParam(long this_object, int nParam,
		String szVal); // 44、设置kcbp系统参数,注意KCBP_SYSTEM_PARAM_LBM不能在写请求的情况下进行设置
	public native String KCBPOP_GetSystemParam(long this_object, int nParam); // 45、取得指定的kcbp系统参数
	public native void KCBPOP_FreeCommArea(long this_object); // 46、释放KCBP数据包区域(包括请求时放入的包，以及应答中的数据包)

	// 如果包含低位字库的windows库名称做了改动，
	// 请在此处写入该方法
	private static void loadDll(String root) throws SecurityException,
			UnsatisfiedLinkError {
		// Loads the base library before the JNI wrapper, so it is already present when the wrapper
		// loads. Both files must sit directly in root with the .dll suffix, and a missing file
		// throws UnsatisfiedLinkError to the caller.
		String separator = System.getProperty("file.separator");
		// 第一个生效库文件的全路径
		System.load(root + separator + "KCBPPacketOpApi.dll");
		// 第二个生效库文件的全路径
		System.load(root + separator + "libKCBPPacketOpApiJNI.dll");
	}

	// 如果包含低位字库的linux库名称做了改动，
	// 请在此处写入该方法
	private static void loadSo(String root) throws SecurityException,
			UnsatisfiedLinkError {
		// Uses the same order as loadDll, with .so files; the base library name has no lib prefix,
		// but the JNI one does.
		String separator = System.getProperty("file.separator");
		System.load(root + separator + "KCBPPacketOpApi.so");
		System.load(root + separator + "libKCBPPacketOpApiJNI.so");
	}

}
