package pelletra.game.platformation;

import org.lwjgl.opengl.GL11;

// Collection of global functions
public abstract class __Global
{
    // Global Variables
    private static final float SpikeOffsetX[] = {0.0F, 6.0F, 0.0F};
    private static final float SpikeOffsetY[] = {-2.0F, 0.0F, 2.0F};

    // Functions - Global Methods
    static void DrawCircle(float tiltZ, float tiltY, float CenterX, float CenterY, float Radius, int Segments, byte R, byte G, byte B, byte A)
    {
        float x = 0;
        float y = 0;

        // Colour is set before the push, so it stays in effect after the pop.
        GL11.glColor4ub(R, G, B, A);

        // Push and pop keep the translate and rotations from affecting later drawing.
        GL11.glPushMatrix();
        GL11.glTranslatef(CenterX, CenterY, 0F);

        // Tilt if not nearly horizontal
        if (!(Math.abs(tiltZ) <= 0.01))
        {
            GL11.glRotatef(tiltZ, 0, 0, 1.0F);
        }

        // Tilt around the Y axis if needed
        if (!(Math.abs(tiltY) <= 0.01))
        {
            GL11.glRotatef(tiltY, 0, 1.0F, 0);
        }

        GL11.glBegin(GL11.GL_LINE_LOOP);

        // Runs Segments + 1 times, so the last vertex repeats the first. Segments must be
        // positive, because zero gives NaN vertices.
        for (int i = 0; i <= Segments; i ++)
        {
            // Calulate vertex position
            x = (float) (Radius * Math.cos(2 * Math.PI * i / Segments));
            y = (float) (Radius * Math.sin(2 * Math.PI * i / Segments));

            // Output vertex
            GL11.glVertex2f(x, y);
        }

        GL11.glEnd();

        GL11.glPopMatrix();
    }

    static void DrawAngleShape(float angle, float x, float y, float Size, float angles[], byte r, byte g, byte b)
    {
        float sx = 0;
        float sy = 0;

        GL11.glColor3ub(r, g, b);

        // Apply Transformations
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        GL11.glRotatef(angle, 0, 0, 1.0F);

        GL11.glBegin(GL11.GL_LINE_LOOP);

        // Loops length + 1 times and wraps with %, so the first angle closes the loop. A null or
        // empty array throws. Angles are in degrees.
        for (int i = 0; i <= ( angles != null ? angles.length : 0 ); i ++)
        {
            // Calculate vertex position
            sx = (float) (Size * Math.cos(angles[i % (angles != null ? angles.length : 0)] * Math.PI / 180));
            sy = (float) (Size * Math.sin(angles[i % (angles != null ? angles.length : 0)] * Math.PI / 180));

            // Output Data
            GL11.glVertex2f(sx, sy);
        }

        GL11.glEnd();

        GL11.glPopMatrix();
    }

    static void DrawSpike(float ox, float oy, float Size, float RotCos, float RotSin, byte R, byte G, byte B, byte A)
    {
        float cx = 0;
        float cy = 0;
        float x[] = {0.0F, 0.0F, 0.0F};
        float y[] = {0.0F, 0.0F, 0.0F};

        // Rotates the fixed triangle using RotCos and RotSin as cosine and sine, then scales by
        // Size. For example, RotCos 1 and RotSin 0 put the tip at (6·Size, 0).
        for (int i = 0; i <= 2; i ++)
        {
            cx = RotCos * SpikeOffsetX[i] - RotSin * SpikeOffsetY[i];
            cy = RotCos * SpikeOffsetY[i] + RotSin * SpikeOffsetX[i];
            x[i] = cx * Size;
            y[i] = cy * Size;
        }

        GL11.glColor4ub(R, G, B, A);

        // Apply Transformations
        GL11.glPushMatrix();
        GL11.glTranslatef(ox, oy, 0);

        GL11.glBegin(GL11.GL_LINE_LOOP);

        for (int i = 0; i <= 2; i ++)
        {
            // Output vertex
            GL11.glVertex2f(x[i], y[i]);
        }

        GL11.glEnd();

        GL11.glPopMatrix();
    }

    /**
     * Emits vertices in pairs, one pair per final segment, so it must run between glBegin and
     * glEnd.
     */
    static void SubdivideLine(float x1, float y1, float x2, float y2)
    {
        float tx = 0;
        float ty = 0;

        // Midpoint plus jitter. Math.random() * 11 - 5 lies in [-5, 6), so the offset leans
        // slightly positive.
        tx = (float) ( ( x1 + x2 ) * 0.5 + Math.random() * 11 - 5 );
        ty = (float) ( ( y1 + y2 ) * 0.5 + Math.random() * 11 - 5 );

        // Recurse on left half
        if (! ( ( x1 - tx ) * ( x1 - tx ) + ( y1 - ty ) * ( y1 - ty ) <= 100))
        {
            SubdivideLine(x1, y1, tx, ty);
        } else
        {
            // end the recursion and output the line
            GL11.glVertex2f(x1, y1);
            GL11.glVertex2f(tx, ty);
        }

        // Recurse on right half
        if (! ( ( x2 - tx ) * ( x2 - tx ) + ( y2 - ty ) * ( y2 - ty ) <= 100))
        {
            SubdivideLine(tx, ty, x2, y2);
        } else
        {
            // end the recursion and output the line
            GL11.glVertex2f(tx, ty);
            GL11.glVertex2f(x2, y2);
        }
    }

    static boolean TileMatchesId(GameTile tile, int Id)
    {
        // A null tile never matches any Id.
        if (tile == null)
        {
            return false;
        }

        return (tile.Id == Id);
    }
}
