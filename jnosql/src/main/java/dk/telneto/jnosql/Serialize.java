/*
 * Functional contract that turns a value into bytes for storage.
 */
package dk.telneto.jnosql;

import java.io.IOException;

@FunctionalInterface
public interface Serialize {
    public abstract byte[] convert(Object value) throws IOException;
}
