/*
 * Turns each character of a string into an uppercase initial. ASCII letters are upper-cased.
 * Characters whose two-byte GB2312 code is below the first boundary are kept as they are. A fixed
 * map handles a few listed characters. All other characters are placed by scanning 27 boundary
 * codes, computed at class load from sample characters. cn2Pinyin drives Char2Initial character by
 * character, which relies on gbValue for the code and on match for the interval test.
 */
package com.zaldario.util;

import java.util.HashMap;

public class Gb2312ToPinyin {
	/**
	 * Entry k is the lower boundary for initialtable[k]; the extra 27th entry closes the last
	 * interval. Repeated characters make some intervals empty.
	 */
	private static final char[] chartable = { '啊', '芭', '擦', '搭', '蛾', '发',
			'噶', '哈', '哈', '击', '喀', '垃', '妈', '拿', '哦', '啪', '期', '然',
			'撒', '塌', '塌', '塌', '挖', '昔', '压', '匝', '座' };
	private static char[] initialtable = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z' };
	private static int[] table = new int[27];
	// 初始化
	static {
		for (int i = 0; i < 27; ++i) {
			table[i] = gbValue(chartable[i]);
		}
	}

    private static final HashMap<Character, Character> specialTable = new HashMap<Character, Character>();
    static {
    	specialTable.put('亳', 'B');
    	specialTable.put('重', 'C');
    	specialTable.put('嵩', 'S');
    	specialTable.put('暨', 'J');
    	specialTable.put('泸', 'L');
    	specialTable.put('湄', 'M');
    	specialTable.put('漯', 'L');
    	specialTable.put('潇', 'X');
    	specialTable.put('濮', 'P');
    	specialTable.put('衢', 'Q');
    	specialTable.put('莞', 'G');
    	specialTable.put('圳', 'Z');
    }

	/**
	 * 输入字符串, 得到他的声母, 英文小写字母转为大写
	 */
	public static String cn2Pinyin(String SourceStr) {
		// A null SourceStr throws before the try; any exception inside the loop returns an empty
		// string.
		String Result = "";
		int StrLength = SourceStr.length();
		int i;
		try {
			for (i = 0; i < StrLength; i++) {
				Result += Char2Initial(SourceStr.charAt(i));
			}
		} catch (Exception e) {
			Result = "";
		}
		return Result;
	}

	private static char Char2Initial(char ch) {
		// 对英文字母的处理：小写字母转换为大写，大写的直接返回
		if (ch >= 'a' && ch <= 'z') {
			return (char) (ch - 'a' + 'A');
		}

		if (ch >= 'A' && ch <= 'Z') {
			return ch;
		}

		int gb = gbValue((char) ch);// 汉字转换首字母
		// gbValue returns 0 for characters that encode to fewer than two bytes, so those
		// characters always fall through here.
		if(gb < table[0]) {// 不是GB2312汉字的，直接返回
			return ch;
		}
		
		// 对特殊字进行处理
		Character specialChar = specialTable.get(ch);
		// The map is consulted before the interval scan, so it overrides whatever interval the
		// character's code falls in.
		if (specialChar != null) {
			return specialChar;
		}
		
		int i;
		// The scan stops at the first match. Because table[7] equals table[8] and table[19]
		// through table[21] are equal, I, U and V are never returned here.
		for (i = 0; i < 26; ++i) {// 判断匹配哪个区间
			if (match(i, gb)) {
				break;
			}
		}
		
		// The scan ends at 26 only when gb is above the last boundary; such characters are
		// returned unchanged.
		if (i >= 26) {
			return ch;
		} else {
			return initialtable[i];
		}
	}

	/**
	 * Interval i runs from table[i] up to the next distinct boundary, exclusive. When that
	 * boundary is table[26], the upper end is inclusive.
	 */
	private static boolean match(int i, int gb) {
		if (gb < table[i]) {
			return false;
		}
		int j = i + 1;
		// 跳过边界相同的区间
		while (j < 26 && (table[j] == table[i])) {
			++j;
		}
		if (j == 26) {
			if (gb <= table[j])
				return true;
			else {
				return false;
			}
		} else {
			if (gb < table[j]) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static int gbValue(char ch) {// 将一个汉字(GB码)转换为对应的数字
		int gbValue = 0;
		String str = new String();
		str += ch;
		try {
			byte[] bytes = str.getBytes("GB2312");

			// Characters that encode to a single byte, such as ASCII, yield 0.
			if (bytes.length < 2) {
				return 0;
			}
			// Masking undoes sign extension of the bytes, so the value is highbyte*256 + lowbyte,
			// an unsigned 16-bit code.
			gbValue = ((bytes[0] << 8) & 0xFF00) + (bytes[1] & 0xFF);
		} catch (Exception e) {
		}

		return gbValue;
	}

	public static void main(String[] args) throws Exception {
		String str = "亳嵩暨泸湄漯潇濮衢州学院重庆重视发展IT行业，大多数外企，如，IBM等进驻山城";
		System.out.println(cn2Pinyin(str));
		System.out.println(cn2Pinyin("东莞，泸州，深圳"));
	}
}
