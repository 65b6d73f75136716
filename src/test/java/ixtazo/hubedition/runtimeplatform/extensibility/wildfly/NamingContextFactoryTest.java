/*
 * Checks that the context from NamingContextFactory finds names WildFly exports under
 * java:jboss/exported, looking them up by the name relative to that root. The management client on
 * port 9999 adds a simple binding "ixtazo-greeting" with the value "hello" before the lookup and
 * removes it afterwards; an unbound name must give NameNotFoundException.
 */
package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import ixtazo.WildFlyServer;

@ExtendWith(WildFlyServer.class)
public class NamingContextFactoryTest {
    /**
     * Builds a management operation on the naming subsystem's binding; only "add" needs
     * binding-type and value, "remove" needs just the address. Any outcome other than "success"
     * fails the test.
     */
    private static void binding(ModelControllerClient client, String operation) throws Exception {
        ModelNode op = new ModelNode();
        op.get("operation").set(operation);
        op.get("address").add("subsystem", "naming").add("binding", "java:jboss/exported/ixtazo-greeting");
        if (operation.equals("add")) {
            op.get("binding-type").set("simple");
            op.get("value").set("hello");
        }
        assertEquals("success", client.execute(op).get("outcome").asString());
    }

    @Test
    void looksUpNamesThatWildflyExports() throws Exception {
        try (ModelControllerClient client = ModelControllerClient.Factory.create("localhost", 9999)) {
            binding(client, "add");
            try {
                Context context = new NamingContextFactory().getInitialContext();
                assertEquals("hello", context.lookup("ixtazo-greeting"));
                assertThrows(NameNotFoundException.class, () -> context.lookup("ixtazo-missing"));
                context.close();
            }
            finally {
                // Removing the binding in finally keeps a later run's "add" from failing on a
                // binding that already exists.
                binding(client, "remove");
            }
        }
    }
}
