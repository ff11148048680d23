package com.dratalor.oraclepdikiller;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Static helpers for a sys-as-sysdba Oracle session: opening it, killing a session through it and
 * draining the dbms_output buffer it has filled.
 */
public class DatabaseConnetor {

    /**
     * Replaced on every openConnections call, so it only ever describes the most recent login.
     */
    static OracleDataSource ods;

    /**
     * Utilizado para se conectar com o Oracle como sys (sysdba)
     * @param dc dados do servidor
     * @return conexao aberta, ou null em caso de erro
     */
    public static Connection openConnections(DatabaseConnections dc) {
        String url = "jdbc:oracle:thin:@" + dc.getIp() + ":" + dc.getPort() + ":" + dc.getSID();
        Connection conn = null;
        try {
            Properties properties = new Properties();

            properties.put("user", "sys");
            properties.put("password", dc.getPass());
            // Without internal_logon the sys account is refused, so this property and the user
            // "sys" must stay together.
            properties.put("internal_logon", "sysdba");

            ods = new OracleDataSource();
            ods.setURL(url);

            ods.setConnectionProperties(properties);
            conn = ods.getConnection();
            return conn;
        } catch (SQLException sqlError) {
            // Callers get null rather than an exception, so every caller has to check the result
            // before using it.
            JOptionPane.showMessageDialog(null, "Erro ao conectar-se no Banco de Dados, verifique seu usuario e senha\n" + sqlError.toString());
            return null;
        }
    }

    /**
     * Kill de conexão com o Banco de dados
     * @param sid id do oracle
     * @param serial n# da conexão
     * @param con base de dados logado
     */
    public static void killProcess(String sid, String serial, Connection con) {
        // An empty serial means no row was picked; nothing is sent to the server.
        if (serial == null || serial.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Nenhum processo foi selecionado!");
            return;
        }
        // Only an explicit Yes continues; No, Cancel and closing the dialog all abort.
        if (JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja encerrer o processo " + serial + ",@" + sid) != JOptionPane.YES_OPTION) {
            return;
        }
        // Builds 'sid,serial,@inst_id' when the serial argument already holds "sid,serial", for
        // example 123,4567 on instance 1 gives '123,4567,@1'. The values are concatenated into the
        // statement text as they are.
        String killString = "ALTER SYSTEM KILL SESSION '" + serial + ",@" + sid + "' immediate";
        try {
            System.out.println(killString);
            Statement stmt = con.createStatement();
            stmt.execute(killString);
            stmt.close();
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(null, "killProcess error\n" + ex.toString());
            ex.printStackTrace();
            return;
        }
        JOptionPane.showMessageDialog(null, " Processo selecionado foi encerrado!");

    }

    /**
     * loads the result from the dbms_output package into a list with string.
     * A line "-" closes the current block.
     *
     * @param con Connection
     * @param result List. Where the lines will be written to.
     */
    public static void getDbmsOutput(Connection con, List<List<String>> result) {
        try {
            // Each call fetches one buffered line; status 0 means a line was returned and non-zero
            // means the buffer is empty.
            CallableStatement stmt = con.prepareCall("{call sys.dbms_output.get_line(?,?)}");
            stmt.registerOutParameter(1, java.sql.Types.VARCHAR); // line
            stmt.registerOutParameter(2, java.sql.Types.NUMERIC); // status
            int status=0;
            List<String> resultBlock = new ArrayList<String>();
            String line = "";
            do {
                stmt.execute();
                line = stmt.getString(1);

                status = stmt.getInt(2);
                // A "-" line ends a block and is not stored itself; lines after the last "-" are
                // never added to result.
                if (line!=null && line.equals("-")) {
                    result.add(resultBlock);
                    resultBlock = new ArrayList<String>();
                } else {
                    // When the buffer is empty the final call can still add a null line to the
                    // open block, which is then dropped anyway.
                    resultBlock.add(line);
                }

            } while (status==0);
            stmt.close();

        } catch (Exception e) {
            System.out.println("Problem occurred during dump of dbms_output! "+e.toString());
        }
    }
}
