/*
 * Supplies ClusterOverlay with a marker icon for each cluster size.
 */
package Cluster;

import android.graphics.drawable.Drawable;

/**
 * 根据聚合点包含的数量提供其图标
 */
public interface ClusterRender {
    Drawable getDrawAble(int clusterNum);
}
