/*
 * Describes the blocker listing for the shared table base class: the constructor stores the
 * install directory, and the overrides supply nine display headings, the nine result column names
 * in the same order, and the location of the blocker SQL script in the install directory's etc
 * folder.
 */
package com.dratalor.oraclepdikiller;

import java.util.Vector;

public class OracleBlockerTable extends OracleKillerTable {

        public OracleBlockerTable(String path) {
            this.path=path;
        }

        @Override
        public Vector<String> getHeader() {
            Vector<String> header = new Vector<String>();
            header.add("Instance Name");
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
            String[] values = {"instance_name","instance_id", "locking_oracle_user",  "sid_serial", "mode_held", "mode_requested",  "lock_type","object", "lock_time_min"};
            return values;
        }


        @Override
        public String getSQLScript() {
            // Built from the main window's static install path, which its constructor sets before
            // it creates this table.
            String path = OracleKillerMain.path + System.getProperty("file.separator") + "etc" + System.getProperty("file.separator");
            return path+"script_blocker.sql";
        }


    }
