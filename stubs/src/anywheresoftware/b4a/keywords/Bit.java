// Replacement for the runtime library's Bit keyword: bitwise operations.
package anywheresoftware.b4a.keywords;

public class Bit {
	public static int And(int a, int b) {
		return a & b;
	}

	public static int Or(int a, int b) {
		return a | b;
	}

	public static String ToHexString(int value) {
		return Integer.toHexString(value);
	}
}
