/*
 * Builds small vessel images, ROI sets and a hand-written CZI in a temporary folder, runs the
 * Vessel 2D plugin on that folder in a separate ImageJ process, and checks the tab-separated
 * tables and images the plugin writes under Out. The helpers vessels, save and saveCzi lay out the
 * inputs, run starts ImageJ and waits for it, and rows and value read the Summary and Skeleton
 * tables back. Each test gets its own folder from the TemporaryFolder rule, so no test sees
 * another's output. The cancel test instead runs the plugin in this JVM on a thread and dismisses
 * its folder chooser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.OpenDialog;
import ij.io.RoiEncoder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Each test lays out a folder and runs Plugins > Vessel 2D on it in ImageJ started from the built ImageJ folder. */
public class Vessel2DIT {

    /**
     * Read from the imagej.dir system property, else target/ImageJ relative to the working
     * directory; run uses it for both the jar and -ijpath.
     */
    private static final String IMAGEJ = System.getProperty("imagej.dir", "target/ImageJ");

    /**
     * A fresh folder per test, deleted afterwards; run also puts its macro file here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /* Vessels drawn at 200 on black: groups of x1, y1, x2, y2, line width. */
    private static ByteProcessor vessels(int size, int... lines) {
        ByteProcessor ip = new ByteProcessor(size, size);
        ip.setColor(200);
        // Each pass takes one group of five values, so lines.length is expected to be a multiple
        // of 5.
        for (int i = 0; i < lines.length; i += 5) {
            // Set before each drawLine, so every line keeps its own thickness; 12 gives a band
            // about 12 pixels wide.
            ip.setLineWidth(lines[i + 4]);
            ip.drawLine(lines[i], lines[i + 1], lines[i + 2], lines[i + 3]);
        }
        return ip;
    }

    private static void save(File dir, String name, ImageProcessor ip, double micronsPerPixel) {
        ImagePlus imp = new ImagePlus(name, ip);
        if (micronsPerPixel > 0) {
            imp.getCalibration().setUnit("micron");
            imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = micronsPerPixel;
        }
        new FileSaver(imp).saveAsTiff(new File(dir, name).getPath());
    }

    /* Runs the plugin as a user does, by the macro line that the README gives. */
    private void run(File dir) throws Exception {
        File macro = tmp.newFile();
        // getArgument() returns the folder path given after the macro file on the command line, so
        // choose= names the folder and no dialog opens.
        Files.write(macro.toPath(), "run(\"Vessel 2D\", \"choose=\" + getArgument());".getBytes(StandardCharsets.UTF_8));
        // -batch runs the macro without a window, and inheritIO sends ImageJ's output to the test
        // log.
        Process p = new ProcessBuilder("java", "-jar", IMAGEJ + "/ij.jar", "-ijpath", IMAGEJ, "-batch", macro.getPath(), dir.getPath() + File.separator).inheritIO().start();
        // waitFor returns false if ImageJ is still running after three minutes, which fails the
        // test.
        assertTrue("ImageJ finished", p.waitFor(3, TimeUnit.MINUTES));
    }

    private static List<String[]> rows(File dir, String table) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // Row 0 of each table is its header, so data rows start at index 1.
        for (String line : Files.readAllLines(new File(dir, "Out/Vessel_" + table + "_results.xls").toPath(), StandardCharsets.UTF_8)) {
            rows.add(line.split("\t"));
        }
        return rows;
    }

    private static double value(String[] row, int column) {
        // The column index is 0-based; a cell that is not a number throws NumberFormatException.
        return Double.parseDouble(row[column]);
    }

    @Test
    public void analysesATiffAndCountsTheBranchesOfACrossAndAY() throws Exception {
        File dir = tmp.newFolder();
        // A cross of two 200-pixel lines meeting at (120,120), and a Y whose three arms leave
        // (350,300); they do not touch, so they form two skeletons.
        save(dir, "cross.tif", vessels(500, 20, 120, 220, 120, 12, 120, 20, 120, 220, 12,
                350, 300, 350, 450, 12, 350, 300, 250, 200, 12, 350, 300, 450, 200, 12), 0);
        run(dir);
        List<String[]> summary = rows(dir, "Summary");
        assertEquals("Vessel Area (pixel^2)", summary.get(0)[3]);
        assertEquals(2, summary.size());
        // Expected to match the 4 branches of the cross plus the 3 of the Y.
        assertEquals("7", summary.get(1)[6]);
        List<String[]> skeletons = rows(dir, "Skeleton");
        assertEquals(3, skeletons.size());
        // The cross is tree 1 because AnalyzeSkeleton_ numbers trees in scan order and the cross
        // lies higher.
        assertEquals("cross 0 1 4 1 4 3", String.join(" ", skeletons.get(1)).substring(0, 17));
        assertEquals("cross 0 2 3 1 3 2", String.join(" ", skeletons.get(2)).substring(0, 17));
        // Each cross arm is half of a 200-pixel line, about 100 long.
        assertEquals(100, value(skeletons.get(1), 7), 10);
        // Two diagonal arms of about 141 and a vertical arm of 150 average about 144.
        assertEquals(144, value(skeletons.get(2), 7), 14);
        for (String name : new String[]{"Mask of cross.tif", "Map of Mask of cross.tif", "Skel of Mask of cross.tif"}) {
            assertTrue(name, new File(dir, "Out/" + name + ".tif").isFile());
        }
        // Each skeleton holds its own number in the labelled skeleton.
        ImagePlus labels = IJ.openImage(new File(dir, "Out/cross-Crop0_labSkel.tif").getPath());
        assertEquals(2, labels.getStatistics().max, 0);
        // The top-left 250 by 250 square holds only the cross, so its maximum label is 1.
        labels.setRoi(0, 0, 250, 250);
        assertEquals(1, labels.getStatistics().max, 0);
    }

    @Test
    public void analysesTheSecondChannel() throws Exception {
        File dir = tmp.newFolder();
        ImageStack stack = new ImageStack(300, 300);
        stack.addSlice(new ByteProcessor(300, 300));
        stack.addSlice(vessels(300, 50, 150, 250, 150, 12));
        ImagePlus imp = new ImagePlus("two", stack);
        // Two channels, one slice, one frame; the first channel is blank, so a data row shows the
        // second channel was analysed.
        imp.setDimensions(2, 1, 1);
        new FileSaver(imp).saveAsTiff(new File(dir, "two.tif").getPath());
        run(dir);
        assertEquals(2, rows(dir, "Summary").size());
    }

    /* An uncompressed Gray8 CZI of one plane per channel, with its pixel size in metres. */
    private static void saveCzi(File file, double metresPerPixel, ByteProcessor... channels) throws Exception {
        int size = channels[0].getWidth();
        // Zero-filled, so every header field not written below reads as 0; 4096 bytes cover the
        // fixed headers, and each channel adds its plane plus 512 for its subblock header and
        // alignment.
        ByteBuffer b = ByteBuffer.allocate(4096 + channels.length * (size * size + 512)).order(ByteOrder.LITTLE_ENDIAN);
        int directory = 512;
        int subblock = 1024;
        segment(b, 0, "ZISRAWFILE");
        // ImageProcessorReader adds 32 to this position to skip the segment header, then reads the
        // entry count there.
        b.putLong(84, directory);
        segment(b, directory, "ZISRAWDIRECTORY");
        b.putInt(directory + 32, channels.length);
        for (int c = 0; c < channels.length; c++) {
            // Entries begin 128 bytes into the directory data and are 32 + 20 × 3 = 92 bytes each.
            entry(b, directory + 160 + 92 * c, subblock, c, size);
            segment(b, subblock, "ZISRAWSUBBLOCK");
            // The data size follows the metadata-size and attachment-size fields, which stay 0.
            b.putLong(subblock + 40, size * size);
            entry(b, subblock + 48, subblock, c, size);
            // 32 for the segment header plus 256 for the subblock header; with no subblock
            // metadata, this is where the reader expects the pixels.
            b.position(subblock + 288);
            b.put((byte[]) channels[c].getPixels());
            // Rounds up to a multiple of 32: a 300 by 300 plane written from 1312 ends at 91312,
            // so the next segment starts at 91328.
            subblock = (b.position() + 31) / 32 * 32;
        }
        byte[] xml = ("<ImageDocument><Metadata><Scaling><Items><Distance Id='X'><Value>" + metresPerPixel
                + "</Value></Distance><Distance Id='Y'><Value>" + metresPerPixel
                + "</Value></Distance></Items></Scaling></Metadata></ImageDocument>").getBytes(StandardCharsets.UTF_8);
        // The reader treats 0 here as no metadata, so this must point at the metadata segment.
        b.putLong(92, subblock);
        segment(b, subblock, "ZISRAWMETADATA");
        b.putInt(subblock + 32, xml.length);
        // The XML follows a 256-byte header after the 32-byte segment header, where the reader
        // parses it.
        b.position(subblock + 288);
        b.put(xml);
        // Only the bytes written are kept, not the unused end of the buffer.
        Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    }

    private static void segment(ByteBuffer b, int at, String id) {
        b.position(at);
        b.put(id.getBytes(StandardCharsets.US_ASCII));
    }

    /* A DirectoryEntryDV of a Gray8 plane with dimensions X, Y and C. */
    private static void entry(ByteBuffer b, int at, int subblock, int c, int size) {
        // Pixel type, compression and pyramid fields stay 0, which the reader takes as Gray8,
        // uncompressed, level 0.
        segment(b, at, "DV");
        b.putLong(at + 6, subblock);
        b.putInt(at + 28, 3);
        int[][] dimensions = {{'X', 0, size}, {'Y', 0, size}, {'C', c, 1}};
        for (int k = 0; k < 3; k++) {
            // Each dimension is 20 bytes: a 4-byte name, Start at +4, Size at +8 and StoredSize at
            // +16; the reader takes Start for C and StoredSize for X and Y.
            int d = at + 32 + 20 * k;
            b.put(d, (byte) dimensions[k][0]);
            b.putInt(d + 4, dimensions[k][1]);
            b.putInt(d + 8, dimensions[k][2]);
            b.putInt(d + 16, dimensions[k][2]);
        }
    }

    @Test
    public void readsACalibratedTwoChannelCzi() throws Exception {
        File dir = tmp.newFolder();
        // 5E-7 metres is 0.5 micron, so the 300-pixel image covers 150 × 150 square microns and
        // the 200-pixel line is 100 microns long.
        saveCzi(new File(dir, "scan.czi"), 5E-7, new ByteProcessor(300, 300), vessels(300, 50, 150, 250, 150, 12));
        run(dir);
        List<String[]> summary = rows(dir, "Summary");
        assertEquals("Vessel Area (microns^2)", summary.get(0)[3]);
        // The image name is reported without its extension.
        assertEquals("scan", summary.get(1)[0]);
        assertEquals(150 * 150, value(summary.get(1), 2), 0.1);
        assertEquals(100, value(summary.get(1), 7), 10);
    }

    @Test
    public void writesARowPerRoiOfASetAndClearsOutsideEach() throws Exception {
        File dir = tmp.newFolder();
        save(dir, "set.tif", vessels(400, 50, 100, 350, 100, 12, 50, 300, 350, 300, 12), 0);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "set.zip")))) {
            for (Roi roi : new Roi[]{new Roi(0, 0, 400, 200), new OvalRoi(0, 200, 400, 200)}) {
                // Entries are named by each ROI's top edge, 0 and 200.
                zip.putNextEntry(new ZipEntry(roi.getBounds().y + ".roi"));
                zip.write(RoiEncoder.saveAsByteArray(roi));
            }
        }
        run(dir);
        List<String[]> summary = rows(dir, "Summary");
        assertEquals(3, summary.size());
        assertEquals("0", summary.get(1)[1]);
        assertEquals(80000, value(summary.get(1), 2), 0.1);
        assertEquals("1", summary.get(2)[1]);
        // The oval's area is π × 200 × 100, about 62832 square pixels, against 80000 for the
        // rectangle.
        assertEquals(Math.PI * 200 * 100, value(summary.get(2), 2), 100);
        // Only the vessel inside the oval is measured, not the cleared corners outside it.
        assertEquals(value(summary.get(1), 3), value(summary.get(2), 3), 1000);
    }

    @Test
    public void cropsToASingleRoi() throws Exception {
        File dir = tmp.newFolder();
        save(dir, "crop.tif", vessels(400, 50, 100, 350, 100, 12), 0);
        // The only ROI is a single .roi file, so the plugin crops to its 300 by 100 bounds.
        RoiEncoder.save(new Roi(0, 50, 300, 100), new File(dir, "crop.roi").getPath());
        run(dir);
        assertEquals(300 * 100, value(rows(dir, "Summary").get(1), 2), 0.1);
        assertEquals(300, IJ.openImage(new File(dir, "Out/Mask of crop_crop0.tif").getPath()).getWidth());
    }

    @Test
    public void keepsTheCalibrationAndBitDepthWithoutRoi() throws Exception {
        File dir = tmp.newFolder();
        // 16-bit with one saturated pixel, so an 8-bit rendering of it would lose the vessels.
        ImageProcessor ip = vessels(300, 50, 150, 250, 150, 12, 150, 50, 150, 250, 12).convertToShort(false);
        ip.set(0, 0, 65535);
        save(dir, "a.tif", ip, 0.5);
        save(dir, "b.tif", ip, 0.5);
        RoiEncoder.save(new Roi(0, 0, 300, 300), new File(dir, "b.roi").getPath());
        run(dir);
        List<String[]> summary = rows(dir, "Summary");
        assertEquals("Vessel Area (microns^2)", summary.get(0)[3]);
        // Sorted by image name, the header first: Image, a, b.
        summary.sort((row, other) -> row[0].compareTo(other[0]));
        for (int column = 2; column < summary.get(0).length; column++) {
            // The header cell names the failing column; an image measured with a full-frame ROI
            // must give the same values as one without.
            assertEquals(summary.get(0)[column], summary.get(2)[column], summary.get(1)[column]);
        }
    }

    @Test
    public void skipsBlankImagesAndOtherFiles() throws Exception {
        File dir = tmp.newFolder();
        save(dir, "blank.tif", new ByteProcessor(200, 200), 0);
        // The reported name drops the .tiff extension; the blank image and the text file give no
        // row.
        save(dir, "vessel.tiff", vessels(200, 20, 100, 180, 100, 12), 0);
        Files.write(new File(dir, "notes.txt").toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        run(dir);
        List<String[]> summary = rows(dir, "Summary");
        assertEquals(2, summary.size());
        assertEquals("vessel", summary.get(1)[0]);
    }

    @Test
    public void erasesEndBranchesShorterThanMinLength() throws Exception {
        File dir = tmp.newFolder();
        // A 35-pixel spur rises from the middle of a 300-pixel line.
        save(dir, "spur.tif", vessels(400, 50, 200, 350, 200, 12, 200, 200, 200, 165, 12), 0);
        run(dir);
        // After the spur is erased, one branch, no junction and two end points remain.
        assertEquals("spur 0 1 1 0 2 2", String.join(" ", rows(dir, "Skeleton").get(1)).substring(0, 16));
        assertEquals(300, value(rows(dir, "Summary").get(1), 7), 10);
    }

    @Test
    public void measuresDiametersOnTheLocalThicknessMap() throws Exception {
        File dir = tmp.newFolder();
        save(dir, "widths.tif", vessels(400, 50, 100, 350, 100, 8, 50, 300, 350, 300, 30), 0.5);
        run(dir);
        String[] row = rows(dir, "Summary").get(1);
        ImagePlus mask = IJ.openImage(new File(dir, "Out/Mask of widths.tif.tif").getPath());
        int thin = 0;
        int thick = 0;
        for (int y = 0; y < 400; y++) {
            // Counting mask pixels along column 200 gives each line's width in pixels, split by y
            // at 200; times 0.5 gives microns.
            if (mask.getProcessor().get(200, y) == 255) {
                thin += y < 200 ? 1 : 0;
                thick += y < 200 ? 0 : 1;
            }
        }
        assertEquals(thin * 0.5, value(row, 9), 1);
        assertEquals(thick * 0.5, value(row, 10), 1);
        // The mean diameter in column 8 must lie between the thin and thick diameters.
        assertTrue(value(row, 8) > value(row, 9) && value(row, 8) < value(row, 10));
    }

    @Test
    public void doesNothingWhenTheFolderDialogIsCancelled() throws Exception {
        File dir = tmp.newFolder();
        OpenDialog.setDefaultDirectory(dir.getPath());
        // An empty argument makes the plugin ask for its folder, starting at the default directory
        // set above.
        Thread plugin = new Thread(() -> IJ.runPlugIn("Vessel_2D", ""));
        plugin.start();
        boolean cancelled = false;
        // Polls up to 300 times with 100 ms joins, about 30 seconds, until the plugin thread ends.
        for (int i = 0; i < 300 && plugin.isAlive(); i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // The chooser is taken to be the first component of the dialog's content pane;
                    // cancelling runs on the event thread.
                    JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                    EventQueue.invokeLater(chooser::cancelSelection);
                    cancelled = true;
                }
            }
            plugin.join(100);
        }
        assertTrue(cancelled);
        assertFalse(plugin.isAlive());
        // A cancelled dialog must end the plugin without creating an Out folder.
        assertFalse(new File(dir, "Out").exists());
    }
}
