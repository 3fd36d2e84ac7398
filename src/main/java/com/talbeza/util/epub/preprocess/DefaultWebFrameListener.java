/*
 * A WebFrameListener whose request and paint callbacks do nothing and which reports no painted
 * images. It also provides small value types for an image rectangle and a painted image, with a
 * test for whether an image spans an area along one axis.
 */
package com.talbeza.util.epub.preprocess;

public class DefaultWebFrameListener implements WebFrameListener {

    @Override
    public void willSendRequest(String url) {
        // nop
    }

    @Override
    public void didPaintImage(
            String nodeName, String url,
            float x, float y, float width, float height,
            boolean isOnTopFrame) {
        // nop
    }

    public static class Area {
        private final float x, y, width, height;
        public Area(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public final float getLeft() {
            return x;
        }

        public final float getTop() {
            return y;
        }

        public final float getWidth() {
            return width;
        }

        public final float getHeight() {
            return height;
        }
    }

    public class PaintedImage {
        private final Area area;
        private final String imageURL;

        public PaintedImage(Area area, String imageURL) {
            this.area = area;
            this.imageURL = imageURL;
        }

        public final String getImageURL() {
            return imageURL;
        }

        public final Area getArea() {
            return area;
        }

        /**
         * The comparison is strict, so a gap of exactly diff counts as different.
         */
        private boolean almostEquals(float lhs, float rhs, float diff) {
            return Math.abs(lhs - rhs) < diff;
        }

        /**
         * True when left and width both match within 1, or when top and height both match within
         * 1; one axis is enough. An image at left 10.4 and width 100.2, against an area at left 10
         * and width 100, is covered whatever the vertical values are.
         */
        public final boolean isCovered(Area area) {
            final Area image = getArea();

            if (almostEquals(image.getLeft(), area.getLeft(), 1) &&
                    almostEquals(image.getWidth() , area.getWidth(), 1)) {
                return true;
            }

            if (almostEquals(image.getTop(), area.getTop(), 1) &&
                    almostEquals(image.getHeight(), area.getHeight(), 1)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Returns a fresh empty array, never null, so callers can loop over the result without a null
     * check.
     */
    public PaintedImage[] getPaintedImages() {
        return new PaintedImage[0];
    }
}
