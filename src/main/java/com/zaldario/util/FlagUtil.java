/*
 * Tests, sets and clears single bits of a long or int mask, counted from 0 at the least
 * significant bit. Each method returns a new value.
 */
package com.zaldario.util;

public class FlagUtil {
	/**
	 * 检查第i个标记位是否被设置了
	 * @param flags
	 * @param iFlag 从0开始，0表示第一个标记
	 */
	public static boolean isFlagSet(long flags, int iFlag) {
		// Java uses only the low 6 bits of a long shift count, so iFlag 64 acts like 0.
		final long FLAG = 1L << iFlag;
		return 0 != (flags & FLAG);
	}
	
	/**
	 * 设置第i个标记位
	 * @param flags
	 * @param iFlag 从0开始，0表示第一个标记
	 */
	public static long setFlag(long flags, int iFlag) {
		final long flag = 1L << iFlag;
		return flags | flag;
	}
	
	public static long unsetFlag(long flags, int iFlag) {
		final long flag = 1L << iFlag;
		// XOR with all ones inverts the one-bit mask. For iFlag 2, 0b111 becomes 0b011.
		return flags & (0xFFFFFFFFFFFFFFFFL ^ flag);
	}
	
	public static int setFlag(int flags, int iFlag) {
		// An int shift uses only the low 5 bits of the count, so iFlag 32 acts like 0.
		final int flag = 1 << iFlag;
		return flags | flag;
	}
}
