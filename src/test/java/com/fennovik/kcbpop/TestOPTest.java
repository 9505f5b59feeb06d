/*
 * Runs the TestOP samples with standard output captured, takes the printed packet and loads it
 * into a new KCBPOp handle to check that it parses back to the same values. All helpers share one
 * KCBPOp: put opens a handle and loads a packet, and assertRow reads the next row of the result
 * set that is already open. Each test ends a handle with KCBPOP_Exit when its checks are done.
 */
package com.fennovik.kcbpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class TestOPTest {

	private final KCBPOp op = new KCBPOp();

	/**
	 * Restores System.out in finally so that a failing sample cannot leave later tests writing
	 * into the buffer. UTF-8 is used for both encoding and decoding so that Chinese text stays
	 * intact.
	 */
	private static String output(Runnable sample) throws UnsupportedEncodingException {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			sample.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Takes the text after the first PACKAGE: marker up to the end of that line, for both \n and
	 * \r\n endings. With no marker, indexOf gives -1, so the text starts at character 7.
	 */
	private static String packageOf(String output) {
		String line = output.substring(output.indexOf("PACKAGE:") + "PACKAGE:".length());
		return line.split("\r?\n")[0];
	}

	/**
	 * Init stores the new handle in KCBPInt.x. A nonzero return from either call fails the test
	 * before the handle is used.
	 */
	private long put(String packet) {
		KCBPInt handle = new KCBPInt();
		assertEquals(0, op.KCBPOP_Init(handle));
		assertEquals(0, op.KCBPOP_PutKCBPPacket(handle.x, packet));
		return handle.x;
	}

	/**
	 * Value i is compared with the column whose name is at position i + 1, so column positions
	 * start at 1.
	 */
	private void assertRow(long h, String colNames, String... values) {
		assertEquals(0, op.KCBPOP_RsFetchRow(h));
		assertEquals(colNames, op.KCBPOP_RsGetColNames(h));
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], op.KCBPOP_RsGetColByName(h, op.KCBPOP_RsGetColName(h, i + 1)));
	}

	@Test
	public void testMakeAnsBuildsReplyThatParsesBack() throws Exception {
		String out = output(TestOP::TestMakeAns);
		String packet = packageOf(out);
		assertTrue(out.contains("SIZE:" + packet.length()));
		// The header has fixed widths: character 2 is the packet type, 94 to 102 the function
		// code, 102 to 107 a five-digit body length, and the body starts at 126.
		assertEquals('3', packet.charAt(2));
		assertEquals("L0101001", packet.substring(94, 102));
		// For this reply, the length field equals the body's UTF-8 byte count, not its character
		// count.
		assertEquals(packet.substring(126).getBytes("UTF-8").length, Integer.parseInt(packet.substring(102, 107)));
		assertTrue(packet.substring(126).startsWith("_CA=2.3"));

		long h = put(packet);
		// The first result set holds CODE, LEVEL and MSG. RsMore moves on to the data set.
		assertEquals(0, op.KCBPOP_RsOpen(h));
		assertRow(h, "CODE,LEVEL,MSG", "0", "1", "查询成功");
		assertEquals(0, op.KCBPOP_RsMore(h));
		assertRow(h, "gddm,xm,text", "GDDM:6000002", "王小明23000", "2010");
		op.KCBPOP_Exit(h);
	}

	@Test
	public void parseAnsPrintsResultRowsWithBlobData() throws Exception {
		String out = output(TestOP::ParseAns);
		// Columns are separated by tabs, the header is followed by a dashed line, and each row
		// ends with a tab and \r\n.
		assertTrue(out.contains("gddm\tgdxm\ttext\tyybdm\t\n---"));
		for (int k = 0; k < 5; k++)
			assertTrue(out.contains("GDDM:600000" + k + "\t王小明23000\t2020\t1001\t\r\n"));
	}

	@Test
	public void parseAnsPrintsTheMessageOfAFailedReply() throws Exception {
		String answer = TestOP.g_szAnswer;
		// Replaces the status entry with a failed one, and restores the shared static in finally.
		// The @2C must print back as a comma.
		TestOP.g_szAnswer = answer.replace("_1=0,0,OK", "_1=2,-100,no@2C such account");
		try {
			String out = output(TestOP::ParseAns);
			assertTrue(out.contains("CODE:-100\nLEVEL:2\nMSG:no, such account\n"));
		} finally {
			TestOP.g_szAnswer = answer;
		}
	}

	@Test
	public void testMakeReqBuildsRequestThatParsesBack() throws Exception {
		String packet = packageOf(output(TestOP::TestMakeReq));
		assertEquals('2', packet.charAt(2));
		assertEquals("112233445566", packet.substring(36, 48));
		assertEquals("L0101001", packet.substring(94, 102));
		// Here the length field equals the body's character count.
		assertEquals(packet.length() - 126, Integer.parseInt(packet.substring(102, 107)));

		long h = put(packet);
		// System parameter 6 gives back the function code from the header.
		assertEquals("L0101001", op.KCBPOP_GetSystemParam(h, 6));
		assertEquals("0002", op.KCBPOP_GetValue(h, "orgid"));
		assertEquals("4902045", op.KCBPOP_GetValue(h, "custaccount"));
		assertEquals("getinfo", op.KCBPOP_GetValue(h, "funcid"));
		op.KCBPOP_Exit(h);
	}

	@Test
	public void parseReqPrintsItsFields() throws Exception {
		String out = output(TestOP::ParseReq);
		assertTrue(out.contains("lbm:L0101001\norgid:0002\ncustaccount:4902045\nfuncid:getinfo\n"));
	}

	@Test
	public void errorPathsAndSpecialCharacters() {
		KCBPInt handle = new KCBPInt();
		op.KCBPOP_Init(handle);
		long h = handle.x;
		assertNotEquals(0, op.KCBPOP_PutKCBPPacket(h, "01not a packet"));

		// A result set is written as BeginWrite, RsCreate with column count and names, then
		// RsAddRow, column values and RsSaveRow for each row, then EndWrite.
		op.KCBPOP_BeginWrite(h);
		op.KCBPOP_RsCreate(h, "T", 2, "a,b");
		op.KCBPOP_RsAddRow(h);
		op.KCBPOP_RsSetColByName(h, "a", "x&y=1");
		op.KCBPOP_RsSetColByName(h, "b", "1,2;3@4");
		op.KCBPOP_RsSaveRow(h);
		op.KCBPOP_EndWrite(h);
		op.KCBPOP_SetValueStr(h, "memo", "p&q,r");
		String packet = op.KCBPOP_GetKCBPPacket(h);
		op.KCBPOP_Exit(h);

		h = put(packet);
		assertEquals("p&q,r", op.KCBPOP_GetValue(h, "memo"));
		assertEquals(0, op.KCBPOP_RsOpen(h));
		assertRow(h, "a,b", "x&y=1", "1,2;3@4");
		// After the single written row, both RsFetchRow and RsMore return nonzero.
		assertNotEquals(0, op.KCBPOP_RsFetchRow(h));
		assertNotEquals(0, op.KCBPOP_RsMore(h));
		op.KCBPOP_Exit(h);
	}
}
