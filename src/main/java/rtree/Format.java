package rtree;

/**
 * VERSION must fit in 2 bits and each flag must be 0 or 1 to fit the NodeList header.
 */
class Format
{
	// Version of RTree Data format.
	public static int VERSION = 1;

	public static int hasPayload = 0;

	public static int hasExtra = 0;

}
