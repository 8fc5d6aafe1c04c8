/*
 * Finds a path over a grid of up to 32 by 32 cells with A*, moving in eight directions, where each
 * cell's costGrid byte is its entry cost and zero blocks it. findPath packs each cell's parent,
 * path cost, estimate and search stamp into one long in nodeState. It keeps open cells in a binary
 * min-heap that heapPush and heapPop order by reading those longs directly. Results land in the
 * shared pathX and pathY arrays, end cell first, so a caller must copy them before the next
 * findPath call. mapWidth and mapHeight must be set before searching.
 */
package unnamed;

// A* path finding on a small cost grid
public final class CollisionMap

{

    // Parameters
    private static short SHIFT = 5;//2^5 cells per map row
    static byte[] pathX = new byte[126];

    static byte[] pathY = new byte[126];
    // path length stored in the map, path still valid till the next call
    private static byte pathLength;

    /**
     * Indexed [y][x], not [x][y].
     */
    public static byte[][] costGrid = new byte[32][32];

    /**
     * One long per cell at index (y << 5) + x: bits 0-15 hold the estimated total f, bits 16-31
     * the path cost g, bits 32-39 and 40-47 the parent x and y, and bits from 48 up the stamp of
     * the search that last touched the cell.
     */
    private static long[] nodeState = new long[1 << ( 2 * SHIFT )];

    private static boolean searchDone = false;

    /**
     * An odd stamp means open in the current search, and closedStamp is always one above it, so
     * marks left by an earlier search match neither and need no clearing.
     */
    private static long searchStamp = 1;

    private static long closedStamp = 2;

    private static short heuristicCost = 0;

    // Node coord to get from neighbors hash node
    private static short currentNode = 0;

    private static byte currentX = 0;

    private static byte currentY = 0;

    private static short neighborNode = 0;

    private static byte neighborX = 0;

    private static byte neighborY = 0;

    private static short goalNode = 0;

    private static short tentativeCost = 0;

    private static byte expandCount = 0;

    private static boolean goalFound = false;
    // Directions to the eight surrounding nodes
    public static byte[][] DIRECTIONS = {
            { 0, -1 },
            { 1, 0 },
            { 0, 1 },
            { -1, 0 },
            { 1, -1 },
            { 1, 1 },
            { -1, 1 },
            { -1, -1 }
    };

    static int mapWidth = 0;

    static int mapHeight = 0;

    /**
     * 1-based min-heap of cell indices ordered by the f bits of nodeState, with index 0 unused; a
     * cell can sit in it more than once.
     */
    private static short[] heap = new short[1025];

    private static int heapSize = 0;


    // Interface
    /**
     * Find path on map; the coordinates are stored in pathX/pathY from the goal back to the start,
     * returns their count or 0 if no path was found
     */
    public static int findPath( int startX, int startY, int endX, int endY )
    {
        goalFound = false;
        searchDone = false;
        expandCount = 0;
        // reset stamps
        searchStamp = searchStamp + 2;
        closedStamp = closedStamp + 2;
        // Stamps are read back through a 7-bit mask, so they wrap here long before reaching 128.
        if( searchStamp > 50 )
        {
            searchStamp = 1;
            closedStamp = 2;
            // Stamps 1 and 2 were used 25 searches ago, so their old marks are cleared.
            for( int i = 0; i < nodeState.length; i++ ) nodeState[i] = 0;
        }

        heapSize = 0;
        // Cell index is (y << 5) + x, so start (5,4) gives 133.
        currentNode = ( short )( ( startY << SHIFT ) + startX );

        goalNode = ( short )( ( endY << SHIFT ) + endX );

        // The start is its own parent, which is what ends the path walk below, and its g is 0.
        nodeState[currentNode] = ( ( long )startX << 32 ) | ( ( long )startY << 40 ) | ( ( long )2 ) | ( ( long )searchStamp << 48 );
        heapPush( currentNode );
        while( heapSize > 0 && !searchDone )
        {
            currentNode = heapPop(); 
            currentX = ( byte )( currentNode & 31 );
            currentY = ( byte )( currentNode >> SHIFT );
            // A cell may be pushed again when a cheaper route reaches it, and copies popped after
            // it was closed are skipped.
            if( ( ( nodeState[currentNode] >> 48 ) & 0x7fL ) == closedStamp ) continue;
            if( currentNode == goalNode )
            {
                nodeState[currentNode] = nodeState[currentNode] & ~( 255L << 48 );
                nodeState[currentNode] = nodeState[currentNode] | ( closedStamp << 48 ); 
                goalFound = true;
                break;
            }
            // Caps expansions so that the longest path, every expanded cell and the goal, fits
            // pathX.
            if( expandCount > pathX.length - 2 )
            {
                searchDone = true;
                break;
            }
            for( int dir = 0; dir < 8; dir++ )
            {
                neighborX = ( byte )( DIRECTIONS[dir][0] + ( currentX ) );
                neighborY = ( byte )( DIRECTIONS[dir][1] + ( currentY ) );
                neighborNode = ( short )( ( neighborY << SHIFT ) + neighborX );
                // A coordinate below 0 becomes -1 in the byte and fails the >= 0 test, so edges
                // need no special case.
                if( neighborX < mapWidth && neighborY < mapHeight && neighborX >= 0 && neighborY >= 0 )
                {
                    if( ( ( nodeState[currentNode] >> 48 ) & 0x7fL ) == closedStamp ) continue;
                    if( costGrid[neighborY][neighborX] == 0 ) continue;
                    // The neighbor's g is the current g plus the neighbor's own cell cost, so a
                    // diagonal step costs the same as a straight one.
                    tentativeCost = ( short )( ( ( nodeState[currentNode] >> 16 ) & 0xffffL ) + costGrid[neighborY][neighborX] );
                    long state;
                    // Skips a neighbor already opened or closed in this search unless this route
                    // is strictly cheaper, so a closed cell can be reopened.
                    if( ( ( state = ( ( nodeState[neighborNode] >> 48 ) & 0x7fL ) ) == searchStamp || state == closedStamp ) && ( ( nodeState[neighborNode] >> 16 ) & 0xffffL ) <= tentativeCost ) continue;
                    // The estimate is twice the Manhattan distance: neighbor (3,4) to goal (6,8)
                    // gives 2 * (3 + 4) = 14.
                    heuristicCost = ( short )( ( 2 * ( Math.abs( neighborX - endX ) + Math.abs( neighborY - endY ) ) ) );
                    nodeState[neighborNode] = ( ( long )currentX << 32 ) | ( ( long )currentY << 40 ) | ( ( long )tentativeCost << 16 ) | ( ( long )( ( tentativeCost + heuristicCost ) & 0xffffL ) ) | ( ( long )searchStamp << 48 );
                    heapPush( neighborNode );
                }
            }
            expandCount++;
            // Clears the whole stamp byte before writing closedStamp, since OR alone would mix the
            // bits of the two stamps.
            nodeState[currentNode] = nodeState[currentNode] & ~( 255L << 48 );
            nodeState[currentNode] = nodeState[currentNode] | ( closedStamp << 48 ); 
        }
        pathLength = 0;
        // goal reached, or fall back to the best open node
        if( goalFound || heapSize > 0 )
        {
            byte tx = ( byte )endX;
            byte ty = ( byte )endY;
            if( !goalFound )
            {
                currentNode = heapPop();
                tx = ( byte )( currentNode & 31 );
                ty = ( byte )( currentNode >> SHIFT );
            }
            // reconstruct path
            long parentState = nodeState[( ty << SHIFT ) + tx];
            byte nx = ( byte )( ( ( parentState ) >> 32 ) & 0xffL );
            byte ny = ( byte )( ( ( parentState ) >> 40 ) & 0xffL );
            // Follows parents until the start, which is its own parent, then writes the start
            // last, so the count includes both ends; when start equals goal the result is 1.
            while( tx != nx || ty != ny )
            {
                pathX[pathLength] = tx;
                pathY[pathLength] = ty;
                pathLength++;
                tx = nx;
                ty = ny;
                parentState = nodeState[( ty << SHIFT ) + tx];
                nx = ( byte )( ( ( parentState ) >> 32 ) & 0xffL );
                ny = ( byte )( ( ( parentState ) >> 40 ) & 0xffL );
            }
            pathX[pathLength] = tx;
            pathY[pathLength] = ty;
            return ++pathLength;
        }
        // not found
        return 0;
    }


    /**
     * heap operations
     */
    private static void heapPush( short nodeId )
    {
        long f = nodeState[nodeId] & 0xffffL;
        int pi = ++heapSize;
        // Sift up, where slot pi has its parent at pi >> 1; a node with equal f stops below its
        // parent.
        while( pi != 1 && f < ( nodeState[heap[pi >> 1]] & 0xffffL ) )
        {
            heap[pi] = heap[pi >> 1];
            pi >>= 1;
        }
        heap[pi] = nodeId;
    }


    private static short heapPop()
    {
        short popped = heap[1];
        // The last leaf fills the root and sinks, and the ci < heapSize test checks that a right
        // child exists before the two children are compared.
        short last = heap[heapSize--];
        int pi = 1;
        int ci;
        long f = nodeState[last] & 0xffffL;
        while( ( pi << 1 ) <= heapSize )
        {
            ci = pi << 1;
            if( ci < heapSize && ( nodeState[heap[ci]] & 0xffffL ) > ( nodeState[heap[ci + 1]] & 0xffffL ) ) ci++;
            if( f > ( nodeState[heap[ci]] & 0xffffL ) )
            {
                heap[pi] = heap[ci];
                pi = ci;
            }
            else break;
        }
        heap[pi] = last;
        return popped;
    }

}
