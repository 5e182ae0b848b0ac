// Stand-in for the Baidu map SDK class MapViewLayoutParams, doing just what the app calls:
// the layout of a view pinned to a point of a MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import android.view.ViewGroup;

public class MapViewLayoutParams extends ViewGroup.LayoutParams {

    /**
     * Only mapMode exists in this stub; the Baidu SDK also has absoluteMode, which places the view
     * at a screen point instead of a map position.
     */
    public enum ELayoutMode {
        mapMode
    }

    public final LatLng position;
    public final int yOffset;
    public final ELayoutMode layoutMode;

    MapViewLayoutParams(Builder b) {
        super(b.width, b.height);
        position = b.position;
        yOffset = b.yOffset;
        layoutMode = b.layoutMode;
    }

    public static class Builder {
        private int width = WRAP_CONTENT;
        private int height = WRAP_CONTENT;
        private int yOffset;
        private LatLng position;
        private ELayoutMode layoutMode = ELayoutMode.mapMode;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder yOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder layoutMode(ELayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
