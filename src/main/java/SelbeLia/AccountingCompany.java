/*
 * Holds the id, name, path and database name of one accounting company, all set once by the
 * constructor.
 */
package SelbeLia;

public class AccountingCompany
{
	String id;
	String name;
	String path;
	String dbName;

	public AccountingCompany(String id, String name, String path, String dbName)
	{
		this.id = id;
		this.name = name;
		this.path = path;
		this.dbName = dbName;
	}

}
