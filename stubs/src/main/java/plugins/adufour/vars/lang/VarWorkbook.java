package plugins.adufour.vars.lang;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stand-in for the host's VarWorkbook.
 */
public class VarWorkbook extends Var<Workbook>
{
	public VarWorkbook(String name, Workbook defaultValue)
	{
		super(name, defaultValue);
	}
}
