/*
 * Supplies a lock listing to the base table: nine captions paired by position with nine result
 * labels, and a script named script_blocker.sql in the etc folder under OracleKillerMain.path.
 */
package com.dratalor.oraclepdikiller;

import java.util.Vector;

public class OracleLockedTable extends OracleKillerTable {

	public OracleLockedTable(String path) {
		super();
		this.path = path;
	}
		
	@Override
	public Vector<String> getHeader() {
		Vector<String> header = new Vector<String>();
		header.add("Instance Name");
		// Index 1 here and index 3 below are what the base selection listener copies into its kill
		// fields.
		header.add("Instance ID");
		header.add("Locking Oracle User");
		header.add("SID / Serial#");
		header.add("Mode Held");
		header.add("Mode Requested");
		header.add("Lock Type");
		header.add("Object");
		header.add("Lock Time (min)");
		
		return header;
	}
	
	@Override
	public String[] getTableColummn() {
		String[] values = {
			"instance_name",
			"instance_id",
			"locking_oracle_user",
			"sid_serial",
			"mode_held",
			"mode_requested",
			"lock_type",
			"object",
			"lock_time_min"
		};
		return values;
	}
	
	
	
	@Override
	public String getSQLScript() {
		// Built from OracleKillerMain.path; the constructor's path only reaches the report.
		String path  = OracleKillerMain.path + System.getProperty("file.separator") + "etc" + System.getProperty("file.separator");
		return path + "script_blocker.sql";
	}
}
