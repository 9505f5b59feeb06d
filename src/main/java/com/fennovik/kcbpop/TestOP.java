/*
 * Runs four standalone examples of the native packet API from main: building an answer packet with
 * two tables, parsing a canned answer string, building a request with plain fields, and parsing a
 * canned request. Each example creates its own KCBPOp, gets a handle from KCBPOP_Init through a
 * KCBPInt, and calls KCBPOP_Exit on its full path, so no handle is shared between examples.
 * Results are only printed to standard output.
 */
package com.fennovik.kcbpop;

/**
 * KCBP-OP使用范例
 * 
 */
public class TestOP {
	/**
	 * Canned answer packet that ParseAns loads with KCBPOP_PutKCBPPacket.
	 */
	static String g_szAnswer = "013000000000000000003010050100501005000C2906B84CKCXP00  GV2gODkBbGg=4E5DE035001005000000000001LBMTest100665000000          122_CA=2.3&_SYSID=1005&_ENDIAN=0&_RS_1=MESSAGE;3;LEVEL,CODE,MSG;1&_1=0,0,OK&_EORS_1=1&_RS_2=RESULT;4;gddm,gdxm,text,yybdm;2&_BLOB_2_4=_BASE64__BLOB_2_4&_BASE64__BLOB_2_4=MTAwMQ@3D@3D&_2=GDDM:6000000,王小明23000,2020,_BLOB_2_4&_BLOB_3_4=_BASE64__BLOB_3_4&_BASE64__BLOB_3_4=MTAwMQ@3D@3D&_3=GDDM:6000001,王小明23000,2020,_BLOB_3_4&_BLOB_4_4=_BASE64__BLOB_4_4&_BASE64__BLOB_4_4=MTAwMQ@3D@3D&_4=GDDM:6000002,王小明23000,2020,_BLOB_4_4&_BLOB_5_4=_BASE64__BLOB_5_4&_BASE64__BLOB_5_4=MTAwMQ@3D@3D&_5=GDDM:6000003,王小明23000,2020,_BLOB_5_4&_BLOB_6_4=_BASE64__BLOB_6_4&_BASE64__BLOB_6_4=MTAwMQ@3D@3D&_6=GDDM:6000004,王小明23000,2020,_BLOB_6_4&_EORS_2=6&_RC=6&_CC=4&_TL=3:1;4:5;";
	/**
	 * Canned request packet that ParseReq loads; it carries the orgid, custaccount and funcid
	 * fields that TestMakeReq sets.
	 */
	static String g_szReq = "012000000000000000003000000000000000112233445566                                              L010100100054000000          000_CA=2.3&&orgid=0002&custaccount=4902045&funcid=getinfo";
	
	/**
	 * Builds an answer: system parameters come first, then a first table and a second one from
	 * KCBPOP_RsNewTable, all inside BeginWrite/EndWrite; the finished packet is read back only
	 * after EndWrite.
	 */
	static void TestMakeAns()
	{
		int ret = -1;
		long objAns = -1;
		KCBPInt handle =  new KCBPInt();
		
		KCBPOp pKCBPOp = new KCBPOp();
		// 1、初始化
		if( ( ret = pKCBPOp.KCBPOP_Init(handle) ) != 0)
		{
			System.out.println("Init kcbp OP failed.");
			return;
		}
		else
		{
			System.out.println("Init kcbp OP success!.\n");
			// objAns keeps -1 unless Init returned 0; every later call uses this value.
			objAns = handle.getX();
		}
		
		// 2、开始写入数据
		pKCBPOp.KCBPOP_BeginWrite(objAns);

		// 3、设置系统参数lbm和生成方式和返回码
		pKCBPOp.KCBPOP_SetSystemParam(objAns, 6,"L0101001");
		pKCBPOp.KCBPOP_SetSystemParam(objAns, 5, "3");

		// 4、构造表
		pKCBPOp.KCBPOP_RsCreate(objAns, "MSG", 3, "CODE,LEVEL,MSG");
		// Each row follows AddRow, then column setters by name, then SaveRow; the integer setter
		// fills CODE and LEVEL.
		pKCBPOp.KCBPOP_RsAddRow(objAns);
		pKCBPOp.KCBPOP_RsSetColByNameInt(objAns, "CODE", 0);
		pKCBPOp.KCBPOP_RsSetColByNameInt(objAns, "LEVEL", 1);
		pKCBPOp.KCBPOP_RsSetColByName(objAns, "MSG", "查询成功");
		pKCBPOp.KCBPOP_RsSaveRow(objAns);

		// 5、构造结果集返回数据
		pKCBPOp.KCBPOP_RsNewTable(objAns, "DATA", 3, "gddm,xm,text");
		pKCBPOp.KCBPOP_RsAddRow(objAns);
		pKCBPOp.KCBPOP_RsSetColByName(objAns, "gddm", "GDDM:6000002");
		pKCBPOp.KCBPOP_RsSetColByName(objAns, "xm", "王小明23000");
		pKCBPOp.KCBPOP_RsSetColByName(objAns, "text", "2010");
		pKCBPOp.KCBPOP_RsSaveRow(objAns);
		
		pKCBPOp.KCBPOP_RsClose(objAns);

		// 6、结束写入数据
		pKCBPOp.KCBPOP_EndWrite(objAns);

		// 7、以下代码为取用KCBP应答包数据等
		int nLen = -1;
		nLen = pKCBPOp.KCBPOP_GetKCBPPacketLen(objAns); // 取得包的完整长度
		String szBuff = "";
		szBuff = pKCBPOp.KCBPOP_GetKCBPPacket(objAns); // 获得KCBP应答包数据
		if (szBuff.length() != 0) {
			System.out.println("SIZE:" + szBuff.length() + "\r\nPACKAGE:"
					+ szBuff);
		}
		// 8、释放资源
		pKCBPOp.KCBPOP_Exit(objAns);
	}
	
	/*
	 * 1.检查MESSAGE结果集，异常退出。
	 * 2.获取下一个结果集RESULT，显示所有行。
	 * 3.请注意RESULT表中yybdm是BLOB字段，结果请留心。
	 */
	static void ParseAns()
	{
		int nRet = -1;
		long objAns = -1;
		KCBPInt handle =  new KCBPInt();
		
		KCBPOp pKCBPOp = new KCBPOp();
		// 1、初始化
		if( ( nRet = pKCBPOp.KCBPOP_Init(handle) ) != 0)
		{
			System.out.println("Init kcbp OP failed.");
			return;
		}
		else
		{
			System.out.println("Init kcbp OP success!.\n");
			objAns = handle.getX();
		}
		
		// 以下代码在设置了包数据后进行
		nRet = pKCBPOp.KCBPOP_PutKCBPPacket(objAns,g_szAnswer);
		if(nRet != 0)
			return;
		// 2、打开所有结果集
		nRet = pKCBPOp.KCBPOP_RsOpen(objAns);
		if(nRet != 0)
			return;
		// 3、获取结果集MESSAGE
		nRet = pKCBPOp.KCBPOP_RsFetchRow(objAns);
		if(nRet != 0)
			return;
		String szColNames = pKCBPOp.KCBPOP_RsGetColNames(objAns);
		// contains is a substring test on the comma-separated names, so any column name that
		// includes MSG also matches.
		if(szColNames.contains("MSG"))
		{	// 存在名称为MSG的列，则检查CODE 是否异常
			String szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"CODE");
			// CODE is parsed as an int; a non-numeric value throws NumberFormatException out of
			// the method.
			if(Integer.parseInt(szTmp) !=0)
			{
				System.out.println("CODE:" + szTmp);
				// 获取真实信息
				szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"LEVEL");
				System.out.println("LEVEL:" + szTmp);
				szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"MSG");
				System.out.println("MSG:" + szTmp);
			}
		}
		else
		{	// 对应应答错误信息
			String szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"CODE");
			if(nRet!=0)
				return;
			if(Integer.parseInt(szTmp) !=0)
			{
				System.out.println("CODE:" + szTmp);
				// 获取真实信息
				szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"LEVEL");
				System.out.println("LEVEL:" + szTmp);
				szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"MSG");
				System.out.println("MSG:" + szTmp);
			}
			else
			{
				// 正确返回，没有MESSAGE表
				szTmp = pKCBPOp.KCBPOP_RsGetColByName(objAns,"MSG");
				System.out.println("MSG:" + szTmp);
			}
		}
		// Moves to the next result set. A nonzero status means there is none, and the handle is
		// released before returning.
		nRet = pKCBPOp.KCBPOP_RsMore(objAns);
		// 非0则表示没有更多的结果集了。
		if(nRet != 0)
		{
			pKCBPOp.KCBPOP_Exit(objAns);
			return;
		}
			
		// 6、处理更多的结果集数据
		
		int nColCount = -1;
		// The column count is read once and reused for every row of this result set.
		nColCount = pKCBPOp.KCBPOP_RsGetColNum(objAns);
		
		// Names are split on commas and trimmed only to print the header line.
		String colNames[] = pKCBPOp.KCBPOP_RsGetColNames(objAns).split(",");
		for(int i = 0;i < colNames.length;i++)
		{
			System.out.print(colNames[i].trim());
			System.out.print("\t");
		}
		
		System.out.println("\n-----------------------------------------------------------------------------");
			
		while(true)
		{
			nRet = pKCBPOp.KCBPOP_RsFetchRow(objAns);
			if(nRet != 0)
				break;
			// Columns are addressed from 1 to nColCount, so index 1 is the first column.
			for(int i = 1;i <= nColCount;i++)
			{	// 遍历所有的列
				String szName = pKCBPOp.KCBPOP_RsGetColName(objAns,i);
				String szDat = pKCBPOp.KCBPOP_RsGetColByName(objAns,szName);
				// A by-name value that contains _BLOB_ is a reference, so the column is read again
				// with RsGetValByName.
				if(szDat.contains("_BLOB_"))
				{
					// 取得该列的Blob数据
					szDat = pKCBPOp.KCBPOP_RsGetValByName(objAns,szName);
				}
				System.out.print(szDat + "\t");	//显示每一列数据
				
			}
			System.out.print("\r\n");	//回车换行
		}
		// 关闭所有结果集视图
		pKCBPOp.KCBPOP_RsClose(objAns);
		// 释放资源
		pKCBPOp.KCBPOP_Exit(objAns);
	}

	/**
	 * Builds a request: system parameters are set inside BeginWrite/EndWrite, and the plain fields
	 * are set with KCBPOP_SetValueStr after EndWrite.
	 */
	static void TestMakeReq()
	{
		int nRet = -1;
		long objReq = -1;
		KCBPInt handle =  new KCBPInt();
		
		KCBPOp pKCBPOp = new KCBPOp();
		// 1、初始化
		if( ( nRet = pKCBPOp.KCBPOP_Init(handle) ) != 0)
		{
			System.out.println("Init kcbp OP failed.");
			return;
		}
		else
		{
			System.out.println("Init kcbp OP success!.\n");
			objReq = handle.getX();
		}
		
		// 2、开始写入数据
		pKCBPOp.KCBPOP_BeginWrite(objReq); 
		// 3、设置系统参数lbm和生成方式
		pKCBPOp.KCBPOP_SetSystemParam(objReq, 6,"L0101001");
		pKCBPOp.KCBPOP_SetSystemParam(objReq, 1, "112233445566");
		pKCBPOp.KCBPOP_SetSystemParam(objReq, 5, "2");
		pKCBPOp.KCBPOP_EndWrite(objReq);
		// 4、设置业务对应的普通域
		// 例如：
		// 机构编号
		pKCBPOp.KCBPOP_SetValueStr(objReq, "orgid", "0002");
		// 客户账号
		pKCBPOp.KCBPOP_SetValueStr(objReq, "custaccount", "4902045");
		// 功能号
		pKCBPOp.KCBPOP_SetValueStr(objReq, "funcid", "getinfo");
		// 注意，在使用KCBPOP_SetValueXxx系列函数设置业务域时，不再需要再使用KCBPOP_RsCreate创建结果集表头域。
		// 如果需要请使用KCBPOP_SetVal添加业务域

		// 5、以下代码为取用KCBP请求包数据等
		int nLen = -1;
		nLen = pKCBPOp.KCBPOP_GetKCBPPacketLen(objReq); // 取得包的完整长度
		// Read after all fields are set, so the packet includes orgid, custaccount and funcid.
		String szBuff = pKCBPOp.KCBPOP_GetKCBPPacket(objReq); // 获得KCBP请求包数据
		if(szBuff.length() != 0)
		{
			System.out.println("PACKAGE:" + szBuff);
		}
		pKCBPOp.KCBPOP_Exit(objReq);
	}
	
	/**
	 * Parses g_szReq: once PutKCBPPacket succeeds, it reads a system parameter and plain fields
	 * directly with GetSystemParam and GetValue, without opening any result set.
	 */
	static void ParseReq()
	{
		int nRet = -1;
		long objReq = -1;
		KCBPInt handle =  new KCBPInt();
		
		KCBPOp pKCBPOp = new KCBPOp();
		// 1、初始化
		if( ( nRet = pKCBPOp.KCBPOP_Init(handle) ) != 0)
		{
			System.out.println("Init kcbp OP failed.");
			return;
		}
		else
		{
			System.out.println("Init kcbp OP success!.\n");
			objReq = handle.getX();
		}
	
		nRet = pKCBPOp.KCBPOP_PutKCBPPacket(objReq,TestOP.g_szReq);
		if(nRet != 0)
			return;
			
		// 获得系统参数LBM
		String lbm = pKCBPOp.KCBPOP_GetSystemParam(objReq, 6);
		System.out.println("lbm:" + lbm);
		// 本例请求包为普通数据域
		// 机构编号
		System.out.println("orgid:" + pKCBPOp.KCBPOP_GetValue(objReq, "orgid"));
		// 客户账号
		System.out.println("custaccount:" + pKCBPOp.KCBPOP_GetValue(objReq, "custaccount"));
		// 功能号
		System.out.println("funcid:" + pKCBPOp.KCBPOP_GetValue(objReq, "funcid"));
		// 如果数据中有结果集，则按照打开结果集，获取数据的方式获取即可
		// 故此例可以直接释放资源
		pKCBPOp.KCBPOP_Exit(objReq);
	}
		
	/**
	 * The examples run in a fixed order but are independent, since none passes a handle or packet
	 * to the next.
	 */
	public static void main(String[] args) {
		TestMakeAns();
		ParseAns();
		TestMakeReq();
		ParseReq();
	}

}
