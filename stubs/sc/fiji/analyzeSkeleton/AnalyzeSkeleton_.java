/*
 * Stand-in for Fiji's AnalyzeSkeleton_ plugin (served by no registry here). Every non-zero voxel
 * of the image that was set up is a skeleton voxel; with its 26 neighbours (8 in 2D) counted, one
 * or none makes an end point, two a slab, more a junction. Touching junction voxels make one
 * vertex, each end point is a vertex, and an edge runs from a vertex through slab voxels to the
 * next vertex. Nothing reads a pruning or shortest-path result, so none is computed.
 */
package sc.fiji.analyzeSkeleton;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyzeSkeleton_ {

    /** No pruning of cycles. */
    public static final int NONE = 0;
    /** Whether the labelled skeletons are shown; getLabeledSkeletons has them either way. */
    public static boolean displaySkeletons = false;

    private ImagePlus imp;
    private ImageStack labeledSkeletons;

    public void setup(String arg, ImagePlus imp) {
        this.imp = imp;
    }

    /* Analyses the image that was set up, as it is at this call. */
    public SkeletonResult run(int pruneIndex, boolean pruneEnds, boolean shortPath, ImagePlus origIP, boolean silent, boolean verbose) {
        ImageStack stack = imp.getStack();
        Calibration cal = imp.getCalibration();
        Map<Point, List<Point>> neighbours = new LinkedHashMap<>();
        for (int z = 0; z < stack.getSize(); z++) {
            for (int y = 0; y < stack.getHeight(); y++) {
                for (int x = 0; x < stack.getWidth(); x++) {
                    if (stack.getVoxel(x, y, z) != 0) {
                        neighbours.put(new Point(x, y, z), new ArrayList<Point>());
                    }
                }
            }
        }
        for (Map.Entry<Point, List<Point>> entry : neighbours.entrySet()) {
            Point p = entry.getKey();
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        Point q = new Point(p.x + dx, p.y + dy, p.z + dz);
                        if (!q.equals(p) && neighbours.containsKey(q)) {
                            entry.getValue().add(q);
                        }
                    }
                }
            }
        }

        // Trees are the connected skeletons, numbered from 1 in scan order.
        labeledSkeletons = ImageStack.create(stack.getWidth(), stack.getHeight(), stack.getSize(), 32);
        Map<Point, Integer> tree = new HashMap<>();
        int numTrees = 0;
        for (Point p : neighbours.keySet()) {
            if (tree.putIfAbsent(p, numTrees + 1) == null) {
                numTrees++;
                Deque<Point> todo = new ArrayDeque<>(Arrays.asList(p));
                while (!todo.isEmpty()) {
                    Point q = todo.poll();
                    labeledSkeletons.setVoxel(q.x, q.y, q.z, numTrees);
                    for (Point r : neighbours.get(q)) {
                        if (tree.putIfAbsent(r, numTrees) == null) {
                            todo.add(r);
                        }
                    }
                }
            }
        }

        SkeletonResult result = new SkeletonResult();
        result.graph = new Graph[numTrees];
        result.branches = new int[numTrees];
        result.junctions = new int[numTrees];
        result.endPoints = new int[numTrees];
        result.averageBranchLength = new double[numTrees];
        Map<Point, Vertex> vertexOf = new HashMap<>();
        List<Vertex> vertices = new ArrayList<>();
        for (Point p : neighbours.keySet()) {
            int n = neighbours.get(p).size();
            int t = tree.get(p) - 1;
            if (n == 2) {
                result.listOfSlabVoxels.add(p);
            } else if (!vertexOf.containsKey(p)) {
                Vertex v = new Vertex();
                vertices.add(v);
                vertexOf.put(p, v);
                Deque<Point> todo = new ArrayDeque<>(Arrays.asList(p));
                while (!todo.isEmpty()) {
                    Point q = todo.poll();
                    v.getPoints().add(q);
                    for (Point r : neighbours.get(q)) {
                        if (n > 2 && neighbours.get(r).size() > 2 && vertexOf.putIfAbsent(r, v) == null) {
                            todo.add(r);
                        }
                    }
                }
                if (n > 2) {
                    result.junctions[t]++;
                } else {
                    result.endPoints[t]++;
                    result.listOfEndPoints.add(p);
                }
            }
        }

        // Each edge is traced from a vertex through the slabs to the vertex at its other end.
        for (int t = 0; t < numTrees; t++) {
            result.graph[t] = new Graph();
        }
        Set<Point> traced = new HashSet<>();
        Set<Set<Vertex>> touching = new HashSet<>();
        for (Vertex v : vertices) {
            for (Point p : v.getPoints()) {
                for (Point q : neighbours.get(p)) {
                    Vertex u = vertexOf.get(q);
                    if (u == v || traced.contains(q) || u != null && !touching.add(new HashSet<>(Arrays.asList(v, u)))) {
                        continue;
                    }
                    ArrayList<Point> slabs = new ArrayList<>();
                    Point prev = p;
                    Point cur = q;
                    double length = distance(p, q, cal);
                    while (u == null && traced.add(cur)) {
                        slabs.add(cur);
                        List<Point> around = neighbours.get(cur);
                        Point next = around.get(around.get(0).equals(prev) ? 1 : 0);
                        length += distance(cur, next, cal);
                        prev = cur;
                        cur = next;
                        u = vertexOf.get(cur);
                    }
                    if (u != null) {
                        result.graph[tree.get(p) - 1].getEdges().add(new Edge(v, u, slabs, length));
                    }
                }
            }
        }
        for (int t = 0; t < numTrees; t++) {
            double sum = 0;
            for (Edge e : result.graph[t].getEdges()) {
                sum += e.getLength();
            }
            result.branches[t] = result.graph[t].getEdges().size();
            result.averageBranchLength[t] = result.branches[t] == 0 ? 0 : sum / result.branches[t];
        }
        return result;
    }

    private static double distance(Point a, Point b, Calibration cal) {
        double dx = (a.x - b.x) * cal.pixelWidth;
        double dy = (a.y - b.y) * cal.pixelHeight;
        double dz = (a.z - b.z) * cal.pixelDepth;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /* A stack of the image's size whose skeleton voxels hold their tree's number, 0 elsewhere. */
    public ImageStack getLabeledSkeletons() {
        return labeledSkeletons;
    }
}
