/*
 * Splits the globe into a grid of cells with roughly cellKM sides and numbers them row by row from
 * the south-west corner, so each coordinate pair maps to one int id. main checks the ids of the
 * corner cells for side lengths 1 and 5.
 */
package com.zaldario.util;

public class GeoUtil {
	private final static int MERIDIAN_LENGTH_KM = 20004; // 子午线长，南极到北极
	private final static int EQUATOR_LENGTH_KM = 40076; // 赤道长
	
	/**
	 * 为经纬度计算cellId, cellId对应的就是一个个的正方形space
	 * @param longitude [-180, 180]
	 * @param latitude [-90, 90]
	 * @param cellKM 每个cell的边长(km)
	 */
	public static int getCellId(double longitude, double latitude, int cellKM) {
		if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			throw new IllegalArgumentException("longitude:" + longitude + " latitude:" + latitude);
		}
		
		// Integer division truncates the counts. For cellKM 5, 40076/5 gives 8015 columns and
		// 20004/5 gives 4000 rows. A cellKM of 0 throws ArithmeticException.
		final int CELL_NUMBER_LONGITUDE = EQUATOR_LENGTH_KM / cellKM;
		final int CELL_NUMBER_LATITUDE = MERIDIAN_LENGTH_KM / cellKM;
		
		// The width and height of one cell in degrees, so the columns exactly cover 360° and the
		// rows 180°.
		final double CELL_LONGITUDE = 360. / CELL_NUMBER_LONGITUDE;
		final double CELL_LATITUDE = 180. / CELL_NUMBER_LATITUDE;
		
		// The shifted value is never negative, so the cast floors it. With cellKM 5, longitude 0
		// gives 180/(360/8015) = 4007.5, which becomes column 4007.
		int x = (int)((longitude + 180.) / CELL_LONGITUDE);
		// Exactly 180 would produce column CELL_NUMBER_LONGITUDE, one past the last, so it is
		// folded into the last column. Latitude 90 is handled the same way below.
		if (180. == longitude) {
			x = CELL_NUMBER_LONGITUDE - 1;
		}
		int y = (int)((latitude + 90.) / CELL_LATITUDE);
		if (90. == latitude) {
			y = CELL_NUMBER_LATITUDE - 1;
		}
		
		// Row-major id. For cellKM 5, (180, 90) gives 3999*8015 + 8014 = 32059999. For cellKM 1
		// the largest id is 801680303, which still fits in an int.
		return y * CELL_NUMBER_LONGITUDE + x;
	}
	
	// test case
	public static void main(String[] args) {
		Test.test("getCellId(-180, -90, 1)", getCellId(-180, -90, 1) == 0);
		Test.test("getCellId(180, -90, 1)", getCellId(180,-90,1) == 40075);
		Test.test("getCellId(-180, -89.99, 1)", getCellId(-180, -89.99, 1) == 40076);
		Test.test("getCellId(180, 90, 1)", getCellId(180,90,1) == 801680303);
		Test.test("getCellId(-180, -90, 5)", getCellId(-180, -90, 5) == 0);
		Test.test("getCellId(180, -90, 5)", getCellId(180,-90,5) == 8014);
		Test.test("getCellId(-180, -89.95, 5)", getCellId(-180, -89.95, 5) == 8015);
		Test.test("getCellId(180, 90, 5)", getCellId(180,90,5) == 32059999);
	}
	
}
