package game;

final class Node {
	Node parent; // 指向上一个结点
	int x; // 结点所在的格子
	int y; 
	int cost; // 从起点走来的步数
	int score; // 步数加上到终点的距离
	byte status;    // 1 可继续, 2 无路可走
}
