/*
 * Stand-in for Bio-Formats' loci.plugins.util.ImageProcessorReader (Bio-Formats is served by no
 * registry here). It reads .tif/.tiff through ImageJ's own TIFF reading, and uncompressed Gray8,
 * Gray16 or Gray32Float .czi files with a small reader of its own (scene 0, pyramid level 0,
 * dimensions C, Z and T). Planes are ordered with C varying fastest, then Z, then T. The pixel
 * size of image 0 goes into the metadata store in micrometres.
 */
package loci.plugins.util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import loci.formats.FormatException;
import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.units.unit.Unit;
import ome.xml.meta.MetadataStore;
import ome.xml.model.enums.EnumerationException;
import ome.xml.model.enums.UnitsLength;
import ome.xml.model.enums.handlers.UnitsLengthEnumHandler;

public class ImageProcessorReader {

    private MetadataStore store;
    private ImageStack planes;
    private int sizeC;

    public void setMetadataStore(MetadataStore store) {
        this.store = store;
    }

    public void setId(String id) throws FormatException, IOException {
        // Each file starts from a fresh metadata root, so sizes of an earlier file do not remain.
        store.createRoot();
        store.setImageID("Image:0", 0);
        store.setPixelsID("Pixels:0", 0);
        if (id.endsWith(".czi")) {
            readCzi(id);
            return;
        }
        ImagePlus imp = new Opener().openImage(id);
        if (imp == null) {
            throw new FormatException("ImageJ cannot open " + id);
        }
        planes = imp.getStack();
        sizeC = imp.getNChannels();
        Calibration cal = imp.getCalibration();
        if (cal.scaled()) {
            // ImageJ spells micrometres and inches in words that the OME unit names lack.
            String unit = cal.getUnit().equals("micron") ? "µm" : cal.getUnit().equals("inch") ? "in" : cal.getUnit();
            try {
                setPixelSize(cal.pixelWidth, cal.pixelHeight, UnitsLengthEnumHandler.getBaseUnit(UnitsLength.fromString(unit)));
            } catch (EnumerationException ex) {
                // A unit that is no length leaves the image uncalibrated.
            }
        }
    }

    private void setPixelSize(double width, double height, Unit<Length> unit) {
        store.setPixelsPhysicalSizeX(new Length(new Length(width, unit).value(UNITS.MICROMETER), UNITS.MICROMETER), 0);
        store.setPixelsPhysicalSizeY(new Length(new Length(height, unit).value(UNITS.MICROMETER), UNITS.MICROMETER), 0);
    }

    /* Reads a CZI file, whose byte layout is given in the ZISRAW format description. */
    private void readCzi(String id) throws FormatException, IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(id))).order(ByteOrder.LITTLE_ENDIAN);
        if (!new String(b.array(), 0, 10, StandardCharsets.US_ASCII).equals("ZISRAWFILE")) {
            throw new FormatException(id + " is not a CZI file");
        }
        int directory = (int) b.getLong(84) + 32;
        List<Integer> entries = new ArrayList<>();
        int sizeZ = 1, sizeT = 1, pixelType = 0;
        sizeC = 1;
        for (int i = 0, e = directory + 128; i < b.getInt(directory); i++, e += 32 + 20 * b.getInt(e + 28)) {
            // Scene 0 and pyramid level 0 only
            if (b.get(e + 22) != 0 || dimension(b, e, "S", 4) != 0) {
                continue;
            }
            if (b.getInt(e + 18) != 0) {
                throw new FormatException(id + ": compressed CZI subblocks (Compression " + b.getInt(e + 18) + ") cannot be read");
            }
            pixelType = b.getInt(e + 2);
            if (pixelType > 2) {
                throw new FormatException(id + ": CZI PixelType " + pixelType + " cannot be read, only Gray8, Gray16 and Gray32Float");
            }
            entries.add(e);
            sizeC = Math.max(sizeC, dimension(b, e, "C", 4) + 1);
            sizeZ = Math.max(sizeZ, dimension(b, e, "Z", 4) + 1);
            sizeT = Math.max(sizeT, dimension(b, e, "T", 4) + 1);
        }
        if (entries.isEmpty()) {
            throw new FormatException(id + ": no CZI subblock of scene 0 at pyramid level 0");
        }
        int width = dimension(b, entries.get(0), "X", 16);
        int height = dimension(b, entries.get(0), "Y", 16);
        planes = ImageStack.create(width, height, sizeC * sizeZ * sizeT, pixelType == 0 ? 8 : pixelType == 1 ? 16 : 32);
        for (int e : entries) {
            int data = (int) b.getLong(e + 6) + 32;
            // Pixels follow the subblock header (at least 256 bytes) and its metadata XML.
            b.position(data + Math.max(256, 48 + 20 * b.getInt(e + 28)) + b.getInt(data));
            ImageProcessor ip = planes.getProcessor(1 + dimension(b, e, "C", 4) + sizeC * (dimension(b, e, "Z", 4) + sizeZ * dimension(b, e, "T", 4)));
            if (ip instanceof ByteProcessor) {
                b.get((byte[]) ip.getPixels());
            } else if (ip instanceof ShortProcessor) {
                b.asShortBuffer().get((short[]) ip.getPixels());
            } else {
                b.asFloatBuffer().get((float[]) ip.getPixels());
            }
        }
        int metadata = (int) b.getLong(92) + 32;
        if (metadata > 32) {
            try {
                XPath xpath = XPathFactory.newInstance().newXPath();
                Object xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b.array(), metadata + 256, b.getInt(metadata)));
                String x = xpath.evaluate("/ImageDocument/Metadata/Scaling/Items/Distance[@Id='X']/Value", xml);
                String y = xpath.evaluate("/ImageDocument/Metadata/Scaling/Items/Distance[@Id='Y']/Value", xml);
                if (!x.isEmpty() && !y.isEmpty()) {
                    // Values are in metres per pixel.
                    setPixelSize(Double.parseDouble(x), Double.parseDouble(y), UNITS.METER);
                }
            } catch (Exception ex) {
                throw new FormatException(id + ": unreadable CZI metadata: " + ex);
            }
        }
    }

    /* The int at offset field (4 Start, 16 StoredSize) of the named dimension of a directory entry, 0 without it. */
    private static int dimension(ByteBuffer b, int entry, String name, int field) {
        for (int k = 0, d = entry + 32; k < b.getInt(entry + 28); k++, d += 20) {
            if (new String(b.array(), d, 4, StandardCharsets.US_ASCII).trim().equals(name)) {
                return b.getInt(d + field);
            }
        }
        return 0;
    }

    public void setSeries(int series) {
        // Only the first series is read.
    }

    public int getSizeC() {
        return sizeC;
    }

    public int getSizeX() {
        return planes.getWidth();
    }

    public int getSizeY() {
        return planes.getHeight();
    }

    public int getImageCount() {
        return planes.getSize();
    }

    public ImageProcessor[] openProcessors(int no) throws FormatException, IOException {
        return new ImageProcessor[]{planes.getProcessor(no + 1)};
    }

    public void close() throws IOException {
        // setId keeps no file open; the planes read are let go.
        planes = null;
    }
}
