/*
 * Runs each SQL text from the command line on one connection and prints either its rows or its row
 * count. main makes a StatementContext for each text, executes it, then walks the cursor in
 * printRows or prints getRowcount, and deactivates the statement before the next text. All calls
 * share one DiagnosticList.
 */
import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.SspAttributes;

/**
 * The library's example: connects to a server, runs each SQL text given and prints its row
 * count or its rows, one value of each column through getString.
 *
 * Usage: RunSql host port sql...
 */
public class RunSql {
    public static void main(String[] args) throws Exception {
        // args[0] is the host and args[1] the port, so fewer than two arguments fail here before
        // anything is opened.
        ConnectionContext con = new ConnectionContext(new SspAttributes(args[0], Integer.parseInt(args[1])));
        DiagnosticList diags = new DiagnosticList();
        try {
            for (int i = 2; i < args.length; i++) {
                System.out.println("> " + args[i]);
                StatementContext stmt = new StatementContext(con);
                stmt.execDirect(args[i], diags);
                if (stmt.hasResultCursor()) {
                    printRows(stmt, diags);
                } else {
                    System.out.println(stmt.getRowcount() + " row(s)");
                }
                stmt.deactivate(diags);
            }
        } finally {
            // This runs on every path out of the loop, including a statement that throws, so the
            // session is always closed.
            con.close(diags);
        }
    }

    private static void printRows(StatementContext stmt, DiagnosticList diags) throws Exception {
        int columns = stmt.getNrCursorDescriptions(diags);
        // Each pass fetches one block and prints its rows, with rows and columns numbered from 1.
        // The loop stops once a fetch returns no rows or getFetchFlag is non-zero.
        do {
            stmt.fetch(diags);
            for (int row = 1; row <= stmt.getRowsReturned(); row++) {
                StringBuilder line = new StringBuilder();
                for (int col = 1; col <= columns; col++) {
                    line.append(col > 1 ? " | " : "").append(stmt.getCursorVariable(row, col).getString());
                }
                System.out.println(line);
            }
        } while (stmt.getRowsReturned() > 0 && stmt.getFetchFlag() == 0);
    }
}
