/*
 * Stand-in for Fiji's AnalyzeSkeleton SkeletonResult (served by no registry here): per skeleton
 * (tree i at index i-1) its graph, branches, junctions, end points and average branch length, and
 * the end points and slab voxels of all trees.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

public class SkeletonResult {

    Graph[] graph;
    int[] branches;
    int[] junctions;
    int[] endPoints;
    double[] averageBranchLength;
    final ArrayList<Point> listOfEndPoints = new ArrayList<>();
    final ArrayList<Point> listOfSlabVoxels = new ArrayList<>();

    public Graph[] getGraph() {
        return graph;
    }

    public int getNumOfTrees() {
        return graph.length;
    }

    public ArrayList<Point> getListOfEndPoints() {
        return listOfEndPoints;
    }

    public ArrayList<Point> getListOfSlabVoxels() {
        return listOfSlabVoxels;
    }

    public int[] getBranches() {
        return branches;
    }

    public int[] getJunctions() {
        return junctions;
    }

    public int[] getEndPoints() {
        return endPoints;
    }

    public double[] getAverageBranchLength() {
        return averageBranchLength;
    }
}
