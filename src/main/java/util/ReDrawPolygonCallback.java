/*
 * One method with no arguments; the implementer does the redrawing whenever a caller invokes it.
 */
package util;

/**
 * 聚合点重新分组后，通知页面重新绘制电子围栏
 */
public interface ReDrawPolygonCallback {
    void reDrawPolygon();
}
