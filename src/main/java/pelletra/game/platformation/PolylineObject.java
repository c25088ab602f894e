/*
 * Keeps its own copy of a vertex index list, so later changes to the caller's array do not reach
 * it. A null array gives an empty list.
 */
package pelletra.game.platformation;

class PolylineObject
{
    // Properties
    private int[] FIndices;

    // Constructor
    public PolylineObject(int[] Indices)
    {
        this.FIndices = new int[ ( Indices != null ? Indices.length : 0 )];

        for (int i = 0; i <= ( ( Indices != null ? Indices.length : 0 ) - 1 ); i ++)
        {
            this.FIndices[i] = Indices[i];
        }
    }

    // Functions
    public int IndexCount()
    {
        return ( this.FIndices != null ? this.FIndices.length : 0 );
    }

    public int GetIndex(int Index)
    {
        // No range check: an index outside 0 to IndexCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return this.FIndices[Index];
    }
}
