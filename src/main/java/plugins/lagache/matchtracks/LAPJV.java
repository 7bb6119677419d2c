package plugins.lagache.matchtracks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Linear assignment on a square sparse cost matrix: each row gets its own column so that the
 * total cost is least. Rows are added one at a time along a shortest augmenting path over the
 * matrix's entries, with row and column potentials keeping the reduced costs non-negative, as in
 * the Jonker-Volgenant algorithm. Entries absent from the matrix are never assigned.
 */
public class LAPJV
{
	private final SparseCostMatrix cm;

	/** column assigned to each row, -1 if none could be */
	private int[] result;

	public LAPJV(SparseCostMatrix cm)
	{
		this.cm = cm;
	}

	public int[] getResult()
	{
		return result;
	}

	public void process()
	{
		// Only the row count is read, yet v and rowOfCol are indexed by column, so every column
		// index must be below the number of rows.
		int n = cm.getNRows();
		double[] u = new double[n];
		double[] v = new double[n];
		int[] colOfRow = new int[n];
		int[] rowOfCol = new int[n];
		Arrays.fill(colOfRow, -1);
		Arrays.fill(rowOfCol, -1);
		// the row potentials start at each row's least cost
		for (int i = 0; i < n; i++)
			for (int k = cm.start[i]; k < cm.start[i + 1]; k++)
				if (k == cm.start[i] || cm.cc[k] < u[i])
					u[i] = cm.cc[k];

		double[] dist = new double[n];
		int[] pred = new int[n];
		boolean[] done = new boolean[n];
		// Each pass adds row s. Rows already assigned may move to another column along the path,
		// but they keep a column.
		for (int s = 0; s < n; s++)
		{
			Arrays.fill(dist, Double.POSITIVE_INFINITY);
			Arrays.fill(done, false);
			ArrayList<Integer> scanned = new ArrayList<Integer>();
			PriorityQueue<double[]> heap = new PriorityQueue<double[]>(11, new Comparator<double[]>()
			{
				public int compare(double[] a, double[] b)
				{
					return Double.compare(a[0], b[0]);
				}
			});
			// Dijkstra from row s over the reduced costs, until a free column is reached
			int i = s;
			double di = 0;
			int end = -1;
			while (true)
			{
				for (int k = cm.start[i]; k < cm.start[i + 1]; k++)
				{
					int j = cm.kk[k];
					// Length of the path so far plus this entry's reduced cost. The potentials
					// keep that reduced cost at 0 or more.
					double d = di + cm.cc[k] - u[i] - v[j];
					if (!done[j] && d < dist[j])
					{
						dist[j] = d;
						pred[j] = i;
						heap.add(new double[] { d, j });
					}
				}
				int j = -1;
				while (!heap.isEmpty() && j < 0)
				{
					double[] top = heap.poll();
					// Entries are added again rather than decreased, so stale entries are skipped:
					// those of done columns, and those whose distance has since dropped.
					if (!done[(int) top[1]] && top[0] == dist[(int) top[1]])
						j = (int) top[1];
				}
				// No free column is reachable through the matrix's entries, so row s stays
				// unassigned.
				if (j < 0)
					break;
				done[j] = true;
				scanned.add(j);
				if (rowOfCol[j] < 0)
				{
					end = j;
					break;
				}
				i = rowOfCol[j];
				di = dist[j];
			}
			// Row s keeps -1 in the result, and no potential is changed.
			if (end < 0)
				continue;

			// potentials: the path becomes tight and no reduced cost turns negative
			double dmin = dist[end];
			u[s] += dmin;
			for (int j : scanned)
			{
				// Scanned columns are lowered by how much sooner they were reached than the free
				// column. Their rows rise by the same amount, so each tight entry stays tight.
				v[j] -= dmin - dist[j];
				if (rowOfCol[j] >= 0)
					u[rowOfCol[j]] += dmin - dist[j];
			}
			// augment along the path
			for (int j = end;;)
			{
				// Each column on the path takes the row that reached it. That row's former column
				// is the next step, until row s is reached.
				int r = pred[j];
				int next = colOfRow[r];
				colOfRow[r] = j;
				rowOfCol[j] = r;
				if (r == s)
					break;
				j = next;
			}
		}
		// Rows that found no column hold -1.
		result = colOfRow;
	}
}
