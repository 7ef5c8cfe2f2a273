/*
 * Stand-in for Fiji's AnalyzeSkeleton Point (served by no registry here): a skeleton voxel, equal
 * to another with the same coordinates.
 */
package sc.fiji.analyzeSkeleton;

public class Point {

    public int x;
    public int y;
    public int z;

    public Point(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y && ((Point) o).z == z;
    }

    @Override
    public int hashCode() {
        return (z * 31 + y) * 31 + x;
    }
}
