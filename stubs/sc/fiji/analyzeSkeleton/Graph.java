/*
 * Stand-in for Fiji's AnalyzeSkeleton Graph (served by no registry here): the edges of one
 * skeleton.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

public class Graph {

    private final ArrayList<Edge> edges = new ArrayList<>();

    public ArrayList<Edge> getEdges() {
        return edges;
    }
}
