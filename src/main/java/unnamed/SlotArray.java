/*
 * Maps int keys to objects in a fixed array of prime size, probing by double hashing. It never
 * grows, and put silently drops an entry when every probed slot is taken.
 */
package unnamed;

// Simple fixed-capacity hash map using open addressing, with keys limited to primitive ints.
public final class SlotArray
{

    private static int[] PRIME_SIZES = { 11, 31, 61, 101, 211, 499, 1543 };
    private int capacity;
    private Object[] values;
    private int[] keys;
    private int EMPTY_KEY = -1;


    public SlotArray( int initialCapacity )
    {
        // Picks the smallest table prime above the request, so 40 gives 61, and requests of 1543
        // or more get 1543.
        for( int i = 0; i < PRIME_SIZES.length; i++ )
            if( initialCapacity < PRIME_SIZES[i] )
            {
                capacity = PRIME_SIZES[i];
                values = new Object[capacity];
                keys = new int[capacity];
                return;
            }

        capacity = PRIME_SIZES[PRIME_SIZES.length - 1];
        values = new Object[capacity];
        keys = new int[capacity];
    }


    public final Object get( int key )
    {
        int slot = probe( key, 0 );
        // Stops at the first slot with a null value, so a lookup ends where put would have placed
        // the key.
        for( int attempt = 0; ( values[slot] != null || keys[slot] == EMPTY_KEY ) && attempt < capacity; attempt++, slot = probe( key, attempt ) )
        {
            if( keys[slot] == key ) return values[slot];
        }

        return null;
    }


    public final void put( int key, Object value )
    {
        // Never replaces an entry for the same key; a second put takes a later slot, and get
        // returns the one first in probe order.
        for( int attempt = 0; attempt < capacity; attempt++ )
        {
            int slot = probe( key, attempt );
            if( values[slot] == null || keys[slot] == EMPTY_KEY )
            {
                values[slot] = value;
                keys[slot] = key;
                return;
            }
        }
    }


    private int probe( int key, int attempt )
    {
        // The step is 1 + key % (capacity - 1), never 0: with capacity 11, key 25 probes 3, 9,
        // then 4.
        return ( ( key % capacity ) + ( attempt * ( 1 + ( key % ( capacity - 1 ) ) ) ) ) % capacity;
    }
}
