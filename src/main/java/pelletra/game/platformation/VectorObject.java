package pelletra.game.platformation;

import java.util.Vector;

class VectorObject
{
    // Properties
    private Vector FVertices = new Vector(100, 10);
    private Vector FPolylines = new Vector(100, 10);

    // Constructor
    public VectorObject()
    {
    }

    // Functions
    public void AddVertex(float x, float y)
    {
        Vector2f Vertex = null;
        Vertex = new Vector2f(x, y);
        this.FVertices.add(Vertex);
    }

    public void AddPolyline(int[] Indices)
    {
        PolylineObject Polyline = null;
        Polyline = new PolylineObject(Indices);
        this.FPolylines.add(Polyline);
    }

    public int VertexCount()
    {
        return ( this.FVertices != null ? this.FVertices.size() : 0 );
    }

    /**
     * elementAt throws on an index outside 0 to VertexCount()-1. Only AddVertex fills this list,
     * so entries are Vector2f.
     */
    public Vector2f GetVertex(int Index)
    {
        Object Result = null;
        Result = this.FVertices.elementAt(Index);

        if (! (Result instanceof Vector2f) )
        {
            return null;
        }
        else
        {
            return (Vector2f) Result;
        }
    }

    public int PolylineCount()
    {
        return ( this.FPolylines != null ? this.FPolylines.size() : 0 );
    }

    /**
     * elementAt throws on an out-of-range index. Only AddPolyline fills this list.
     */
    public PolylineObject GetPolyline(int Index)
    {
        Object Result = null;
        Result = this.FPolylines.elementAt(Index);

        if (! (Result instanceof PolylineObject) )
        {
            return null;
        }
        else
        {
            return (PolylineObject) Result;
        }
    }
}
