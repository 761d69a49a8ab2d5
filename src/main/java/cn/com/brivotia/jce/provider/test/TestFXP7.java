/*
 * Reads one PKCS#7 file from disk into a byte array, then feeds the same bytes first to
 * Pkcs7Util.parse and then to a DerParser with DerUtil debugging switched on, printing any
 * exception.
 */
package cn.com.brivotia.jce.provider.test;

import crypto.asn1.der.parser.DerParser;
import crypto.asn1.der.pkcs7.Pkcs7Util;

import cn.com.brivotia.jce.provider.fastparser.DerUtil;

import java.io.FileInputStream;

public class TestFXP7 {

	public static void main(String[] args) {
		test1();
	}
	
	private static void test1() {
		try {
			DerUtil.debug = true;
			FileInputStream is = new FileInputStream("d:/temp/attachedok.p7b");
			byte[] d = new byte[is.available()];
			is.read(d);
			is.close();
			Pkcs7Util.parse(d);
			DerParser dp = new DerParser(d);
			dp.parse();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
