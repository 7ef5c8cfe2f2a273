/*
 * Stand-in for Fiji's Skeletonize3D_ plugin (served by no registry here): thins the 255 pixels of
 * every slice of the image that was set up, in place, to one-pixel-wide skeletons, with ImageJ's
 * own ByteProcessor.skeletonize. Pixels that this leaves and whose removal keeps the skeleton
 * connected (such as the centre of a T) are removed too, end points kept.
 */
package sc.fiji.skeletonize3D;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class Skeletonize3D_ {

    // The 8 neighbours, counter-clockwise from the east one
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DY = {0, -1, -1, -1, 0, 1, 1, 1};
    private ImagePlus imp;

    public void setup(String arg, ImagePlus imp) {
        this.imp = imp;
    }

    public void run(ImageProcessor ip) {
        ImageStack stack = imp.getStack();
        for (int i = 1; i <= stack.getSize(); i++) {
            ByteProcessor bp = (ByteProcessor) stack.getProcessor(i);
            bp.skeletonize(255);
            for (boolean removed = true; removed; ) {
                removed = false;
                for (int y = 0; y < bp.getHeight(); y++) {
                    for (int x = 0; x < bp.getWidth(); x++) {
                        if (bp.get(x, y) == 255 && isSimpleNonEnd(bp, x, y)) {
                            bp.set(x, y, 0);
                            removed = true;
                        }
                    }
                }
            }
        }
    }

    /* More than one neighbour, and an 8-connectivity number (Yokoi's) of 1. */
    private static boolean isSimpleNonEnd(ByteProcessor bp, int x, int y) {
        int[] n = new int[8];
        int count = 0;
        for (int k = 0; k < 8; k++) {
            n[k] = bp.getPixel(x + DX[k], y + DY[k]) == 255 ? 0 : 1;
            count += 1 - n[k];
        }
        int connectivity = 0;
        for (int k = 0; k < 8; k += 2) {
            connectivity += n[k] - n[k] * n[k + 1] * n[(k + 2) % 8];
        }
        return count > 1 && connectivity == 1;
    }
}
