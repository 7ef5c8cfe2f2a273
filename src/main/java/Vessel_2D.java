import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import loci.common.services.DependencyException;
import loci.common.services.ServiceException;
import loci.common.services.ServiceFactory;
import loci.formats.FormatException;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.services.OMEXMLService;
import loci.plugins.util.ImageProcessorReader;

import sc.fiji.analyzeSkeleton.AnalyzeSkeleton_;
import sc.fiji.analyzeSkeleton.Edge;
import sc.fiji.analyzeSkeleton.Graph;
import sc.fiji.analyzeSkeleton.Point;
import sc.fiji.analyzeSkeleton.SkeletonResult;
import sc.fiji.skeletonize3D.Skeletonize3D_;

/**
 * ImageJ plugin that processes every .czi, .tif and .tiff file in a chosen folder, one ROI at a
 * time when ROI files are present. It writes one tab-separated summary row per processed ROI and
 * one row per skeleton.
 */
public class Vessel_2D implements PlugIn {

    /**
     * Lower size bound passed to Analyze Particles; smaller particles are dropped from the mask
     * and from vesselArea.
     */
    private final int minArea = 50;
    private double vesselArea;
    private Calibration cal = new Calibration();
    private String outDir;
    private List<Point> skelPt;
    private ImagePlus imgMap;
    /**
     * Compared with Edge.getLength(); shorter edges that touch an end point are erased from the
     * skeleton.
     */
    public static final int minLenghtBranch = 60;
    private Roi roi = null;

    /*
    Calculation of the mean diameter measured on the 2D binary image mean all the pixel on the skeleton
    return an array of double with the mean, min and max diameter.
     */
    private double[] meanDiameter(ImagePlus img) {

        // minRad starts at infinity so the first value replaces it. With no slab points the mean
        // is 0/0 = NaN and the min stays infinite.
        double meanRad = 0;
        double maxRad = 0;
        double minRad = Double.POSITIVE_INFINITY;
        double[] stats = new double[]{0, 0, 0};
        for (Point skelPt1 : skelPt) {
            // Reads the local thickness map at each skeleton point, so the stats describe
            // thickness along the skeleton centre line.
            double rad = img.getProcessor().getPixelValue(skelPt1.x, skelPt1.y);
            if (rad > maxRad) {
                maxRad = rad;
            }
            if (rad < minRad) {
                minRad = rad;
            }
            meanRad = meanRad + rad;
        }
        // Averaged over slab voxels only, because skelPt holds getListOfSlabVoxels(); junction and
        // end points are not counted.
        stats[0] = meanRad / skelPt.size();
        stats[1] = minRad;
        stats[2] = maxRad;

        return stats;

    }

    /*
    This method is used to remove the very small branches (<minLenghtBranch) on the skeleton image, a very small 
    branch is a branch from a endPoint to a junction
     */
    public static void removeSmallBranches(ImagePlus img, SkeletonResult skeletonResults) {

        // For every short edge ending on an end point, erase its end point(s) and slab voxels

        Graph[] graph = skeletonResults.getGraph();
        ArrayList<Point> endPoints = skeletonResults.getListOfEndPoints();
        for (int i = 0; i < graph.length; i++) {
            ArrayList<Edge> listEdges = graph[i].getEdges();
            for (Edge e : listEdges) {
                ArrayList<Point> p1 = e.getV1().getPoints();
                // Only the first point of each vertex is tested and later erased, so a vertex of
                // several points keeps the rest.
                boolean v1End = endPoints.contains(p1.get(0));
                ArrayList<Point> p2 = e.getV2().getPoints();
                boolean v2End = endPoints.contains(p2.get(0));

                // Edges linking two junctions are kept whatever their length.
                if (!v1End && !v2End) {
                    continue;
                } else {

                    if (e.getLength() < minLenghtBranch) {
                        if (v1End) {
                            // Writing 0 removes the pixel from the skeleton image in place;
                            // skeletonResults itself is left as it was.
                            img.getStack().setVoxel(p1.get(0).x, p1.get(0).y, p1.get(0).z, 0);
                        }
                        if (v2End) {
                            img.getStack().setVoxel(p2.get(0).x, p2.get(0).y, p2.get(0).z, 0);
                        }
                        for (Point p : e.getSlabs()) {
                            // Erase all the slab points
                            img.getStack().setVoxel(p.x, p.y, p.z, 0);
                        }
                    }
                }

            }

        }
    }

    /*
    This method is used to analyze in detail the skeleton looking to the branches
    
     */
    public void analyzeSkeleton(ImagePlus img, double vesselArea, BufferedWriter outputSum, BufferedWriter outputSkel, String fileNameNoExt, int roi, double roiArea) {

        String line;

        float totalLength = 0;
        int totalBranches = 0;
        float imageArea;
        // A roiArea of 0 means the whole image in calibrated units, e.g. 1024 x 1024 pixels at 0.5
        // microns gives 262144 square microns.
        if (roiArea == 0) {
            imageArea = (float) (img.getWidth() * cal.pixelWidth * img.getHeight() * cal.pixelHeight);
        } else {
            imageArea = (float) roiArea;
        }

        // Example: vesselArea 1000 over 262144 gives about 0.38 %.
        double pourcentVessel = (vesselArea / imageArea) * 100;

        // The AnalyzeSkeleton_ is used to analyze the skel image
        AnalyzeSkeleton_ analyzeSkeleton = new AnalyzeSkeleton_();
        //Set displaySkeletons to true as it will be used to label each branch
        AnalyzeSkeleton_.displaySkeletons = true;
        analyzeSkeleton.setup("", img);
        //Analyze the skel
        SkeletonResult skeletonResults = analyzeSkeleton.run(AnalyzeSkeleton_.NONE, false, true, img, true, false);
        //Remove the end branch needed for removing the really small branches, then analyze the pruned skel again
        removeSmallBranches(img, skeletonResults);
        skeletonResults = analyzeSkeleton.run(AnalyzeSkeleton_.NONE, false, true, img, true, false);
        //Nb of skeletons
        int nbSkeleton = skeletonResults.getNumOfTrees();
        // skelPt must be set before meanDiameter, which reads it.
        skelPt = skeletonResults.getListOfSlabVoxels();
        // Uses the imgMap field, so processMap must already have run on this same mask.
        double[] stats = meanDiameter(imgMap);
        double meanD = stats[0];
        double minD = stats[1];
        double maxD = stats[2];

        int[] branchNumbers = skeletonResults.getBranches();
        double[] branchLengths = skeletonResults.getAverageBranchLength();
        int[] nbEndPoints = skeletonResults.getEndPoints();
        int[] junctions = skeletonResults.getJunctions();

        for (int b = 0; b < branchNumbers.length; b++) {

            totalBranches = totalBranches + branchNumbers[b];
        }

        // Only the first nbSkeleton graphs are summed, accumulated in float.
        for (int i = 0; i < nbSkeleton; i++) {

            ArrayList<Edge> listEdges = skeletonResults.getGraph()[i].getEdges();
            for (int e = 0; e < listEdges.size(); e++) {
                totalLength = (float) (totalLength + listEdges.get(e).getLength());
            }

        }
        // The tree index plus one is written as the skeleton number; trees with no branch are
        // skipped, so numbers can have gaps.
        for (int i = 0; i < skeletonResults.getGraph().length; i++) {
            try {
                if (branchNumbers[i] != 0) {
                    // The EndPoints-Junctions column is a plain difference, e.g. 5 end points and
                    // 2 junctions give 3.
                    outputSkel.write(fileNameNoExt + "\t" + roi + "\t" + (i + 1) + "\t" + branchNumbers[i] + "\t"
                            + junctions[i] + "\t" + nbEndPoints[i] + "\t" + (nbEndPoints[i] - junctions[i]) + "\t" + branchLengths[i] + "\n");
                    // Flushed per row so written rows stay on disk if a later image fails.
                    outputSkel.flush();
                }

            } catch (IOException ex) {
                Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        ImageStack labSkel = analyzeSkeleton.getLabeledSkeletons();
        ImagePlus imgLab = new ImagePlus("Labelled skeleton", labSkel);
        // Fire LUT is applied so that neighbouring labels are distinguishable in the saved file.
        IJ.run(imgLab, "Fire", "");
        imgLab.setCalibration(cal);
        FileSaver imgLab_save = new FileSaver(imgLab);
        imgLab_save.saveAsTiff(outDir + fileNameNoExt + "-Crop" + roi + "_labSkel.tif");
        try {
            // Column order must match the summary header written in run.
            line = fileNameNoExt + "\t" + roi + "\t" + imageArea + "\t" + vesselArea + "\t" + pourcentVessel + "\t" + nbSkeleton + "\t" + totalBranches + "\t" + totalLength + "\t" + meanD + "\t" + minD + "\t" + maxD + "\n";
            outputSum.write(line);
            outputSum.flush();

        } catch (IOException ex) {
            Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /*
    This method is to remove all the very small vessels (< minArea) from the binary image, 
    it returns a mask of the remaining vessels and stores their total area in vesselArea
     */
    private ImagePlus removeSmallVessels(ImagePlus img) {
        vesselArea = 0;
        // Get all the vessels larger than minArea on the image
        IJ.run("Set Measurements...", "area redirect=None decimal=2");
        // "clear" empties the results table, so the sum covers only this image. show=Masks opens a
        // window titled "Mask of " plus the title.
        IJ.run(img, "Analyze Particles...", "size=" + minArea + "-Infinity circularity=0.00-1 show=Masks clear");
        // Found by title, so another open window with the same title would be picked up instead.
        ImagePlus imgMask = WindowManager.getImage("Mask of " + img.getTitle());
        imgMask.hide();
        // Do a summary of all the vessels to get the total vessel area, not
        //taking into account the very small vessels
        ResultsTable table = ResultsTable.getResultsTable();
        for (int i = 0; i < table.getCounter(); i++) {
            vesselArea = vesselArea + table.getValue("Area", i);

        }
        // changes is cleared so closing does not prompt to save; the input image is closed here.
        img.changes = false;
        img.close();
        return imgMask;
    }

    /*
    The following private methods are used to process the image step by step in order 
    1) processImg (pre-processing + binarization with only vessels) 
    2) processMask (out of the binary image select the big vessel)  
    3) processMap
    4) processSkeleton
     */
    private void processImg(ImagePlus img) {

        IJ.run(img, "Subtract Background...", "rolling=25");
        IJ.run(img, "Median...", "radius=2");
        IJ.run(img, "Gaussian Blur...", "sigma=4");
        // Li threshold with "dark" treats bright pixels as vessel before Convert to Mask makes the
        // image binary.
        IJ.setAutoThreshold(img, "Li dark");
        IJ.run(img, "Convert to Mask", "");
    }

    private ImagePlus processMask(ImagePlus img) {
        // Remove small vessels and produce a mask image (imgMask) without small vessels
        ImagePlus imgMask = removeSmallVessels(img);

        FileSaver imgMask_save = new FileSaver(imgMask);
        imgMask_save.saveAsTiff(outDir + "Mask of " + img.getTitle() + ".tif");
        return imgMask;

    }

    private ImagePlus processMap(ImagePlus img) {
        //Generate the local thickness map
        IJ.run(img, "Local Thickness (complete process)", "threshold=128");
        // Wait until the map image is available
        while (WindowManager.getImage(img.getTitle() + "_LocThk") == null) {
            IJ.wait(100);
        }
        imgMap = WindowManager.getImage(img.getTitle() + "_LocThk");
        imgMap.hide();
        imgMap.setCalibration(cal);
        FileSaver imgMap_save = new FileSaver(imgMap);
        // The title must contain "Mask of "; indexOf would give -1 otherwise and substring would
        // throw.
        String fileName = "Map of " + img.getTitle().substring(img.getTitle().indexOf("Mask of "), img.getTitle().length()) + ".tif";
        imgMap_save.saveAsTiff(outDir + fileName);
        return imgMap;
    }

    private ImagePlus processSkeleton(ImagePlus img) {

        // Call the plugin skeletonize3D to skeletonize the image in place
        Skeletonize3D_ skeleton = new Skeletonize3D_();
        skeleton.setup("", img);
        // Skeletonizes the mask in place, which is why processMap must run on the mask first.
        skeleton.run(img.getProcessor());
        img.updateAndDraw();
        FileSaver img_Save = new FileSaver(img);
        img_Save.saveAsTiff(outDir + "Skel of " + img.getTitle() + ".tif");
        return img;
    }

    public static ImagePlus readChannel(ImageProcessorReader r, int width, int height, int channel, String name, Calibration cal) {

        ImageStack stack = new ImageStack(width, height);
        // Steps by sizeC to take every plane of one channel when channels vary fastest, e.g. sizeC
        // 3, 30 planes, channel 1 gives planes 1, 4, ..., 28.
        for (int n = channel; n < r.getImageCount(); n += r.getSizeC()) {
            ImageProcessor ip = null;

            try {
                try {
                    // Only the first processor of each plane is kept.
                    ip = r.openProcessors(n)[0];
                } catch (FormatException ex) {
                    Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
                }

            } catch (IOException ex) {
                Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
            }

            IJ.showStatus("reading channel " + channel + " ...");
            IJ.showProgress(n, r.getImageCount());

            stack.addSlice("" + (n + 1), ip);

        }

        ImagePlus imgStack = new ImagePlus(name, stack);
        imgStack.setCalibration(cal);

        return imgStack;
    }

    @Override
    public void run(String arg) {

        try {
            ServiceFactory factory;

            String imageDir = IJ.getDirectory("Choose directory containing images files...");
            if (imageDir == null) {
                return;
            }
            outDir = imageDir + File.separator + "Out" + File.separator;
            File outdir = new File(outDir);
            if (!outdir.isDirectory()) {
                outdir.mkdirs();
            }

            //Create the results files for the summary and the skeleton statistics
            FileWriter resultsSumFile = new FileWriter(outDir + "Vessel_Summary_results.xls", false);
            BufferedWriter outputSumResults = new BufferedWriter(resultsSumFile);
            FileWriter resultsFile = new FileWriter(outDir + "Vessel_Skeleton_results.xls", false);
            BufferedWriter outputSkelResults = new BufferedWriter(resultsFile);
            ImagePlus imgOrg;
            //Get images and calibration
            String fileNameWithOutExt = "";

            File inDir = new File(imageDir);
            String[] imageFile = inDir.list();
            int index = 0;
            if (imageFile == null) {
                return;
            }

            factory = new ServiceFactory();
            OMEXMLService service = factory.getInstance(OMEXMLService.class);
            OMEXMLMetadata metadata = service.createOMEXMLMetadata();
            ImageProcessorReader reader = new ImageProcessorReader();
            // The metadata store is attached before setId so physical pixel sizes are filled in
            // when the file is read.
            reader.setMetadataStore(metadata);
            // Run for all the image in th folder
            for (int i = 0; i < imageFile.length; i++) {
                //only for czi and tif images
                if ((imageFile[i].endsWith(".czi")) ||  (imageFile[i].endsWith(".tif"))||(imageFile[i].endsWith(".tiff"))) {
                    index++;
                    if (imageFile[i].endsWith(".czi")) {
                        fileNameWithOutExt = imageFile[i].substring(0, imageFile[i].indexOf(".czi"));
                    } else if (imageFile[i].endsWith(".tif")) {
                        fileNameWithOutExt = imageFile[i].substring(0, imageFile[i].indexOf(".tif"));
                    } else {
                        fileNameWithOutExt = imageFile[i].substring(0, imageFile[i].indexOf(".tiff"));
                    }
                    String imagePath = imageDir + imageFile[i];
                    reader.setId(imagePath);
                    // Only the first series of each file is analysed.
                    reader.setSeries(0);
                    //Read calibration of the image ande write heading in the result file if it is the first image
                    //(2D so let get only with and height and z=1)
                    if (metadata.getPixelsPhysicalSizeX(0) != null) {
                        cal.pixelWidth = metadata.getPixelsPhysicalSizeX(0).value().doubleValue();
                        cal.pixelHeight = metadata.getPixelsPhysicalSizeY(0).value().doubleValue();
                        cal.setUnit("microns");
                    } else {
                        cal.pixelHeight = cal.pixelWidth = 1.0;
                        cal.setUnit("pixel");
                    }

                    // Headers are written once, with the units of the first matching image.
                    if (index == 1) {

                        outputSumResults.write("Image" + "\t" + "Roi" + "\t"  + "Roi Area" + "\t" + "Vessel Area" + " (" + cal.getUnit() + "^2)" + "\t" + "% Vessel Area" + "\t" + "#Vessel" + "\t" + "Total branches" + "\t" + "Total Length" + " (" + cal.getUnit() + ")" + "\t" + "Mean Diameter" + " (" + cal.getUnit() + ")" + "\t" + "MinD" + "\t" + "MaxD" + "\n");
                        outputSumResults.flush();
                        outputSkelResults.write("Image" + "\t" + "Roi" + "\t" + "#Skeleton" + "\t" + "Branches" + "\t" + "Junctions" + "\t" + "EndPoints" + "\t" + "EndPoints-Junctions" + "\t" + "Branch length" + " (" + cal.getUnit() + ")" + "\n");
                        outputSkelResults.flush();
                       
                    }
                    //if more than one channel take the second one
                    if (reader.getSizeC() > 1) {

                        // Channel index 1, i.e. the second channel.
                        imgOrg = readChannel(reader, reader.getSizeX(), reader.getSizeY(), 1, imageFile[i], cal);
                    } else {
                        imgOrg = readChannel(reader, reader.getSizeX(), reader.getSizeY(), 0, imageFile[i], cal);
                    }

                    // Check if an roi exist for this image
                    String roiNamezip = imageDir + fileNameWithOutExt + ".zip";
                    File roiFilezip = new File(roiNamezip);
                    if (roiFilezip.exists()) {
                        System.out.println("Roi found");
                        //Close any open roiManager and create a new instance
                        if (RoiManager.getInstance() != null) {
                            RoiManager.getInstance().close();
                        }

                        RoiManager rm = new RoiManager(false);
                        rm.runCommand("Open", roiNamezip);
                        //Run a loop on all the roi
                        for (int r = 0; r < rm.getCount(); r++) {
                            String roiName = rm.getName(r);
                            System.out.println("Processing roi " + roiName);
                            //duplicate to make it as a new image
                            ImagePlus imgTemp = imgOrg.duplicate();
                            rm.select(imgTemp, r);
                            IJ.run(imgTemp, "Crop", "");
                            // The ROI left after Crop may be null, hence the check below.
                            roi = imgTemp.getRoi();
                            // Area is measured with the ROI active, so it is the ROI area in
                            // calibrated units.
                            double roiArea = imgTemp.getStatistics().area;
                            imgTemp.setTitle(fileNameWithOutExt + "_" + roiName);
                            // First step, pre-processing and binarization
                            processImg(imgTemp);
                            if (roi != null) {
                                imgTemp.setRoi(roi);
                                // Clear Outside fills with the background colour set here, the
                                // mask's background (black under ImageJ's "Black background"
                                // option), blanking pixels outside the ROI after binarization.
                                IJ.run("Colors...", "foreground=black background=" + (Prefs.blackBackground ? "black" : "white") + " selection=yellow");
                                IJ.run(imgTemp, "Clear Outside", "");
                                imgTemp.deleteRoi();
                            }
                            // Remove small vessel from the binarized image                      
                            ImagePlus imgMask = processMask(imgTemp);
                            double min = imgMask.getStatistics().min;
                            double max = imgMask.getStatistics().max;

                            // Equal min and max means a uniform mask; nothing is measured and no
                            // row is written for this ROI.
                            if (min != max) {
                                //Process the distance map of the mask image
                                ImagePlus imgMap = processMap(imgMask);
                                //process the skeleton
                                ImagePlus imgSkel = processSkeleton(imgMask);
                                //Analyze the skeleton
                                analyzeSkeleton(imgSkel, vesselArea, outputSumResults, outputSkelResults, fileNameWithOutExt, r, roiArea);
                                //close all the image
                                imgSkel.close();
                                imgSkel.flush();
                                imgMap.close();
                                imgMap.flush();
                            }
                           
                            imgTemp.flush();
                            imgTemp.close();
                           
                        }
                        imgOrg.close();
                    } else {
                        // Whole-image area unless a .roi file replaces it below.
                        double roiArea = imgOrg.getStatistics().area;
                        roi = null;

                        // if no roi zip, check whether a single roi file exists for cropping
                        ImagePlus imgTemp = new ImagePlus(imgOrg.getTitle(), imgOrg.getProcessor().duplicate());
                        imgTemp.setCalibration(cal);
                        if (new File(imageDir + fileNameWithOutExt + ".roi").exists()) {
                            RoiManager rm = new RoiManager(false);

                            rm.runCommand("Open", imageDir + fileNameWithOutExt + ".roi");
                            System.out.println("Roi found " + rm.getName(0));
                            rm.select(imgOrg, 0);
                            // Duplicate with a selection crops to the ROI bounds; the new window
                            // is then found by its title.
                            IJ.run(imgOrg, "Duplicate...", "title=[" + fileNameWithOutExt + "_crop" + 0 + "]");
                            imgTemp = WindowManager.getImage(fileNameWithOutExt + "_crop" + 0);
                            imgTemp.hide();
                            
                            roi = imgTemp.getRoi();
                            // Measured on imgOrg while its ROI is selected, so this is the ROI
                            // area.
                            roiArea = imgOrg.getStatistics().area;
                            rm.close();
                            imgOrg.close();
                        }
                        // First step, pre-processing and binarization
                        processImg(imgTemp);
                        if ((roi!=null)) {
                            IJ.run("Colors...", "foreground=black background=" + (Prefs.blackBackground ? "black" : "white") + " selection=yellow");
                            imgTemp.setRoi(roi);
                            IJ.run(imgTemp, "Clear Outside", "");
                            imgTemp.deleteRoi();
                            
                        } 

                        // Remove small vessel from the binarized image
                        ImagePlus imgMask = processMask(imgTemp);
                        double min = imgMask.getStatistics().min;
                        double max = imgMask.getStatistics().max;
                        //skip any image with no vessel
                        if (min != max) {

                            //Process the distance map of the mask image
                            ImagePlus imgMap = processMap(imgMask);
                            //process the skeleton
                            ImagePlus imgSkel = processSkeleton(imgMask);
                            //Analyze the skeleton
                            analyzeSkeleton(imgSkel, vesselArea, outputSumResults, outputSkelResults, fileNameWithOutExt, 0, roiArea);
                            //close all the image
                            imgSkel.close();
                            imgSkel.flush();
                            imgMap.close();
                            imgMap.flush();
                        }

                         imgTemp.close();
                       
                             
                    }
                }

            }
            reader.close();

            //Close the results files
            try {
                outputSumResults.close();
                outputSkelResults.close();
            } catch (IOException ex) {
                Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (IOException | DependencyException | ServiceException | FormatException ex) {
            Logger.getLogger(Vessel_2D.class.getName()).log(Level.SEVERE, null, ex);
        }
        IJ.showStatus("Process done");

    }

}
