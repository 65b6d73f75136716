// Stand-in for the platform that loads the connector: the runtime's transaction failure.
package ixtazo.hubedition.extensibility.data.transactionservice;

public class TransactionException extends Exception {
    public TransactionException(Throwable cause) {
        super(cause);
    }
}
