/*
 * Stand-in for Fiji's Skeletonize3D_ plugin (served by no registry here): thins the 255 pixels of
 * every slice of the image that was set up, in place, to one-pixel-wide skeletons, with ImageJ's
 * own ByteProcessor.skeletonize.
 */
package sc.fiji.skeletonize3D;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class Skeletonize3D_ {

    private ImagePlus imp;

    public void setup(String arg, ImagePlus imp) {
        this.imp = imp;
    }

    public void run(ImageProcessor ip) {
        ImageStack stack = imp.getStack();
        for (int i = 1; i <= stack.getSize(); i++) {
            ((ByteProcessor) stack.getProcessor(i)).skeletonize(255);
        }
    }
}
