/*
 * release only asks for a garbage collection through System.gc.
 */
package unnamed;

public final class Sprites {
	// 打开雷达时释放缓存
	public static void release() {
		System.gc();
	}
}
