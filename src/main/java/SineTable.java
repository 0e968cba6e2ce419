/**
 * Integer helpers: a sine-shaped lookup with 36 steps per cycle, built from a 10-entry quarter
 * table, and an in-place bubble sort of an int array.
 */
public final class SineTable {

    private static final int[] sineTable = { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256 };

    public static final int sineValue(int angle) {
        // angle must not be negative, because Java's % keeps the sign and the index would then be
        // negative. Steps 0 to 9 read the table upward, 10 to 18 read it back down, and 19 to 35
        // repeat this negated. For example, 20 gives -sineTable[2] = -88, and 36 gives 0.
        angle %= 36;
        if (angle <= 9) {
            return sineTable[angle];
        }
        else if (angle <= 18) {
            return sineTable[18 - angle];
        }
        else if (angle <= 27) {
            return -sineTable[angle - 18];
        }
        else {
            return -sineTable[36 - angle];
        }
    }

    /**
     * Each outer pass moves the extreme value of array[0..j] to index j. The char '>' sorts
     * descending and any other char sorts ascending. Equal neighbours are never swapped, so equal
     * values keep their order.
     */
    public static final void sortInts(int[] array, char order) {
        int i = 0;
        int temp = 0;
        for (int j = array.length - 1; j >= 0; j -= 1) {
            for (int k = 0; k < j; k += 1) {
                if (order == '>') {
                    if (array[k] < array[k + 1]) {
                        temp = array[k];
                        array[k] = array[k + 1];
                        array[k + 1] = temp;
                    }
                }
                else if (array[k] > array[k + 1]) {
                    temp = array[k];
                    array[k] = array[k + 1];
                    array[k + 1] = temp;
                }
            }
        }
    }

}
