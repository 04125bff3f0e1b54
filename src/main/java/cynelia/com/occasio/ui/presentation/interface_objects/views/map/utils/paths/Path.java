/*
 * Holds a route through the path network as an ordered list of defined edges plus its distance.
 * getEdges adapts it to arbitrary start and end locations. getTrimmedEdges drops a first or last
 * edge that isSimilar judges to lie towards the given location. Custom connector edges then join
 * from and to onto the remaining edges, with control points from createInverseControlPoint.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.utils.paths;

import cynelia.com.occasio.io.types.data.individual.Location;

import com.google.android.gms.maps.model.LatLng;

import e.b.c.a.b_2;

import java.util.LinkedList;

public class Path
{
	private final double distance;
	private final LinkedList<Edge.Defined> edges;

	public Path(LinkedList<Edge.Defined> edges, double distance)
	{
		this.edges = edges;
		this.distance = distance;
	}

	private static Location createInverseControlPoint(Vertex a, Vertex b, double distance)
	{
		// The control point is placed at half the neighbouring edge's distance.
		final double dist = (distance / 2d);

		double bearing = b_2.c(a.getLatLng(), b.getLatLng());
		// The b_2.c value is shifted by half a turn into the opposite direction, e.g. 30 becomes
		// -150 and -40 becomes 140.
		double inverseBearing = bearing > 0d
				? bearing - 180
				: bearing + 180;

		LatLng inversePoint = b_2.d(a.getLatLng(), dist, inverseBearing);
		return new Location(inversePoint.latitude, inversePoint.longitude);
	}

	private LinkedList<Edge.Defined> getTrimmedEdges(Location from, Location to)
	{
		// Trimming works on a copy, so this.edges stays unchanged across calls.
		LinkedList<Edge.Defined> trimmedEdges = new LinkedList<Edge.Defined>(this.edges);

		if (!trimmedEdges.isEmpty())
		{
			Edge.Defined firstEdge = trimmedEdges.getFirst();
			if (isSimilar(firstEdge.getStartVertex(), firstEdge.getControlPoint1(), from))
				trimmedEdges.removeFirst();
		}

		if (!trimmedEdges.isEmpty())
		{
			Edge.Defined lastEdge = trimmedEdges.getLast();
			if (isSimilar(lastEdge.getEndVertex(), lastEdge.getControlPoint2(), to))
				trimmedEdges.removeLast();
		}

		return trimmedEdges;
	}

	private static boolean isSimilar(Vertex a, Vertex b, Location location)
	{
		// Locations giving a b_2.b value under 5 from the vertex count as similar at once.
		if (b_2.b(a.getLatLng(), location.getLatLng()) < 5d)
			return true;

		return within180(b_2.c(a.getLatLng(), location.getLatLng()), b_2.c(a.getLatLng(), b.getLatLng()));
	}

	private static boolean within180(double a, double b)
	{
		return (Math.abs((a - b + 180) % 360) - 180 < 90d) && (Math.abs((a - b + 180) % 360) - 180 > -90d);
	}

	public double getDistance()
	{
		return this.distance;
	}

	public LinkedList<Edge> getEdges(Location from, Location to)
	{
		LinkedList<Edge.Defined> trimmedEdges = getTrimmedEdges(from, to);

		// With both trimmed ends present the result has at least three edges: connector, trimmed
		// path, connector.
		LinkedList<Edge> edges = new LinkedList<Edge>(trimmedEdges);

		if (trimmedEdges.isEmpty()) // connecting directly
		{
			// With no edges left, a single custom edge joins from to to, each endpoint repeated.
			edges.add(new Edge.Custom(from, from, to, to));
		}
		else
		{
			Edge.Defined firstEdge = trimmedEdges.getFirst();
			// The leading connector ends at the first edge's start vertex, with its inner control
			// point mirrored from that edge's first control point.
			edges.addFirst(new Edge.Custom(from, from, createInverseControlPoint(firstEdge.getStartVertex(), firstEdge.getControlPoint1(), firstEdge.getDistance()), firstEdge.getStartVertex()));

			Edge.Defined lastEdge = trimmedEdges.getLast();
			// The trailing connector starts at the last edge's end vertex, mirroring that edge's
			// second control point.
			edges.addLast(new Edge.Custom(lastEdge.getEndVertex(), createInverseControlPoint(lastEdge.getEndVertex(), lastEdge.getControlPoint2(), lastEdge.getDistance()), to, to));
		}

		return edges;
	}
}
