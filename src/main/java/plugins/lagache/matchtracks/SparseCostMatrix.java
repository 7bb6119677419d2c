package plugins.lagache.matchtracks;

import java.util.Arrays;

/**
 * Sparse matrix of costs in Yale (compressed row) storage: the costs row after row, the column of
 * each cost, and the number of entries of each row.
 */
public class SparseCostMatrix
{
	/** costs, row after row */
	final double[] cc;
	/** column of each cost */
	final int[] kk;
	/** number of entries of each row */
	final int[] number;
	/**
	 * Kept apart from kk because trailing columns with no entries would not show in it.
	 */
	final int nCols;
	/** index in cc of the first entry of each row, then the number of entries */
	final int[] start;

	public SparseCostMatrix(double[] cc, int[] kk, int[] number, int nCols)
	{
		this.cc = cc;
		this.kk = kk;
		this.number = number;
		this.nCols = nCols;
		// One more slot than rows: row i spans start[i] to start[i + 1]. For example number {2, 0,
		// 3} gives start {0, 2, 2, 5}, and an empty row has equal bounds.
		start = new int[number.length + 1];
		for (int i = 0; i < number.length; i++)
			start[i + 1] = start[i] + number[i];
	}

	public int getNRows()
	{
		return number.length;
	}

	public int getNCols()
	{
		return nCols;
	}

	/**
	 * @return the cost at row i and column j, or missingValue when the matrix holds none there
	 */
	public double get(int i, int j, double missingValue)
	{
		// Linear scan of the row. If a column appears twice, the first entry wins.
		for (int k = start[i]; k < start[i + 1]; k++)
			if (kk[k] == j)
				return cc[k];
		return missingValue;
	}

	public SparseCostMatrix transpose()
	{
		int[] numberT = new int[nCols];
		// Counts the entries in each column, which become the rows of the transpose.
		for (int k = 0; k < start[number.length]; k++)
			numberT[kk[k]]++;
		int[] next = new int[nCols];
		// Where each transposed row begins, moved on as entries are written. For example numberT
		// {1, 2, 0} gives next {0, 1, 3}.
		for (int j = 1; j < nCols; j++)
			next[j] = next[j - 1] + numberT[j - 1];
		double[] ccT = new double[start[number.length]];
		int[] kkT = new int[ccT.length];
		// Rows are visited in order, so each transposed row lists its entries by rising original
		// row.
		for (int i = 0; i < number.length; i++)
			for (int k = start[i]; k < start[i + 1]; k++)
			{
				ccT[next[kk[k]]] = cc[k];
				kkT[next[kk[k]]++] = i;
			}
		// The transpose has as many columns as this matrix has rows.
		return new SparseCostMatrix(ccT, kkT, numberT, number.length);
	}

	/** Gives every entry of the matrix that value. */
	public void fillWith(double value)
	{
		// The constructor keeps the given cost array itself, so this also overwrites the array the
		// matrix was built from.
		Arrays.fill(cc, value);
	}

	/** This matrix with the columns of m on its right. */
	public SparseCostMatrix hcat(SparseCostMatrix m)
	{
		// m must have at least as many rows as this matrix. Its extra rows are dropped.
		double[] ccH = new double[start[number.length] + m.start[m.number.length]];
		int[] kkH = new int[ccH.length];
		int[] numberH = new int[number.length];
		int p = 0;
		for (int i = 0; i < number.length; i++)
		{
			for (int k = start[i]; k < start[i + 1]; k++)
			{
				ccH[p] = cc[k];
				kkH[p++] = kk[k];
			}
			for (int k = m.start[i]; k < m.start[i + 1]; k++)
			{
				ccH[p] = m.cc[k];
				// Columns of m are shifted past this matrix's columns.
				kkH[p++] = m.kk[k] + nCols;
			}
			numberH[i] = number[i] + m.number[i];
		}
		return new SparseCostMatrix(ccH, kkH, numberH, nCols + m.nCols);
	}

	/** This matrix with the rows of m below it. */
	public SparseCostMatrix vcat(SparseCostMatrix m)
	{
		int n = start[number.length];
		int nm = m.start[m.number.length];
		double[] ccV = Arrays.copyOf(cc, n + nm);
		System.arraycopy(m.cc, 0, ccV, n, nm);
		int[] kkV = Arrays.copyOf(kk, n + nm);
		System.arraycopy(m.kk, 0, kkV, n, nm);
		int[] numberV = Arrays.copyOf(number, number.length + m.number.length);
		System.arraycopy(m.number, 0, numberV, number.length, m.number.length);
		// This matrix's column count is kept, so the column indices of m must be below it. The row
		// bounds are rebuilt by the constructor.
		return new SparseCostMatrix(ccV, kkV, numberV, nCols);
	}
}
