/*
 * Stand-in for Fiji's AnalyzeSkeleton Vertex (served by no registry here): an end point, or the
 * touching junction voxels that make one junction.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

public class Vertex {

    private final ArrayList<Point> points = new ArrayList<>();

    public ArrayList<Point> getPoints() {
        return points;
    }
}
