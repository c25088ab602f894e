/*
 * Shape built from a growing list of 2D vertices and a list of polylines that refer to those
 * vertices by position. Callers add vertices and polylines, then read them back by index. The
 * indices in a polyline are not checked against the vertex list, so a polyline may name a vertex
 * that does not exist.
 */
package pelletra.game.platformation;

import java.util.Vector;

class VectorObject
{
    // Properties
    private Vector<Vector2f> FVertices = new Vector<Vector2f>(100, 10);
    private Vector<PolylineObject> FPolylines = new Vector<PolylineObject>(100, 10);

    // Constructor
    public VectorObject()
    {
    }

    // Functions
    public void AddVertex(float x, float y)
    {
        this.FVertices.add(new Vector2f(x, y));
    }

    public void AddPolyline(int[] Indices)
    {
        this.FPolylines.add(new PolylineObject(Indices));
    }

    public int VertexCount()
    {
        return ( this.FVertices != null ? this.FVertices.size() : 0 );
    }

    /**
     * elementAt throws on an index outside 0 to VertexCount()-1.
     */
    public Vector2f GetVertex(int Index)
    {
        return this.FVertices.elementAt(Index);
    }

    public int PolylineCount()
    {
        return ( this.FPolylines != null ? this.FPolylines.size() : 0 );
    }

    /**
     * elementAt throws on an out-of-range index.
     */
    public PolylineObject GetPolyline(int Index)
    {
        return this.FPolylines.elementAt(Index);
    }
}
