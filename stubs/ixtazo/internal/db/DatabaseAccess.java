// Stand-in for the platform that loads the connector: the runtime's database access of one request,
// kept as the request attribute named by SINGLETON_CONTEXT.
package ixtazo.internal.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ixtazo.hubedition.extensibility.data.transactionservice.TransactionException;

public class DatabaseAccess {
    private static final String SINGLETON_CONTEXT = "ixtazo.internal.db.DatabaseAccess";

    private final List<Connection> connections = new ArrayList<Connection>();

    public DatabaseAccess(List<Connection> connections) {
        this.connections.addAll(connections);
    }

    /** Closes the connections it holds. */
    public void innerFreeupResources(boolean keepTransaction) throws TransactionException {
        TransactionException failure = null;
        for (Connection connection : connections) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                failure = new TransactionException(e);
            }
        }
        connections.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
