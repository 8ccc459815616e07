/*
 * Holds one polyline vertex, plus the squared distance and kept flag that simplification writes.
 */
package geo.feature;

class Vertex 
{
	int x,y,z;
	public double distance = 0.0;
	boolean kept;
	Vertex(int x,int y,int z, boolean kept)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.kept = kept;
	}

}
