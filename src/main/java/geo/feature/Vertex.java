package geo.feature;

class Vertex 
{
	int x,y,z;
	public double distance = 0.0;
	boolean kept;
	Vertex(int i,int k,int j, boolean b)
	{
		x = i;
		y = k;
		z = j;
		kept = b;
	}

}
