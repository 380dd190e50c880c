package codec;

public final class BitUtils {

	public static final int bitCount(int bits) {
		int count = 0;
		while ( bits != 0 ) {
			count++;
			bits &= bits - 1;
		}
		return count;
	}
	
	/**
     * Find the nth bit set
     */
    public static final int indexOfSetBit(int n, int i) {
        for ( int idx = 0; idx < 32 ; ++idx ) {
            if ( isBitSet( idx, i ) && n-- == 0)
                return idx;
        }
        return 0;
    }


	/**
	 * Checks if bit number 'bitn' is currently set.
	 */
	public static final boolean isBitSet(int bitn, int in) {
		return (in & (1 << bitn)) != 0;
	}
	
	/**
	 * Sets bit number 'bitn'
	 */
	public static final int setBit(int bitn, int in) {
		return in | (1 << bitn);
	}
	
	/**
	 * Creates a bit mask of size 'len' shifted left by 'start'
	 */
	public static final int bitMask(int len, int start) {
	    return (0xffffffff >>> (32 - len)) << start;
	}
}
