/*
 * Standalone check that reads etc/sample.sql from the working directory and sends the text before
 * its first '&' as one call over a connection built from fixed settings. It then prints the
 * DBMS_OUTPUT lines the session holds. SQL failures are printed and the method returns.
 */
package com.dratalor.oraclepdikiller;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Scanner;

public class QueryTest {

	public void runSample() {
		File f = new File("etc/sample.sql");
		Scanner scanner = null; 
		try {
			scanner = new Scanner(f).useDelimiter("&");
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			// An empty file makes next throw NoSuchElementException, which the SQLException
			// handler below does not catch.
			String rawStatement = scanner.next();
			System.err.println(rawStatement);

			
			DatabaseConnections dc = new DatabaseConnections();
			
			dc.setIp("orcl.sample.example");
			dc.setPort("1521");
			dc.setSID("orcl");
			dc.setPass("PASSWORD_PLACEHOLDER");
			
			Connection conn = DatabaseConnetor.openConnections(dc);
			if (conn == null)
				return;
			
			CallableStatement oracs = conn.prepareCall(rawStatement); 
	        oracs.execute(); 
			oracs.getResultSet();
			
			print_dbms_output(conn);
			
			oracs.close();
			conn.close();

	      } 
	      catch (SQLException sqlex)
	      {
	          System.out.println("General SQL exception encountered:");
	          sqlex.printStackTrace();
	      } 
	}

	public static void main(String[] args) {
		QueryTest q = new QueryTest();
		q.runSample();
	}
	
	public void print_dbms_output(Connection con){
		try {
			CallableStatement stmt =  con.prepareCall("{call sys.dbms_output.get_line(?,?)}");
			stmt.registerOutParameter(1,
					java.sql.Types.VARCHAR);
			stmt.registerOutParameter(2, java.sql.Types.NUMERIC);
			int status = 0;
			String resultValue = "";

			// GET_LINE sets the second parameter to 0 when it returned a line and to 1 when none
			// remain, so the loop ends after the first call that finds the buffer empty.
			do {
				stmt.execute();
				resultValue = stmt.getString(1);
				System.out.println(resultValue);
				status = stmt.getInt(2);
			} while (status == 0);
			stmt.close();
			System.out.println("End of dbms_output!");
		} catch (Exception e) {
			System.out.println("Problem occurred during dump of dbms_output! "
					+ e.toString());
		}
	}
} // end of class
