/*
 * Stand-in for Fiji's AnalyzeSkeleton Edge (served by no registry here): a branch from one vertex
 * through slab voxels to the next, with its calibrated length.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

public class Edge {

    private final Vertex v1;
    private final Vertex v2;
    private final ArrayList<Point> slabs;
    private final double length;

    public Edge(Vertex v1, Vertex v2, ArrayList<Point> slabs, double length) {
        this.v1 = v1;
        this.v2 = v2;
        this.slabs = slabs;
        this.length = length;
    }

    public Vertex getV1() {
        return v1;
    }

    public Vertex getV2() {
        return v2;
    }

    public ArrayList<Point> getSlabs() {
        return slabs;
    }

    public double getLength() {
        return length;
    }
}
