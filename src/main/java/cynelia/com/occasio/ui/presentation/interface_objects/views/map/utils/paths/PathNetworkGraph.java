/*
 * Builds a searchable path network from JSON: a vertex list plus Graphs over the defined edges.
 * One graph uses every edge. A second, built only when some edge carries
 * "unsuitable_for_disabled", leaves those edges out. Edges without "one_way" are added in both
 * directions. Distance and path queries pick a graph by avoidUnevenTerrain, and getClosestVertexTo
 * supplies a vertex near an arbitrary location as a search endpoint.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.utils.paths;

import android.util.Log;

import cynelia.com.occasio.io.types.data.individual.Location;

import e.b.c.a.b_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathNetworkGraph
{
	private static final String TAG = "Paths";

	private final List<Vertex> vertices;
	private final Graph mPathsGraph;
	private final Graph mPathsGraphAvoidingUnevenTerrain;

	public PathNetworkGraph(JSONObject json) throws JSONException
	{
		List<Vertex> tmpVertices = new ArrayList<Vertex>();
		JSONArray jsonVerticesList = json.getJSONArray("vertices");
		for (int i = 0; i < jsonVerticesList.length(); i++)
		{
			// Vertices are parsed before edges because each Edge.Defined is built against this
			// vertex list.
			tmpVertices.add(new Vertex(jsonVerticesList.getJSONObject(i)));
		}
		vertices = tmpVertices;

		List<Edge.Defined> tmpEdges = new ArrayList<Edge.Defined>();
		JSONArray jsonEdgesList = json.getJSONArray("edges");
		for (int i = 0; i < jsonEdgesList.length(); i++)
		{
			tmpEdges.add(new Edge.Defined(jsonEdgesList.getJSONObject(i), vertices));
		}

		mPathsGraph = new Graph(initEdgesArrayForPathSearch(tmpEdges, false));

		// Without any flagged edge the filtered graph would equal the full one, so it is not
		// built.
		if (checkForUnevenTerrain(tmpEdges)) {
			mPathsGraphAvoidingUnevenTerrain = new Graph(initEdgesArrayForPathSearch(tmpEdges, true));
		} else { // no uneven terrain networks present
			mPathsGraphAvoidingUnevenTerrain = null;
		}
	}

	private static boolean checkForUnevenTerrain(List<Edge.Defined> tmpEdges) {
		boolean anyEdgesUneven = false;
		for (Edge.Defined tmpEdge : tmpEdges) {
			if (tmpEdge.containsFlag("unsuitable_for_disabled")) {
				anyEdgesUneven = true;
				break;
			}
		}
		return anyEdgesUneven;
	}

	/**
	 * When no filtered graph exists, avoiding uneven terrain falls back to the full graph.
	 */
	private Graph getGraph(boolean avoidUnevenTerrain) {
		if (avoidUnevenTerrain) {
			if (mPathsGraphAvoidingUnevenTerrain != null) {
				return mPathsGraphAvoidingUnevenTerrain;
			} else { // if no edges have uneven terrain, the full paths graph can be used
				return mPathsGraph;
			}
		} else {
			return mPathsGraph;
		}
	}

	private static ArrayList<Edge.Defined> initEdgesArrayForPathSearch(List<Edge.Defined> tmpEdges, boolean avoidUnevenTerrain) {
		ArrayList<Edge.Defined> edgesArray = new ArrayList<Edge.Defined>();

		for (Edge.Defined edge : tmpEdges)
		{
			if (avoidUnevenTerrain && edge.containsFlag("unsuitable_for_disabled")) {
				continue; // leave this edge out of the graph so route searches avoid it
			}

			edgesArray.add(edge);
			// Example: three edges with one flagged "one_way" give five entries, since the other
			// two also get reversed copies.
			if (!edge.containsFlag("one_way"))
				edgesArray.add(edge.reverse());
		}
		return edgesArray;
	}

	public Vertex getClosestVertexTo(Location location)
	{
		Log.v(TAG, "getClosestVertexTo, vertices.size(): " + vertices.size());

		// An empty vertex list makes get(0) throw; on equal b_2.b values the earlier vertex is
		// kept.
		Vertex closestVertex = vertices.get(0);
		double closestDistance = Double.MAX_VALUE;

		for (Vertex v : vertices)
		{
			double dist = b_2.b(v.getLatLng(), location.getLatLng());
			if (dist < closestDistance)
			{
				closestVertex = v;
				closestDistance = dist;
			}
		}

		return closestVertex;
	}

	public double getPathThroughDistance(Vertex start, Vertex end, boolean avoidUnevenTerrain)
	{
		Graph graph = getGraph(avoidUnevenTerrain);
		// Double.MAX_VALUE is returned when there is no graph to search.
		return graph != null
				? graph.getDistance(start, end)
				: Double.MAX_VALUE;
	}

	public Path getPathThroughGraph(Vertex start, Vertex end, boolean avoidUnevenTerrain)
	{
		Graph graph = getGraph(avoidUnevenTerrain);
		// A null path is returned when there is no graph to search.
		return graph != null
				? graph.getPath(start, end)
				: null;
	}
}
