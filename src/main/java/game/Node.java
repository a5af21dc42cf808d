package game;

final class Node {
	Node next; // 指向下一个结点
	int startX; // 菜单项的矩形的起始位置
	int startY; 
	int width; // 矩形宽度
	int height; // 矩形高度
	byte kind;    // 菜单类型
}
