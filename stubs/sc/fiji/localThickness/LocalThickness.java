/*
 * Stand-in for Fiji's Local Thickness plugin (served by no registry here), registered in
 * plugins.config as the command "Local Thickness (complete process)". Pixels above the threshold
 * are the object; it shows a 32-bit image titled the input's title + "_LocThk" whose value at each
 * object pixel is the diameter of the largest disc that lies inside the object and covers that
 * pixel, in the input's calibrated units, and 0 outside the object.
 */
package sc.fiji.localThickness;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class LocalThickness implements PlugIn {

    @Override
    public void run(String arg) {
        ImagePlus imp = IJ.getImage();
        GenericDialog gd = new GenericDialog("Local Thickness");
        gd.addNumericField("Threshold", 128, 0);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        double threshold = gd.getNextNumber();
        ImageProcessor ip = imp.getProcessor();
        int width = ip.getWidth();
        int height = ip.getHeight();
        ByteProcessor object = new ByteProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            if (ip.getf(i) > threshold) {
                object.set(i, 255);
            }
        }
        // The largest disc centred on an object pixel has its distance to the background as radius.
        FloatProcessor radius = new EDM().makeFloatEDM(object, 0, true);
        FloatProcessor map = new FloatProcessor(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = radius.getf(x, y);
                int reach = (int) Math.ceil(r);
                for (int v = Math.max(0, y - reach); v <= Math.min(height - 1, y + reach); v++) {
                    for (int u = Math.max(0, x - reach); u <= Math.min(width - 1, x + reach); u++) {
                        if ((u - x) * (u - x) + (v - y) * (v - y) < r * r && map.getf(u, v) < 2 * r) {
                            map.setf(u, v, 2 * r);
                        }
                    }
                }
            }
        }
        map.multiply(imp.getCalibration().pixelWidth);
        new ImagePlus(imp.getTitle() + "_LocThk", map).show();
    }
}
